/*
 * Robolectric tests of the search-and-scan screen, drawer index 6 of HomeScreen: the category
 * strip and filters, barcode entry through a dialog, and adding a product with a camera photo.
 * open builds HomeScreen through a kept ActivityController, so a test can recreate it. shown idles
 * the looper and re-reads root from containerView. click, type, results and scan all act on root,
 * so shown must run again whenever home is replaced. get reads raw bytes from a URL, and the photo
 * test uses it to check the server's stored product and image directly.
 */
package app.drasalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import app.drasalin.Adapter.AppConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchProductTest {
    private HomeScreen home;
    private View root;

    @Before
    public void setUp() {
        Api.fresh();
    }

    /**
     * Kept so that recreate runs on the same controller the test built, as when the system
     * recreates the activity.
     */
    private ActivityController<HomeScreen> screen;

    private void open() {
        screen = Robolectric.buildActivity(HomeScreen.class).setup();
        home = screen.get();
        // Index 6 is search-and-scan. Every open builds a new activity, so categories and filters
        // start unmarked.
        HomeScreen.result.setSelection(6, true);
        shown();
    }

    private void shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // root is the fragment's view and not the activity's, so lookups reach only this screen.
        root = home.getSupportFragmentManager().findFragmentById(R.id.containerView).getView();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Waits for the result list to show these product names. */
    private ListView results(String... names) {
        ListView list = root.findViewById(R.id.search_productList);
        // The names must match in full and in order, so a result list in a different order keeps
        // the wait going.
        Api.await(() -> list.getAdapter() != null && Api.names(list).equals(Arrays.asList(names)));
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private Intent tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    private void scan(String code) {
        click(R.id.barcodeScan);
        // The barcode button opens an AlertDialog whose custom view is the EditText the code is
        // typed into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the lookup the positive button started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] get(String url) throws Exception {
        // try-with-resources closes the stream; readAllBytes needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void searchWithCategoryAndFilters() {
        open();
        RecyclerView strip = root.findViewById(R.id.recycler_view);
        // The wait needs a bound view holder at position 1, not just an adapter, because that row
        // is clicked below.
        Api.await(() -> strip.getAdapter() != null && strip.findViewHolderForAdapterPosition(1) != null);
        assertEquals(4, strip.getAdapter().getItemCount());
        View hair = strip.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hair Care", ((TextView) hair.findViewById(R.id.catName)).getText().toString());
        // Tapping a category marks it and toasts its name. The next search is then limited to that
        // category.
        hair.performClick();
        assertEquals("Hair Care", ShadowToast.getTextOfLatestToast());
        click(R.id.findProducts);
        results("Argan Oil Shampoo", "Repair Hair Conditioner", "Beard Grooming Oil");
        // llmain holds the filters; it hides while results show, and viewFilters brings it back
        // and hides the list.
        assertEquals(View.GONE, root.findViewById(R.id.llmain).getVisibility());
        click(R.id.viewFilters);
        assertEquals(View.VISIBLE, root.findViewById(R.id.llmain).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.search_productList).getVisibility());
        // The text is combined with the still-marked category, leaving only the two hair products
        // with "oil".
        type(R.id.searchBox, "oil");
        click(R.id.findProducts);
        results("Argan Oil Shampoo", "Beard Grooming Oil");
        click(R.id.viewFilters);
        type(R.id.searchBox, "zzz");
        click(R.id.findProducts);
        // No match gives a toast; the test checks nothing about the list after it.
        Api.await(() -> "No Products Found".equals(ShadowToast.getTextOfLatestToast()));

        open(); // Search & Scan anew: no category is marked, so none may filter
        click(R.id.women);
        type(R.id.maxPrice, "30");
        ((Spinner) root.findViewById(R.id.minRating)).setSelection(2); // 3 stars
        // Women, at most 30 and at least 3 stars together leave one product.
        click(R.id.findProducts);
        // women's products are 5, 8, 10, 12: 8 costs 59.90, 5 and 12 rate 2.5 and 2
        Intent details = tap(results("Velvet Matte Lipstick"), 0);
        assertEquals(ProductDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("10", details.getStringExtra("productId"));
    }

    @Test
    public void scanBarcode() {
        open();
        click(R.id.barcodeScan);
        // Logged out, both the barcode and camera buttons toast and start LoginActivity instead of
        // their action.
        assertEquals("Please Login first to use this feature", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(R.id.camera);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Api.login("alice@example.com", "secret1");
        open();
        // An unknown code gives a toast, and the screen stays open.
        scan("1111111111111");
        Api.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Sorry! No product found"));
        scan("8710398500014");
        // A known code starts ProductDetails for product 4 and finishes the home screen.
        Api.await(() -> home.isFinishing());
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("4", details.getStringExtra("productId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photo file that the form previews
    public void addProductWithPhotoShowsMatchingProducts() throws Exception {
        Api.login("alice@example.com", "secret1");
        open();
        // With no category and no filters, the search lists every product shown here, in server
        // order.
        click(R.id.findProducts);
        results("Hydrating Face Cream", "Gentle Foaming Cleanser", "Argan Oil Shampoo", "Repair Hair Conditioner",
                "Beard Grooming Oil", "Rose Garden Perfume", "Ocean Breeze Body Mist", "Velvet Matte Lipstick",
                "Silk Finish Foundation");

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The fake camera activity and its capture filter give ACTION_IMAGE_CAPTURE something to
        // resolve to, so the button can start it.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(camera, filter);
        click(R.id.camera);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Intent shot = started.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // These are the photo bytes, written below where the camera would save its output.
        byte[] photo = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // the camera writes the photo to EXTRA_OUTPUT: content://app.drasalin.provider/pictures/<file> (provider_paths.xml)
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("app.drasalin.provider", output.getAuthority());
        // The file must already exist, because the app creates it under its external pictures
        // folder before launching the camera.
        File file = new File(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(file.exists());
        Files.write(file.toPath(), photo);
        // the screen is made anew while the camera is open (as when the system ends the app): the form comes back
        screen.recreate();
        home = screen.get();
        // The result carries no data Intent. After recreation the screen must find the photo
        // through the file it prepared, not through the result.
        shadowOf(home).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        // The recreated activity has a new fragment, so root is read again.
        shown();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llCamera).getVisibility());

        click(R.id.Submit);
        // An empty name stops the submit with an error on that field.
        assertEquals("Name cannot be empty", ((EditText) root.findViewById(R.id.productName)).getError().toString());
        type(R.id.productName, "Grooming Oil Serum");
        type(R.id.reviewTitle, "Nice serum");
        type(R.id.yourComment, "Smells of cedar.");
        ((RatingBar) root.findViewById(R.id.svCamera).findViewById(R.id.ratingBar)).setRating(4);
        click(R.id.Submit);
        // Once the add is stored, the screen lists existing products matching the new one; product
        // 6 is at index 1.
        ListView matching = results("Argan Oil Shampoo", "Beard Grooming Oil");
        assertEquals("Product added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("6", tap(matching, 1).getStringExtra("productId"));

        String token = new TinyDB(home).getString("token");
        // My products are fetched with a raw GET using the session token and page 1, and the list
        // sits in the nested data.data array.
        JSONArray mine = new JSONObject(new String(get(AppConfig.MY_PRODUCTS + token + "&page=1"), "UTF-8"))
                .getJSONObject("data").getJSONArray("data");
        // The new product is last; it has no approval time yet, and its stored image bytes equal
        // the photo written above.
        JSONObject added = mine.getJSONObject(mine.length() - 1);
        assertEquals("Grooming Oil Serum", added.getString("name"));
        assertTrue(added.isNull("approved_at"));
        assertArrayEquals(photo, get(added.getJSONArray("images").getJSONObject(0).getString("image_url")));
    }
}
