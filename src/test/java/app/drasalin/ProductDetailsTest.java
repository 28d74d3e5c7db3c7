/*
 * Robolectric tests of ProductDetails and the screens it starts: RateProduct for adding and
 * editing reviews, ReviewDetails for video reviews, and the share chooser. open builds the
 * activity the way a list tap does and waits for the reviews to be shown. row, text, toast and
 * dialogButton read and act on what appears on screen. product and review fetch the server's copy
 * through Api.call, so tests can check what was stored as well as what is displayed. Tests that
 * need edit, delete, votes or new reviews log in before open, because rows and buttons depend on
 * the session present when the activity is built.
 */
package app.drasalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.drasalin.Adapter.AppConfig;

import com.mukesh.tinydb.TinyDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {
    @Before
    public void setUp() {
        Api.fresh();
    }

    /** Opens ProductDetails as a list tap does and waits until its request has been answered. */
    private static ProductDetails open(String id, boolean isUser) {
        // The activity is built directly from an Intent, so the test needs no list screen behind
        // it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductDetails.class).putExtra("productId", id);
        // isUser is left out entirely unless it is true, matching a tap on a row that passes no
        // flag.
        if (isUser) {
            i.putExtra("isUser", true);
        }
        ProductDetails pd = Robolectric.buildActivity(ProductDetails.class, i).setup().get();
        ListView list = pd.findViewById(R.id.reviewList);
        // The wait ends when the list becomes visible. As the unapproved-product test shows, this
        // can happen even when no adapter was set.
        Api.await(() -> list.getVisibility() == View.VISIBLE);
        return pd;
    }

    private static View row(ProductDetails pd, int pos) {
        ListView list = pd.findViewById(R.id.reviewList);
        // A null convertView makes the adapter inflate a new row, so the row shows current data
        // and carries the adapter's click listeners.
        return list.getAdapter().getView(pos, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void dialogButton(int which) {
        // Clicks the button of the dialog shown last, so each call must follow the click that
        // opened the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs the work the button posted, such as a delete request or a chooser start,
        // before the test reads its outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject product(int id) throws Exception {
        // Reads the product's data object straight from the server, bypassing the app's screens.
        return Api.call("GET", AppConfig.PRODUCT_DETAILS + id, null).getJSONObject("data");
    }

    /** The server's review with that id on that product, or null. */
    private static JSONObject review(int product, int id) throws Exception {
        // A linear scan of the product's reviews. A null result is how tests prove a review is
        // gone.
        JSONArray rs = product(product).getJSONArray("reviews");
        for (int i = 0; i < rs.length(); i++) {
            if (rs.getJSONObject(i).getInt("id") == id) {
                return rs.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Fills the three form fields that RateProduct checks. A star value of 0 leaves the rating
     * unset, which the form refuses.
     */
    private static void fill(RateProduct rate, String title, String description, float stars) {
        ((EditText) rate.findViewById(R.id.productTitle)).setText(title);
        ((EditText) rate.findViewById(R.id.productDescription)).setText(description);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(stars);
    }

    @Test
    public void detailsShowProductAndReviewRows() {
        ProductDetails pd = open("8", false);
        assertEquals("Rose Garden Perfume", text(pd.getWindow().getDecorView(), R.id.productName));
        // The price 59.90 is shown as "$59.9", without the trailing zero.
        assertEquals("$59.9", text(pd.getWindow().getDecorView(), R.id.productPrice));
        assertEquals("Floral perfume with rose and jasmine.", text(pd.getWindow().getDecorView(), R.id.productDescription));
        // The count comes from product 8's two reviews.
        assertEquals("out of 2 rating", text(pd.getWindow().getDecorView(), R.id.totalRating));
        // The average of those two reviews is 4.5, and the bar shows it within 0.01.
        assertEquals(4.5f, ((RatingBar) pd.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        assertEquals("1", text(pd.getWindow().getDecorView(), R.id.textUp));
        assertEquals("0", text(pd.getWindow().getDecorView(), R.id.textDown));
        ViewGroup carousel = pd.findViewById(R.id.carouselView);
        // The carousel's first child is its ViewPager, whose adapter holds one page per product
        // image; product 8 has one.
        assertEquals(1, ((ViewPager) carousel.getChildAt(0)).getAdapter().getCount());
        ListAdapter rows = ((ListView) pd.findViewById(R.id.reviewList)).getAdapter();
        assertEquals(2, rows.getCount());
        View first = row(pd, 0);
        // Row fields carry fixed label prefixes, so each assertion includes its label.
        assertEquals("Title: Lovely scent", text(first, R.id.product_name));
        assertEquals("Reviewer Name: Alice Smith", text(first, R.id.reviewerName));
        assertEquals("Description: Smells like a real rose garden.", text(first, R.id.product_description));
        assertEquals("Have Video :No", text(first, R.id.haveVideo));
        assertEquals("Title: Nice gift", text(row(pd, 1), R.id.product_name));
        // logged out: no row offers edit or delete
        assertEquals(View.GONE, first.findViewById(R.id.editReview).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.deleteReview).getVisibility());

        // a comma locale writes the average 4.5 as "4,5", which must still be read
        Locale.setDefault(Locale.GERMANY);
        // open builds a second activity after the locale change, so its rating is parsed with the
        // comma separator.
        assertEquals(4.5f, ((RatingBar) open("8", false).findViewById(R.id.ratingBar)).getRating(), 0.01f);
    }

    /** Alice's unapproved product opens only through the user request, whose rows offer edit of her review. */
    @Test
    public void ownUnapprovedProductNeedsTheUserRequest() {
        Api.login("alice@example.com", "secret1");
        ProductDetails pub = open("13", false);
        // Through the public request the unapproved product 13 loads nothing: the name stays empty
        // and no adapter is ever set.
        assertEquals("", text(pub.getWindow().getDecorView(), R.id.productName));
        assertNull(((ListView) pub.findViewById(R.id.reviewList)).getAdapter());

        ProductDetails pd = open("13", true);
        assertEquals("Homemade Lavender Soap", text(pd.getWindow().getDecorView(), R.id.productName));
        // The user request returns product 13 with its single review.
        assertEquals("out of 1 rating", text(pd.getWindow().getDecorView(), R.id.totalRating));
        ViewGroup carousel = pd.findViewById(R.id.carouselView);
        assertEquals(1, ((ViewPager) carousel.getChildAt(0)).getAdapter().getCount());
        View own = row(pd, 0);
        assertEquals("Title: My own soap", text(own, R.id.product_name));
        assertEquals(View.VISIBLE, own.findViewById(R.id.deleteReview).getVisibility());
        own.findViewById(R.id.editReview).performClick();
        // The edit button passes review id 15 to RateProduct.
        assertEquals("15", shadowOf(pd).getNextStartedActivity().getStringExtra("review_id"));
    }

    @Test
    public void loggedOutVotesAndAddReviewAskForLogin() throws Exception {
        ProductDetails pd = open("8", false);
        pd.findViewById(R.id.textUp).performClick();
        // Each vote click checks for a session before sending anything, so the server counts below
        // stay 1 and 0.
        assertEquals("Please Login first to use this feature", toast());
        ShadowToast.reset();
        pd.findViewById(R.id.textDown).performClick();
        assertEquals("Please Login first to use this feature", toast());
        assertEquals(1, product(8).getInt("likes"));
        assertEquals(0, product(8).getInt("dislikes"));
        ShadowToast.reset();
        pd.findViewById(R.id.addReview).performClick();
        assertEquals("Please Login first to use this feature", toast());
        // Add review, unlike the votes, also starts LoginActivity after its toast.
        assertEquals(LoginActivity.class.getName(), shadowOf(pd).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeAndDislikeShowServerCounts() throws Exception {
        Api.login("alice@example.com", "secret1");
        ProductDetails pd = open("8", false);
        TextView up = pd.findViewById(R.id.textUp);
        TextView down = pd.findViewById(R.id.textDown);
        up.performClick();
        // The like raises 1 to 2. The wait also requires the button to be enabled again, which
        // shows the request has fully finished.
        Api.await(() -> "2".equals(up.getText().toString()) && up.isEnabled());
        assertEquals("0", down.getText().toString());
        assertEquals("You liked this product", toast());
        down.performClick();
        // A dislike from the same user takes back the earlier like, so the counts become 1 like
        // and 1 dislike, matching the server.
        Api.await(() -> "1".equals(down.getText().toString()) && down.isEnabled());
        assertEquals("1", up.getText().toString());
        assertEquals(1, product(8).getInt("likes"));
        assertEquals(1, product(8).getInt("dislikes"));
        // a refused request (stale token) shows the server's msg and keeps the counts
        new TinyDB(pd).putString("token", "stale");
        up.performClick();
        Api.await(() -> "Unauthenticated, please login again".equals(toast()) && up.isEnabled());
        // On refusal the shown count stays at the last value the server accepted.
        assertEquals("1", up.getText().toString());
    }

    @Test
    public void addReviewReturnsToDetailsWithNewRow() throws Exception {
        Api.login("alice@example.com", "secret1");
        ProductDetails pd = open("2", false);
        pd.findViewById(R.id.addReview).performClick();
        // Product 2 has one review, so the new one is appended after it.
        Intent next = shadowOf(pd).getNextStartedActivity();
        assertEquals(RateProduct.class.getName(), next.getComponent().getClassName());
        RateProduct rate = Robolectric.buildActivity(RateProduct.class, next).setup().get();
        // Four stars plus a checked video box with a YouTube URL make a form that passes every
        // check.
        fill(rate, "Mild and clean", "No burning at all.", 4);
        ((CheckBox) rate.findViewById(R.id.isVideo)).setChecked(true);
        ((EditText) rate.findViewById(R.id.videoUrl)).setText("https://www.youtube.com/watch?v=abc");
        rate.findViewById(R.id.mSubmit).performClick();
        // RateProduct finishes after it gets a success answer. The wait is for that finish, not
        // for the toast.
        Api.await(rate::isFinishing);
        assertEquals("Review added successfully", toast());
        // It returns by starting a new ProductDetails for the same product, and the test builds
        // that activity from the Intent it recorded.
        Intent back = shadowOf(rate).getNextStartedActivity();
        assertEquals("2", back.getStringExtra("productId"));
        ProductDetails again = Robolectric.buildActivity(ProductDetails.class, back).setup().get();
        ListView list = again.findViewById(R.id.reviewList);
        // The new details screen shows 2 rows once its request is answered. Row 1 is the review
        // just added.
        Api.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View added = row(again, 1);
        assertEquals("Title: Mild and clean", text(added, R.id.product_name));
        assertEquals("Reviewer Name: Alice Smith", text(added, R.id.reviewerName));
        assertEquals("Have Video :Yes", text(added, R.id.haveVideo));
        // Index 1 in the server list matches the display order, and the rating and URL were stored
        // as submitted.
        JSONObject stored = product(2).getJSONArray("reviews").getJSONObject(1);
        assertEquals(4, stored.getInt("rating"));
        assertEquals("https://www.youtube.com/watch?v=abc", stored.getString("video_url"));
    }

    @Test
    public void reviewFormRefusesMissingFieldsAndBadVideoUrl() throws Exception {
        Api.login("alice@example.com", "secret1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RateProduct.class).putExtra("productId", "2");
        RateProduct rate = Robolectric.buildActivity(RateProduct.class, i).setup().get();
        View submit = rate.findViewById(R.id.mSubmit);
        // The fields are checked in a fixed order (title, then description, then rating), and each
        // empty one stops the submit with its own toast.
        submit.performClick();
        assertEquals("PLEASE ENTER TITLE", toast());
        fill(rate, "Title", "", 0);
        submit.performClick();
        assertEquals("PLEASE ENTER DESCRIPTION", toast());
        fill(rate, "Title", "Text", 0);
        submit.performClick();
        assertEquals("PLEASE ADD RATING 1-5", toast());
        fill(rate, "Title", "Text", 3);
        EditText url = rate.findViewById(R.id.videoUrl);
        // The URL field stays hidden until the video box is checked.
        assertEquals(View.GONE, url.getVisibility());
        ((CheckBox) rate.findViewById(R.id.isVideo)).setChecked(true);
        assertEquals(View.VISIBLE, url.getVisibility());
        url.setText("https://vimeo.com/1");
        submit.performClick();
        // A URL that is not YouTube is rejected with an error on the field itself, not a toast.
        assertEquals("Please ensure you entered correct URL", String.valueOf(url.getError()));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs any posted work, so neither an activity finish nor a stored review can
        // be missed; product 2 keeps one review.
        assertFalse(rate.isFinishing());
        assertEquals(1, product(2).getJSONArray("reviews").length());
    }

    /** Review 3 (Alice's, on product 8) differs from Alice's user id 1, which is also review 1's id. */
    @Test
    public void editOwnRowChangesThatReview() throws Exception {
        Api.login("alice@example.com", "secret1");
        ProductDetails pd = open("8", false);
        // Only the logged-in user's own rows show edit. Row 1 belongs to someone else.
        assertEquals(View.GONE, row(pd, 1).findViewById(R.id.editReview).getVisibility());
        row(pd, 0).findViewById(R.id.editReview).performClick();
        Intent next = shadowOf(pd).getNextStartedActivity();
        assertEquals(RateProduct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isEdit", false));
        RateProduct rate = Robolectric.buildActivity(RateProduct.class, next).setup().get();
        fill(rate, "Still lovely", "Lasts all evening.", 3);
        rate.findViewById(R.id.mSubmit).performClick();
        // Editing answers with its own toast and does not finish back to details, so the test
        // waits for the toast.
        Api.await(() -> "Review updated successfully".equals(toast()));
        JSONObject edited = review(8, 3);
        assertEquals("Still lovely", edited.getString("title"));
        assertEquals("Lasts all evening.", edited.getString("description"));
        assertEquals(3, edited.getInt("rating"));
        // Review 1 is unchanged, so the update went to review 3 and not to the review whose id
        // equals the user id.
        assertEquals("Best cream ever", review(1, 1).getString("title"));
    }

    @Test
    public void deleteOwnRowRemovesThatReview() throws Exception {
        Api.login("alice@example.com", "secret1");
        ProductDetails pd = open("8", false);
        ListView list = pd.findViewById(R.id.reviewList);
        row(pd, 0).findViewById(R.id.deleteReview).performClick();
        // The negative button cancels, so review 3 stays on the server.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(review(8, 3) != null);
        ListAdapter before = list.getAdapter();
        row(pd, 0).findViewById(R.id.deleteReview).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting sets a new adapter, so waiting for it to differ from the old one and for the
        // list to be visible means the reload is done.
        Api.await(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
        assertEquals("Review deleted successfully", toast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Title: Nice gift", text(row(pd, 0), R.id.product_name));
        // Review 3 is gone from the server, and review 1 is untouched.
        assertNull(review(8, 3));
        assertTrue(review(1, 1) != null);
    }

    @Test
    public void shareRowToFacebookAndTwitter() throws Exception {
        ProductDetails pd = open("8", false);
        // The first image URL of product 8 is expected as the last line of the shared text.
        String image = product(8).getJSONArray("images").getJSONObject(0).getString("image_url");
        String[] apps = {"com.facebook.katana", "com.twitter.android"};
        // The positive button shares to the first package and the negative to the second; the loop
        // pairs apps[k] with buttons[k].
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int k = 0; k < 2; k++) {
            row(pd, 0).findViewById(R.id.shareReview).performClick();
            dialogButton(buttons[k]);
            Intent chooser = shadowOf(pd).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps a SEND Intent aimed at one package, carrying the product name as
            // title and the review text plus image URL as body.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[k], send.getPackage());
            assertEquals("Rose Garden Perfume", send.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
            assertTrue(body, body.contains("Smells like a real rose garden.") && body.endsWith("\n" + image));
        }
    }

    @Test
    public void videoRowOpensReviewDetailsOthersToast() throws Exception {
        ProductDetails pd = open("4", false);
        ((ListView) pd.findViewById(R.id.reviewList)).performItemClick(null, 0, 0);
        Intent next = shadowOf(pd).getNextStartedActivity();
        assertEquals(ReviewDetails.class.getName(), next.getComponent().getClassName());
        ReviewDetails details = Robolectric.buildActivity(ReviewDetails.class, next).setup().get();
        View root = details.getWindow().getDecorView();
        assertEquals("Shiny hair", text(root, R.id.reviewTitle));
        assertEquals("Watch my video review of this shampoo.", text(root, R.id.reviewDescription));
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", text(root, R.id.videoUrl));
        assertEquals(4f, ((RatingBar) details.findViewById(R.id.reviewRating)).getRating(), 0.01f);

        ProductDetails plain = open("8", false);
        ((ListView) plain.findViewById(R.id.reviewList)).performItemClick(null, 0, 0);
        // A review without a video only shows a toast, and the details screen stays open.
        assertEquals("This review dose not contain any video ", toast());
        assertFalse(plain.isFinishing());

        // a video review whose URL is not YouTube
        Api.login("alice@example.com", "secret1");
        String token = new TinyDB(RuntimeEnvironment.getApplication()).getString("token");
        // The update goes through the API with the session token in the query and changes review
        // 5's video URL to one that is not YouTube.
        Api.call("PUT", AppConfig.UPDATE_REVIEW + "?api_token=" + token, "id=5&video_url=https%3A%2F%2Fvimeo.com%2F1");
        ProductDetails other = open("4", false);
        ((ListView) other.findViewById(R.id.reviewList)).performItemClick(null, 0, 0);
        // A stored video URL that is not YouTube produces a different toast from a review with no
        // video.
        assertEquals("This review dose not contain any valid video ", toast());
        assertFalse(other.isFinishing());
    }
}
