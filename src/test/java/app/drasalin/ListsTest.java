/*
 * Robolectric tests that drive HomeScreen's product lists against the server data that Api.fresh
 * sets up before each test: the best-rated list on the start screen, and the screens picked by
 * drawer index (2 related products, 6 search, 7 own products, 8 own reviews). The helpers drawer,
 * list, tap and frames share the home field. drawer and several tests assign it, and tap and
 * frames read it, so a fresh activity must exist before either is called. Paging is checked by
 * counting log lines under the tags the lists write once per answer, and login, deletion, locale
 * and network failures are checked through the texts, toasts and started intents they produce.
 */
package app.drasalin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import app.drasalin.Adapter.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Before
    public void setUp() {
        // JUnit runs this before every test, so each test starts from the same server state and
        // the fixed row counts asserted below hold.
        Api.fresh();
    }

    /**
     * Each drawer call and several tests replace this activity, so an Intent from tap always comes
     * from the activity built most recently.
     */
    private HomeScreen home;

    private View drawer(int item) {
        // A new HomeScreen is built on every call, so a test that calls drawer twice works on the
        // second activity from then on.
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // HomeScreen.result is static, so this selection reaches the drawer of the activity built
        // just above.
        HomeScreen.result.setSelection(item, true);
        // Runs the fragment transaction that the selection posted, so containerView already holds
        // the chosen screen's fragment before getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.containerView).getView();
    }

    private ListView list(View root, int id, int count) {
        ListView list = root.findViewById(id);
        // The count must match exactly, so an extra or missing row keeps the wait from ending
        // rather than passing early with a partial page.
        Api.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tap(ListView list, int position) {
        // With no row view and the position reused as the id, this reaches the list's item-click
        // listener the way a real tap would.
        list.performItemClick(null, position, position);
        // Each call pops the next recorded start from the shadow, so two taps in a row yield their
        // two Intents in order.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Lets a second pass with screen frames drawn (layout, scroll events, the drawer's slide) and answers arriving. */
    private void frames() {
        // An off-screen 320×470 bitmap gives draw a target, so layout, scroll callbacks and the
        // drawer's slide run as they would on a screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // A one-element array holds the pass count because the lambda can only capture effectively
        // final locals.
        int[] n = {0};
        long end = System.currentTimeMillis() + 3000;
        Api.await(() -> {
            home.getWindow().getDecorView().draw(canvas);
            // Moving the clock 16 ms per pass lets delayed posts and animations advance about one
            // frame at a time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The pre-increment makes the condition true on the 61st pass, and the wall-clock cap
            // ends the loop after 3 s even if passes are slow.
            return ++n[0] > 60 || System.currentTimeMillis() > end;
        });
    }

    @Test
    public void bestRatedPagesToTheLastPageAndStops() {
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The first page holds 10 rows. Selecting row 9, the last one, is what asks for the next
        // page.
        ListView list = list(home.findViewById(android.R.id.content), R.id.bestRated, 10);
        list.setSelection(9);
        // The second page adds only 2 rows, making 12. The list is looked up again in case the
        // adapter was replaced.
        list = list(home.findViewById(android.R.id.content), R.id.bestRated, 12);
        assertEquals(Arrays.asList("Hydrating Face Cream", "Rose Garden Perfume", "Argan Oil Shampoo",
                "Velvet Matte Lipstick", "Gentle Foaming Cleanser", "Repair Hair Conditioner",
                "Silk Finish Foundation", "Beard Grooming Oil", "Ocean Breeze Body Mist",
                "Men's Daily Moisturizer", "Citrus Eau de Toilette", "Volume Boost Mascara"), Api.names(list));
        // Scrolling to the end of the short last page must not start another request. frames gives
        // any such request time to appear in the log.
        list.setSelection(11);
        frames();
        // BestRated logs each answer under "lala": page 2 is the last, so no page 3 is asked for
        assertEquals(2, ShadowLog.getLogsForTag("lala").size());
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void myProductsShowsOwnProductsAndOpensThem() {
        Api.login("alice@example.com", "secret1");
        // Drawer index 7 is the own-products screen. This account owns two products there.
        ListView list = list(drawer(7), R.id.my_productList, 2);
        assertEquals(Arrays.asList("Men's Daily Moisturizer", "Homemade Lavender Soap"), Api.names(list));
        // Row 0 is an approved product, so the details screen is opened without the user-only
        // request (isUser false).
        Intent approved = tap(list, 0);
        assertEquals(ProductDetails.class.getName(), approved.getComponent().getClassName());
        assertEquals("3", approved.getStringExtra("productId"));
        assertFalse(approved.getBooleanExtra("isUser", true));
        // Product 13 is the account's own unapproved product, so its tap sets isUser true for the
        // request that can see it.
        Intent own = tap(list, 1);
        assertEquals("13", own.getStringExtra("productId"));
        assertTrue(own.getBooleanExtra("isUser", false));
    }

    @Test
    public void listsNeedLogin() {
        // Logged out, the own-products screen shows its prompt under the erroetv id instead of a
        // list.
        TextView please = drawer(7).findViewById(R.id.erroetv);
        assertEquals("Please Login first to use this feature", please.getText().toString());
        assertEquals(View.VISIBLE, please.getVisibility());
        assertFalse(HomeScreen.result.isDrawerOpen());
        // Clicking the prompt opens the drawer. frames lets the slide finish before isDrawerOpen
        // is checked.
        please.performClick();
        frames();
        assertTrue(HomeScreen.result.isDrawerOpen());
        // The related-products screen uses a different view id and takes its text from a string
        // resource.
        TextView error = drawer(2).findViewById(R.id.errorTV);
        assertEquals(home.getString(R.string.please_login_first), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void myReviewsDeleteAndEdit() throws Exception {
        Api.login("alice@example.com", "secret1");
        // Drawer index 8 lists the account's reviews in the same my_productList id, with 7 rows at
        // first.
        ListView list = list(drawer(8), R.id.my_productList, 7);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hydrating Face Cream", text(row, R.id.name));
        assertEquals("My skin feels soft all day.", text(row, R.id.description));
        // deleteEvent sits inside the row view built from the adapter, so its click reaches the
        // adapter's own listener.
        row.findViewById(R.id.deleteEvent).performClick();
        Api.await(() -> "Review deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After deletion the list reloads with 6 rows, and the next review moves to the top.
        list = list(home.findViewById(android.R.id.content), R.id.my_productList, 6);
        assertEquals("Rose Garden Perfume", Api.names(list).get(0));
        // The deleted review was on product 1, and only review 2 is left there.
        JSONObject product = Api.call("GET", AppConfig.PRODUCT_DETAILS + "1", null).getJSONObject("data");
        assertEquals(1, product.getJSONArray("reviews").length());
        assertEquals(2, product.getJSONArray("reviews").getJSONObject(0).getInt("id"));
        // Tapping a row here opens RateProduct in edit mode with that review's id and its
        // product's id, not the product screen.
        Intent edit = tap(list, 0);
        assertEquals(RateProduct.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
        assertEquals("3", edit.getStringExtra("review_id"));
        assertEquals("8", edit.getStringExtra("productId"));
    }

    @Test
    public void productsYouMayLikeShowsRelatedAndStopsPaging() {
        Api.login("alice@example.com", "secret1");
        // Drawer index 2 shows 5 related products, all of which fit on a single page.
        ListView list = list(drawer(2), R.id.match_productList, 5);
        assertEquals(Arrays.asList("Gentle Foaming Cleanser", "Men's Daily Moisturizer", "Ocean Breeze Body Mist",
                "Volume Boost Mascara", "Silk Finish Foundation"), Api.names(list));
        list.setSelection(4);
        frames();
        // each answer is logged under "Product Scan": page 1 is the last, so no page 2 is asked for
        assertEquals(1, ShadowLog.getLogsForTag("Product Scan").size());
        // Row 2 is the body mist, and its product id is 9.
        assertEquals("9", tap(list, 2).getStringExtra("productId"));
    }

    @Test
    public void productsYouMayLikeWithoutHistory() throws Exception {
        // The third account must be verified with its code before it can log in.
        assertTrue(Api.call("POST", AppConfig.VERIFY_USER_URL, "email=carol%40example.com&code=123456").getBoolean("success"));
        Api.login("carol@example.com", "secret3");
        // With no browsing history, the related-products screen shows a profile prompt, and the
        // empty answer raises a toast.
        TextView error = drawer(2).findViewById(R.id.errorTV);
        Api.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Please update your profile", error.getText().toString());
        assertEquals("No related products found", ShadowToast.getTextOfLatestToast());
    }

    /** A comma locale writes 4.5 as "4,5": the rows must still read the ratings. */
    @Test
    public void listsReadFractionalRatingsInACommaLocale() {
        // Login comes before the default locale is changed, so only the screens built afterwards
        // parse numbers under the comma locale.
        Api.login("bob@example.com", "secret2");
        Locale.setDefault(Locale.GERMANY);
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The same product sits at a different index in each list, so every index asserted here
        // comes from that list's own order.
        assertEquals("Rose Garden Perfume", Api.names(list(home.findViewById(android.R.id.content), R.id.bestRated, 10)).get(1));
        assertEquals("Rose Garden Perfume", Api.names(list(drawer(7), R.id.my_productList, 10)).get(6));
        assertEquals("Rose Garden Perfume", Api.names(list(drawer(8), R.id.my_productList, 8)).get(1));
        View search = drawer(6);
        // The search screen loads nothing until findProducts is clicked.
        search.findViewById(R.id.findProducts).performClick();
        assertEquals("Rose Garden Perfume", Api.names(list(search, R.id.search_productList, 9)).get(5));
    }

    /** A failed page tells the user and leaves the list ready to ask again. */
    @Test
    public void listsTellOfALostNetworkAndLoadAgain() {
        Api.login("alice@example.com", "secret1");
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ListView list = list(home.findViewById(android.R.id.content), R.id.bestRated, 10);
        // Once the first page has loaded, requests fail from here on, so asking for page 2
        // produces the "error" toast.
        Api.offline();
        list.setSelection(9);
        Api.await(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
        for (int item : new int[] {8, 2}) {
            // The toast from the screen before is cleared, so each wait below only ends on that
            // screen's own error toast.
            ShadowToast.reset();
            drawer(item);
            Api.await(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
        }
        // With requests working again, selecting the last row on the first activity's list must
        // load page 2. This shows the failed request left paging able to try again.
        Api.fresh();
        list.setSelection(9);
        list(list.getRootView(), R.id.bestRated, 12);
    }

    /** Answers that arrive after the user has moved on to another screen are dropped. */
    @Test
    public void listAnswersAfterLeavingCrashNothing() {
        Api.login("alice@example.com", "secret1");
        // The stale token makes the own-products and own-reviews requests come back refused, and
        // each answer writes one line under its screen's tag.
        new TinyDB(RuntimeEnvironment.getApplication()).putString("token", "stale");
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        for (int item : new int[] {7, 8, 3}) {
            HomeScreen.result.setSelection(item, true);
            // Running the transactions without idling the looper switches screens before any
            // answer is handled, so the answers for screens 7 and 8 arrive after their fragments
            // are gone.
            home.getSupportFragmentManager().executePendingTransactions();
        }
        // The test ends once both late answers have been logged. Reaching this point without an
        // exception is what it checks.
        Api.await(() -> ShadowLog.getLogsForTag("MyProducts").size() + ShadowLog.getLogsForTag("MyReviews").size() == 2);
    }
}
