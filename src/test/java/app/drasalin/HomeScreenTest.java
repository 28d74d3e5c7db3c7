/*
 * Checks HomeScreen's start screen and drawer under Robolectric against the server that Api resets
 * before each test. The drawer is reached through the static HomeScreen.result, which holds the
 * drawer of the activity built last, so each test builds its screen before selecting items. The
 * tests cover the Best Rated list and a tap on one of its rows, the profile item with and without
 * a login, and logout through the confirmation dialog.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before
    public void setUp() {
        Api.fresh();
    }

    @Test
    public void startShowsBestRatedAndOpensTappedProduct() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        final ListView list = home.findViewById(R.id.bestRated);
        // The list fills only when the HTTP reply is handled on the main looper, so the test waits
        // until rows exist; the seed gives ten.
        Api.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(0, list.getFirstVisiblePosition());
        // Tapping position 1 opens the second best-rated product, whose seed id 8 is passed as a
        // string extra.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("8", next.getStringExtra("productId"));
    }

    @Test
    public void profileNeedsLogin() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // setSelection with true fires the click listener, so identifier 4 runs showProfile just
        // as a tap would.
        HomeScreen.result.setSelection(4, true);
        assertEquals("Please Login first to use this feature", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Api.login("alice@example.com", "secret1");
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        HomeScreen.result.setSelection(4, true);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The intent from showProfile is used to build MyProfile, which shows the name that the
        // login stored.
        MyProfile profile = Robolectric.buildActivity(MyProfile.class, next).setup().get();
        assertEquals("Alice Smith", ((TextView) profile.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void logoutClearsSession() {
        Api.login("alice@example.com", "secret1");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Identifier 5 opens the confirmation dialog; with a session stored, it is the Logout
        // dialog.
        HomeScreen.result.setSelection(5, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's callback finish before the stored values are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        TinyDB db = new TinyDB(home);
        assertFalse(db.getBoolean("isLogin"));
        assertEquals("", db.getString("token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
