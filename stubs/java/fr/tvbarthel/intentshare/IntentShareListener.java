// Stand-in for the unserved IntentShare library: told how a share ended.
package fr.tvbarthel.intentshare;

public interface IntentShareListener {

    void onCompleted(String packageName);

    void onCanceled();
}
