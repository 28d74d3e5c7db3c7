/*
 * Hosts the app's main navigation: onCreate sets up the toolbar, reads the login flag from TinyDB
 * to label the last drawer item, builds the drawer and puts one fragment into containerView. Each
 * drawer click is routed by item identifier to one of three paths. show swaps the shown fragment
 * and retitles the toolbar. showProfile opens the profile only when logged in. confirmLogout
 * clears the stored session after the user says yes. The drawer is kept in the static result
 * field, and buildDrawer must run after toolbar and loginText are set because it uses both.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.fragment.BestRated;
import app.drasalin.fragment.MyProducts;
import app.drasalin.fragment.MyReviews;
import app.drasalin.fragment.ProductYouMaylike;
import app.drasalin.fragment.SearchProduct;

import com.facebook.FacebookSdk;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mukesh.tinydb.TinyDB;
import com.onurciner.toastox.ToastOXDialog;

/**
 * The launcher: a toolbar, the navigation drawer and a container that shows one fragment at a
 * time, Best Rated first. ProductDetails and RateProduct extend it, lay their own screen into
 * frameLayout and build their own drawer by overriding buildDrawer.
 */
public class HomeScreen extends AppCompatActivity {
    /**
     * The most recently built drawer, shared by every instance of this class and its subclasses;
     * each buildDrawer call overwrites it, and show closes the drawer through it.
     */
    public static Drawer result;
    public static boolean isLaunch;
    protected Toolbar toolbar;
    protected FrameLayout frameLayout;
    protected String loginText;
    /**
     * The fragment now in containerView; show removes it in the same transaction that adds its
     * replacement, so only one sits in the container at a time.
     */
    protected Fragment currentFragment;
    private TextView titleView;
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_home_screen);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText("Home");
        frameLayout = findViewById(R.id.frameLayout);
        tinyDB = new TinyDB(this);
        // Read once per creation: the last drawer item and the logout dialog both use this label,
        // so a login made elsewhere shows here only after the screen is created again.
        loginText = tinyDB.getBoolean("isLogin") ? "Logout" : "Login";
        // Called after toolbar and loginText are set, since the drawer attaches to the toolbar and
        // names its last item with loginText; subclasses replace it with their own drawer.
        buildDrawer(savedInstanceState);
        // The screens that extend this one lay their own layout over an empty fragment, which
        // the drawer's fragment items replace. A screen made anew keeps the fragment it showed.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.containerView);
        if (currentFragment == null) {
            // getClass() is the runtime class, so for a subclass such as ProductDetails the
            // comparison fails and the placeholder is used instead of Best Rated.
            currentFragment = getClass() == HomeScreen.class ? new BestRated() : new Fragment();
            getSupportFragmentManager().beginTransaction().add(R.id.containerView, currentFragment).commit();
        }
    }

    public void buildDrawer(Bundle savedInstanceState) {
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withTranslucentStatusBar(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withIcon(R.drawable.best_rated).withName("Best Rated").withIdentifier(3),
                        new PrimaryDrawerItem().withIcon(R.drawable.my_review).withName("My Reviews").withIdentifier(8),
                        new PrimaryDrawerItem().withIcon(R.drawable.my_product).withName("My Products").withIdentifier(7),
                        new PrimaryDrawerItem().withIcon(R.drawable.thumbs_up).withName("Products may you like").withIdentifier(2),
                        new PrimaryDrawerItem().withIcon(R.drawable.search_scan).withName("Search & Scan").withIdentifier(6),
                        new PrimaryDrawerItem().withIcon(R.drawable.profile).withName("My Profile").withIdentifier(4),
                        new PrimaryDrawerItem().withIcon(R.drawable.logout).withName(loginText).withIdentifier(5)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Identifiers are not in list order (My Reviews is the second item but has
                        // identifier 8), so the switch keys on the identifier, not on position;
                        // the cast to int is exact for these small values.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 3:
                                show(new BestRated(), "Home");
                                break;
                            case 8:
                                show(new MyReviews(), "My Reviews");
                                break;
                            case 7:
                                show(new MyProducts(), "My Products");
                                break;
                            case 2:
                                show(new ProductYouMaylike(), "Products may you like");
                                break;
                            case 6:
                                show(new SearchProduct(), "Search & Scan");
                                break;
                            case 4:
                                showProfile();
                                break;
                            case 5:
                                confirmLogout();
                                break;
                        }
                        // Returning true marks the click as handled, so the drawer closes only
                        // where show closes it; the profile and logout paths leave it as it is.
                        return true;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
        // The status bar is made translucent above, and from KitKat on the drawer layout is told
        // not to pad itself for the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result.getDrawerLayout().setFitsSystemWindows(false);
        }
    }

    /**
     * Adds the new fragment and removes the old one in a single transaction, so after the commit
     * the container holds exactly the new one. If currentFragment were null, the swap and retitle
     * would be skipped but the drawer would still close; onCreate sets it in both of its branches.
     */
    private void show(Fragment fragment, String title) {
        if (currentFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.containerView, fragment);
            ft.remove(currentFragment);
            currentFragment = fragment;
            ft.commit();
            titleView.setText(title);
        }
        result.closeDrawer();
    }

    private void showProfile() {
        // Reads the flag from TinyDB now rather than using loginText, so the check follows the
        // stored state. When logged in, this screen finishes and MyProfile's back starts a new
        // HomeScreen. When not logged in, this screen stays under the login screen.
        if (tinyDB.getBoolean("isLogin")) {
            startActivity(new Intent(this, MyProfile.class));
            finish();
        } else {
            Toast.makeText(this, "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void confirmLogout() {
        // The title and question follow loginText, so a logged-out user sees a Login dialog, and
        // Yes runs the same clearing steps in either case.
        new ToastOXDialog.Build(this)
                .setTitle(loginText)
                .setContent("You can sure you want to " + loginText)
                .setPositiveText("Yes")
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(R.color.white)
                .onPositive(new ToastOXDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull ToastOXDialog dialog) {
                        // Clears the two keys that mark a session, as LoginActivity writes them;
                        // user_id, name and email stay in TinyDB.
                        tinyDB.putBoolean("isLogin", false);
                        tinyDB.putString("token", "");
                        AppConfig.disconnectFromFacebook();
                        CookieSyncManager.createInstance(HomeScreen.this);
                        // Drops the WebView cookies that have no expiry, so a web session held in
                        // the app's WebViews ends together with the app session.
                        CookieManager.getInstance().removeSessionCookie();
                        // Goes to login and finishes this screen; back from login starts a new
                        // HomeScreen, which rebuilds the drawer with the Login label.
                        startActivity(new Intent(HomeScreen.this, LoginActivity.class));
                        finish();
                    }
                })
                .setNegativeText("No")
                .setNegativeBackgroundColorResource(R.color.white)
                .setNegativeTextColorResource(R.color.colorPrimary)
                .onNegative(new ToastOXDialog.ButtonCallback() {
                    // No changes nothing stored and starts no screen.
                    @Override
                    public void onClick(@NonNull ToastOXDialog dialog) {
                    }
                })
                .show();
    }
}
