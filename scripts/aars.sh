#!/bin/bash
# Maven puts no AAR on a class path: unpack the AARs that maven-dependency-plugin copied
# (target/aar/main, target/aar/test) into target/classes and target/test-classes, then let
# Debian's aapt make R (target/generated-sources/r) and target/resources.ap_ from the app's res
# and theirs, and tell Robolectric where those are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar/x"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar/x"
res=(-S src/main/res) assets=() pkgs=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ -e "$aar" ] && ! { [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ]; } || continue
        d=$T/aar/x/$name
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ $scope = main ] || continue
        if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
        [ -d "$d/assets" ] && assets+=(-A "$d/assets")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.drasalin
PROPS
