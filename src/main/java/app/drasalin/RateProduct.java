/*
 * Lets the user write a new review of one product, or edit an existing one, with a title, a
 * description, a star rating and an optional video link, drawn inside the frameLayout inherited
 * from HomeScreen. onCreate reads the product id, the review id and the isUser and isEdit flags
 * from the launching intent, wires the form, and fills an image carousel from one of two detail
 * endpoints chosen by isUser. On Submit, validateForm checks the fields, and then onSubmitReview
 * sends either a POST through addProductReview or a PUT through editProductReview, depending on
 * isEdit. Both requests carry a small model object as the body and the stored API token in the
 * query string. The navigation drawer built here either swaps fragments into the container and
 * hides the form, or leaves for the profile, login or logout flow.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.fragment.BestRated;
import app.drasalin.fragment.MyProducts;
import app.drasalin.fragment.MyReviews;
import app.drasalin.fragment.ProductYouMaylike;
import app.drasalin.fragment.SearchProduct;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mukesh.tinydb.TinyDB;
import com.onurciner.toastox.ToastOXDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.twitter.sdk.android.core.models.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses HomeScreen's frame, toolbar, drawer field (result), currentFragment, loginText and
 * isLaunch, and overrides buildDrawer and onBackPressed to supply this screen's own behaviour.
 */
public class RateProduct extends HomeScreen {
    /**
     * Id of the product under review, taken from the intent extra. It is appended to both detail
     * URLs, sent in every add or edit request, and passed back to ProductDetails after a
     * successful add.
     */
    String productId;
    /**
     * Container holding the review form; each drawer action that replaces the screen content sets
     * it to GONE.
     */
    LinearLayout layout;
    RatingBar ratingBar;
    CarouselView carouselView;
    /**
     * Decides whether a video link is required and sent; its checked state is also turned into the
     * is_video value of the request.
     */
    CheckBox isVideo;
    MaterialEditText productDescription;
    TextView toolbar_title;
    EditText productTitle, videoUrl;
    Button mSubmit;
    /**
     * Extra view (view8) that is shown and hidden together with videoUrl by the checkbox listener.
     */
    View view;
    /**
     * Chooses between editProductReview and addProductReview in onSubmitReview; it is false when
     * the intent has no isEdit extra.
     */
    Boolean isEdit;
    /**
     * Sent as the id field only when editing; it stays null if the intent carries no review_id
     * extra.
     */
    String review_id;

    String TAG = "RateProduct";
    /**
     * True selects the token-authenticated user product endpoint instead of the public one;
     * onCreate overwrites this initial value from the intent.
     */
    Boolean isUser = false;

    /**
     * Image URLs appended by whichever detail request runs. The carousel page count is set from
     * its size, and imageListener reads it by page position, so the list and the count must stay
     * in step.
     */
    private List<String> imageList = new ArrayList<>();


    /**
     * Local key-value store from which this screen reads the login flag "isLogin" and the API
     * token "token"; logout also writes both.
     */
    TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds this screen's form into the inherited frameLayout instead of replacing the whole
        // content view with setContentView.
        getLayoutInflater().inflate(R.layout.activity_rate_product, frameLayout);

        tinyDB = new TinyDB(this);

        Intent intent = getIntent();

        Log.d("d", "RateProduct : review_id - " + getIntent().getStringExtra("review_id"));
        this.productId = intent.getStringExtra("productId");
        this.review_id = intent.getStringExtra("review_id");
        // Both flags default to false, so an intent carrying only productId opens the add-review
        // form against the public product endpoint.
        this.isUser = intent.getBooleanExtra("isUser",false);
        this.isEdit = intent.getBooleanExtra("isEdit",false);

        Log.d("d", "productId - " + productId);
        Log.d("d", "review_id - " + review_id);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's navigation arrow goes through the overridden onBackPressed, so it always
        // opens HomeScreen rather than returning to the previous activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layout = findViewById(R.id.layout);

        carouselView = findViewById(R.id.carouselView);
        // The listener is set before any page count exists, so the carousel can ask for images as
        // soon as a detail response calls setPageCount.
        carouselView.setImageListener(imageListener);

        ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setAnimation(null);

        productTitle = findViewById(R.id.productTitle);
        videoUrl = findViewById(R.id.videoUrl);
        toolbar_title = findViewById(R.id.toolbar_title);

        // Starts as "Add Review" even when editing; getUserProductDetails later replaces it with
        // the product name, while the public endpoint path leaves it unchanged.
        toolbar_title.setText("Add Review");

        productDescription = findViewById(R.id.productDescription);

        isVideo = findViewById(R.id.isVideo);

        // Pairing IME_ACTION_DONE with a raw plain-text input type gives the description keyboard
        // a Done key in place of a newline key.
        productDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        productDescription.setRawInputType(InputType.TYPE_CLASS_TEXT);

        mSubmit = findViewById(R.id.mSubmit);

        view = findViewById(R.id.view8);

        // disable url if un-check
        videoUrl.setVisibility(View.GONE);

        // Keeps the URL field and view8 visible only while the box is checked; onSubmitReview then
        // reads the same checked state to decide whether a URL is required.
        isVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    videoUrl.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                } else {
                    videoUrl.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                }
            }
        });

        // Only one of the two detail requests runs for each screen start, and each one appends to
        // imageList.
        if(!isUser) {
            getProductDetails(productId);
        } else {
            getUserProductDetails(productId);
        }


        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation only covers title, description and rating; the video URL is checked
                // separately inside onSubmitReview.
                if (validateForm()) {
                   // call api add review
                    onSubmitReview();
                }
            }
        });

        // getSupportActionBar is non-null here because setSupportActionBar was called above; the
        // empty title leaves toolbar_title as the only visible heading.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Checks run in a fixed order and stop at the first failure, which gets its own toast. For
     * example, a title of only spaces with no rating shows just the title message. A rating of 0
     * means no star has been chosen.
     */
    public boolean validateForm() {
        boolean valid = false;

        if (isEmpty(productTitle)) {
            Toast.makeText(RateProduct.this, "PLEASE ENTER TITLE", Toast.LENGTH_SHORT).show();
        } else if (isEmpty(productDescription)) {
            Toast.makeText(RateProduct.this, "PLEASE ENTER DESCRIPTION", Toast.LENGTH_SHORT).show();

        } else if (ratingBar.getRating() == 0) {
            Toast.makeText(RateProduct.this, "PLEASE ADD RATING 1-5", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Trims before measuring, so text made only of spaces or newlines counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }


    /**
     * Builds the request from trimmed field values and the rating bar's float value. isEdit picks
     * edit or add, and the checkbox decides whether the URL is sent or replaced by an empty
     * string.
     */
    public void onSubmitReview() {

        if (isVideo.isChecked()) {
            // The URL passes if the trimmed text contains the literal address in this check
            // anywhere inside it. Text without that exact substring is rejected even if it is some
            // other valid link.
            if (videoUrl.getText().toString().trim().contains("https://www.youtube.com/")) {
                // Video url available
                if(!isEdit) {
                    // Inside this branch isVideo.isChecked() + "" is always "true", which
                    // addProductReview turns into "1".
                    addProductReview(productId, productTitle.getText().toString().trim(), productDescription.getText().toString().trim(), ratingBar.getRating(), isVideo.isChecked() + "", videoUrl.getText().toString().trim());
                } else {
                    // if is edit true
                    editProductReview(review_id, productId, productTitle.getText().toString().trim(), productDescription.getText().toString().trim(), ratingBar.getRating(), isVideo.isChecked() + "", videoUrl.getText().toString().trim());

                }
            } else {
                // Nothing is sent when the URL fails the check; the error appears on the field,
                // and the user has to fix it and tap Submit again.
                videoUrl.setError("Please ensure you entered correct URL");
            }
        } else {
            // Video url not available
            if(!isEdit) {
                Log.d("d","isEdit 1");
                // An unchecked box sends "false" (later "0") and an empty video URL, whatever text
                // is left in the hidden URL field.
                addProductReview(productId, productTitle.getText().toString().trim(), productDescription.getText().toString().trim(), ratingBar.getRating(), isVideo.isChecked() + "", "");
            } else {
                // if is edit true
                Log.d("d","isEdit 2");
                editProductReview(review_id, productId, productTitle.getText().toString().trim(), productDescription.getText().toString().trim(), ratingBar.getRating(), isVideo.isChecked() + "","");

            }
        }
    }


    /**
     * Called by the carousel for each page index from 0 to the page count minus one. The count is
     * set from imageList's size, so every index has a URL. Picasso loads each image asynchronously
     * into the given view, and CENTER_INSIDE scales it to fit without cropping.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Picasso.with(getApplicationContext()).load(imageList.get(position)).into(imageView);
        }
    };


    /**
     * Replaces HomeScreen's drawer with one whose actions also hide this screen's form, and stores
     * it in the inherited result field used by onOptionsItemSelected.
     */
    @Override
    public void buildDrawer(Bundle savedInstanceState) {
        // The numbers given to withIdentifier below are the values each click branch passes to
        // drawerItem.equals; the position argument of the click handler is never read.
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


                        // The branches are separate if statements rather than else-if, so every
                        // click runs through each of the tests in turn.
                        if (drawerItem.equals(2)) {
                            // The swap happens only when a fragment is already recorded. It adds
                            // the new fragment to containerView, removes the old one, records the
                            // new one as currentFragment and commits. With no current fragment the
                            // form stays visible and the drawer just closes.
                            if (currentFragment != null) {
                                layout.setVisibility(View.GONE);
                                ProductYouMaylike productYouMaylike = new ProductYouMaylike();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.containerView, productYouMaylike);
                                toolbar_title.setText("Products may you like");
                                ft.remove(currentFragment);
                                currentFragment = productYouMaylike;
                                ft.commit();
                            }
                            result.closeDrawer();

                        }

                         // Same swap pattern as above, but for the best-rated list, with the title
                         // set to "Home".
                         if (drawerItem.equals(3)) {

                            Log.d("d", "onItemClick: DRAWER 2");
                            if (currentFragment != null) {
                                layout.setVisibility(View.GONE);
                                BestRated bestRated = new BestRated();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.containerView, bestRated);
                                toolbar_title.setText("Home");
                                ft.remove(currentFragment);
                                currentFragment = bestRated;
                                ft.commit();
                            }
                            result.closeDrawer();


                        }


                         // Same swap pattern, showing the user's own reviews.
                         if (drawerItem.equals(8)) {

                            Log.d("d", "onItemClick: DRAWER 2");
                            if (currentFragment != null) {
                                layout.setVisibility(View.GONE);
                                MyReviews myReviews = new MyReviews();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.containerView, myReviews);
                                toolbar_title.setText("My Reviews");
                                ft.remove(currentFragment);
                                currentFragment = myReviews;
                                ft.commit();
                            }
                            result.closeDrawer();


                        }


                        // Same swap pattern, showing the search and scan screen.
                        if (drawerItem.equals(6)) {
                            if (currentFragment != null) {
                                layout.setVisibility(View.GONE);
                                SearchProduct searchProduct = new SearchProduct();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.containerView, searchProduct);
                                toolbar_title.setText("Search & Scan");
                                ft.remove(currentFragment);
                                currentFragment = searchProduct;
                                ft.commit();
                            }
                            result.closeDrawer();

                        }


                        // Needs the stored login flag. When logged in, it opens MyProfile and
                        // finishes this screen. Otherwise it opens LoginActivity and keeps this
                        // screen underneath. Neither path closes the drawer here.
                        if (drawerItem.equals(4)) {
                            if (tinyDB.getBoolean("isLogin")) {
                                layout.setVisibility(View.GONE);
                                Log.d("d", "onItemClick: DRAWER 2");
                                Intent intent = new Intent(RateProduct.this, MyProfile.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(RateProduct.this, "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateProduct.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }


                        // The form is hidden as soon as this item is tapped, before the user
                        // answers the dialog; the dialog title and text reuse the inherited
                        // loginText.
                        if (drawerItem.equals(5)) {
                            layout.setVisibility(View.GONE);
                            Log.d("d", "onItemClick: DRAWER 2");

                            new ToastOXDialog.Build(RateProduct.this)
                                    .setTitle(loginText)
                                    .setContent("You can sure you want to " + loginText)
                                    .setPositiveText("Yes")
                                    .setPositiveBackgroundColorResource(R.color.colorPrimary)
                                    .setPositiveTextColorResource(R.color.white)
                                    .onPositive(new ToastOXDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull ToastOXDialog toastOXDialog) {
                                            Log.i("Click", "Yes");
                                            // Clears the login flag and the token, disconnects
                                            // through AppConfig and drops session cookies before
                                            // starting LoginActivity and finishing, so the next
                                            // screen starts logged out.
                                            Intent intent = new Intent(RateProduct.this, LoginActivity.class);
                                            tinyDB.putBoolean("isLogin", false);
                                            tinyDB.putString("token", "");

                                            AppConfig.disconnectFromFacebook();
                                            // CookieSyncManager.createInstance is called before
                                            // CookieManager.getInstance because older API levels
                                            // need the sync manager to exist first.
                                            CookieSyncManager.createInstance(RateProduct.this);
                                            CookieManager cookieManager = CookieManager.getInstance();
                                            cookieManager.removeSessionCookie();

                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setNegativeText("No")
                                    .setNegativeBackgroundColorResource(R.color.white)
                                    .setNegativeTextColorResource(R.color.colorPrimary)
                                    .onNegative(new ToastOXDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull ToastOXDialog toastOXDialog) {
                                            Log.w("Click", "No");
                                        }
                                    })
                                    .show();
                        }


                        if (drawerItem.equals(7)) {
                            Log.d("d", "onItemClick: DRAWER 7");
                            if (currentFragment != null) {
                                layout.setVisibility(View.GONE);
                                MyProducts myProducts = new MyProducts();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.containerView, myProducts);
                                toolbar_title.setText("My Products");
                                ft.remove(currentFragment);
                                currentFragment = myProducts;
                                ft.commit();
                            }
                            result.closeDrawer();

                        }

                        // Returning true marks every click as handled, which is why each fragment
                        // branch closes the drawer itself.
                        return true;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // On KitKat and later, paired with the translucent status bar set above, the drawer layout
        // stops fitting system windows so it can draw under the status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            result.getDrawerLayout().setFitsSystemWindows(false);
        }

    }


    /**
     * Request body for a new review. addBodyParameter turns the object's fields into body
     * parameters named after them, so renaming a field changes the key sent to the server.
     */
    private class RateProductModel {
        private String product_id, title, description;
        private int rating;
        private String is_video, video_url;

        /**
         * The rating is rounded to a whole number of stars, e.g. 3.5 becomes 4 and 2.4 becomes 2.
         * is_video is kept exactly as passed in at this point.
         */
        private RateProductModel(String product_id, String title, String description, Float rating, String is_video, String video_url) {
            this.product_id = product_id;
            this.title = title;
            this.description = description;
            this.rating = Math.round(rating);
            this.is_video = is_video;
            this.video_url = video_url;
        }
    }

    /**
     * Sends a new review and, on a readable reply, opens ProductDetails for this product. The
     * token is read from TinyDB at the moment of each call.
     */
    private void addProductReview(String product_id, String title, String description, Float rating, String is_video, String video_url) {
        String Token = tinyDB.getString("token");
        RateProductModel review = new RateProductModel(product_id, title, description, rating, is_video, video_url);
        // These assignments repeat what the constructor stored, except is_video: "false" in any
        // letter case becomes "0", and any other value, such as "true", becomes "1".
        review.product_id = product_id;
        review.title = title;
        review.description = description;
        review.rating = Math.round(rating);
        review.is_video = is_video.equalsIgnoreCase("false") ? "0" : "1";

        review.video_url = video_url;
        // The token goes in the query string as api_token, appended directly to the
        // AppConfig.ADD_PRODUCT_REVIEW URL.
        AndroidNetworking.post(AppConfig.ADD_PRODUCT_REVIEW + "?api_token=" + Token)
                .addBodyParameter(review)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // Reads "msg" from the reply, shows it, opens ProductDetails with the
                    // activity's productId and finishes. If "msg" is missing, the JSONException
                    // path shows an empty toast and the form stays open.
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Review", "" + response);
                        String msg = "";
                        try {
                            msg = response.getString("msg");
                            Toast.makeText(RateProduct.this, msg, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(RateProduct.this, ProductDetails.class);
                            intent.putExtra("productId", productId);
                            startActivity(intent);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RateProduct.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // A nonzero error code means the server answered with an error status, and the
                    // full code, body and detail are shown in a toast; zero means no server reply
                    // was parsed.
                    @Override
                    public void onError(ANError error) {
                        // handle error

                        if (error.getErrorCode() != 0) {
                            // received error from server
                            // error.getErrorCode() - the error code from server
                            // error.getErrorBody() - the error body from server
                            // error.getErrorDetail() - just a error detail
                            Log.d(TAG, "onError errorCode : " + error.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + error.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                            Toast.makeText(RateProduct.this, "onError errorCode : " + error.getErrorCode() +
                                    "  onError errorBody : " + error.getErrorBody() + "  onError errorDetail : " + error.getErrorDetail(), Toast.LENGTH_SHORT).show();
                            // get parsed error object
                            ApiError apiError = error.getErrorAsObject(ApiError.class);
                        } else {
                            // error.getErrorDetail() : connectionError, parseError, requestCancelledError
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                            // getErrorDetail() is expected to be set in this branch, as one of the
                            // connection, parse or cancel descriptions listed above.
                            Toast.makeText(RateProduct.this, "onError errorDetail : " + error.getErrorDetail().toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Body for updating a review: the same fields as RateProductModel plus id, which carries
     * review_id. Its field names become the parameter keys in the same way.
     */
    private class EditReviewModel {
        private String id,product_id, title, description;
        private int rating;
        private String is_video, video_url;

        /**
         * Rounds the rating the same way as RateProductModel, e.g. 4.5 becomes 5.
         */
        private EditReviewModel(String id, String product_id, String title, String description, Float rating, String is_video, String video_url) {
            this.id = id;
            this.product_id = product_id;
            this.title = title;
            this.description = description;
            this.rating = Math.round(rating);
            this.is_video = is_video;
            this.video_url = video_url;
        }
    }


    /**
     * Updates an existing review through a PUT request. Unlike the add path, a successful reply
     * only shows its message and leaves this screen open.
     */
    private void editProductReview(String id, String product_id, String title, String description, Float rating, String is_video, String video_url) {
        Log.d("d","editProductReview CALLED");
        String Token = tinyDB.getString("token");
        Log.d("d","API URL  - "+AppConfig.UPDATE_REVIEW);
        Log.d("d","id - "+id);
        Log.d("d","product_id - "+product_id);
        Log.d("d","title - "+title);
        Log.d("d","description - "+description);
        Log.d("d","rating - "+rating);
        Log.d("d","is_video - "+is_video);
        Log.d("d","video_url - "+video_url);

        // As in addProductReview, only the is_video assignment changes the value the constructor
        // stored, mapping "false" to "0" and anything else to "1".
        EditReviewModel review = new EditReviewModel(id, product_id, title, description, rating, is_video, video_url);
        review.product_id = product_id;
        review.id = id;
        review.title = title;
        review.description = description;
        review.rating = Math.round(rating);
        review.is_video = is_video.equalsIgnoreCase("false") ? "0" : "1";

        review.video_url = video_url;
        // Uses PUT to AppConfig.UPDATE_REVIEW with the token in the query string; the review id
        // travels in the body, not in the path.
        AndroidNetworking.put(AppConfig.UPDATE_REVIEW + "?api_token=" + Token)
                .addBodyParameter(review)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // On success this only shows "msg"; the screen does not navigate, so the user
                    // stays on the edited form.
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Review", "" + response);
                        String msg = "";
                        try {
                            msg = response.getString("msg");
                            Toast.makeText(RateProduct.this, msg, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RateProduct.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error

                        if (error.getErrorCode() != 0) {
                            // received error from server
                            // error.getErrorCode() - the error code from server
                            // error.getErrorBody() - the error body from server
                            // error.getErrorDetail() - just a error detail
                            Log.d(TAG, "onError errorCode : " + error.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + error.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                            Toast.makeText(RateProduct.this, "onError errorCode : " + error.getErrorCode() +
                                    "  onError errorBody : " + error.getErrorBody() + "  onError errorDetail : " + error.getErrorDetail(), Toast.LENGTH_SHORT).show();
                            // get parsed error object
                            ApiError apiError = error.getErrorAsObject(ApiError.class);
                        } else {
                            // error.getErrorDetail() : connectionError, parseError, requestCancelledError
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                            Toast.makeText(RateProduct.this, "onError errorDetail : " + error.getErrorDetail().toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Public product lookup with no token: the product id is appended straight to
     * AppConfig.PRODUCT_DETAILS, and the response is never cached.
     */
    private void getProductDetails(String productId) {
        AndroidNetworking.get(AppConfig.PRODUCT_DETAILS + productId)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects data.images to be an array of objects, each with an
                            // image_url; any missing key aborts parsing and leaves the carousel
                            // without the images that had not yet been added.
                            JSONArray jsonProductIamge = response.getJSONObject("data").getJSONArray("images");
                            // The loop appends and never clears imageList, so each call adds its
                            // URLs after any already stored.
                            for (int i = 0; i < jsonProductIamge.length(); i++) {
                                String Url = jsonProductIamge.getJSONObject(i).getString("image_url");
                                imageList.add(Url);
                            }
                            // Set only after the list is filled, so the carousel never asks
                            // imageListener for a position the list does not hold yet.
                            carouselView.setPageCount(imageList.size());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Errors are ignored, so the form still works but the carousel has no pages.
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Token-authenticated lookup used when isUser is true. It reads the same data.images structure
     * and also shows the product name in the toolbar.
     */
    private void getUserProductDetails(String productId) {
        AndroidNetworking.get(AppConfig.USER_PRODUCT_DETAILS +productId +"?api_token="+tinyDB.getString("token"))
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject productData = response.getJSONObject("data");
                            // Replaces the "Add Review" heading with the product's name, and does
                            // so before the images are parsed.
                            toolbar_title.setText(productData.getString("name"));
                            JSONArray jsonProductIamge = productData.getJSONArray("images");
                            for (int i = 0; i < jsonProductIamge.length(); i++) {
                                String Url = jsonProductIamge.getJSONObject(i).getString("image_url");
                                imageList.add(Url);
                            }
                            carouselView.setPageCount(imageList.size());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only logs failures; the user sees no message and the carousel stays empty.
                    @Override
                    public void onError(ANError error) {

                        if (error.getErrorCode() != 0) {
                            // received error from server
                            // error.getErrorCode() - the error code from server
                            // error.getErrorBody() - the error body from server
                            // error.getErrorDetail() - just a error detail
                            Log.d(TAG, "onError errorCode : " + error.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + error.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                        } else {
                            // error.getErrorDetail() : connectionError, parseError, requestCancelledError
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                        }

                    }
                });
    }

    /**
     * Always leaves for a fresh HomeScreen and finishes this screen, setting the inherited
     * isLaunch flag first. Unsaved form input is discarded.
     */
    @Override
    public void onBackPressed() {
        isLaunch = true;
        Intent intent = new Intent(this, HomeScreen.class);
        startActivity(intent);
        finish();
    }

    /**
     * Inflates menu_main into the action bar; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The menu's item1 opens the drawer built in buildDrawer; any other item falls through to the
     * parent handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isDrawerOpen = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item1:
                result.openDrawer();
                isDrawerOpen = true;
                break;

            default:
                break;
        }
        // A handled drawer item consumes the event; every other item is passed to the superclass
        // so its own handling still applies.
        return isDrawerOpen ? true : super.onOptionsItemSelected(item);


    }
}
