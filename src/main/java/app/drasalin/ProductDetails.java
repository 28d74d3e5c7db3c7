/*
 * Shows one product's details: an image carousel, name, price, description, average rating, like
 * and dislike counts, and a list of reviews, all filled from one JSON response. onCreate reads
 * productId and isUser from the launching intent and picks the product request, either with or
 * without the stored api token. The response fills imageList and reatingList, and the carousel
 * listener and CustomListAdapter read those lists by position. Like and dislike taps, review
 * deletion and the share dialog each send their own request or intent and report back through
 * ToastOX. The DynamicBox overlay covers the review list while a request runs. The drawer built
 * here swaps fragments into containerView and hides the product layout, and the back key always
 * returns to HomeScreen.
 */
package app.drasalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.onurciner.toastox.ToastOX;
import com.onurciner.toastox.ToastOXDialog;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import fr.tvbarthel.intentshare.IntentShareListener;
import fr.tvbarthel.intentshare.TargetActivityComparatorProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import mehdi.sakout.dynamicbox.DynamicBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails extends HomeScreen{
    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = ProductDetails.class.getSimpleName();
    /**
     * Persistent key-value store; it is read for isLogin, token and user_id, and the logout branch
     * writes isLogin and token back.
     */
    TinyDB tinyDB;
    TextView ratings;
    LinearLayout layout;
    TextView
            productPrice,
            productName,
            productDescription,
            totalRating,
            toolbar_title;
    /**
     * Product id from the launching intent, kept as a field so reviewDelete can reload the same
     * product and each row's edit button can forward it to RateProduct.
     */
    String productId;
    Button addReview;
    /**
     * The carousel asks imageListener for each page, and the listener indexes imageList by page
     * position, so the page count must not exceed imageList.size(). Both details handlers set the
     * count only after filling the list.
     */
    CarouselView carouselView;
    ImageListener imageListener;
    /**
     * Replaced with a new adapter on every successful details response.
     */
    CustomListAdapter adapter;
    ListView reviewList;
    /**
     * Loading overlay bound to reviewList; every request shows it first, and every response and
     * error path hides it again.
     */
    DynamicBox box;
    MaterialRatingBar ratingBar;
    TextView textUp,textDown;
    /**
     * Set from the intent extra; it chooses between the token-carrying details request and the
     * public one.
     */
    Boolean isUser=false;
    /**
     * Read once in onCreate. The thumbs labels and the row icons use this cached value, while the
     * add-review button and the drawer's profile branch re-read TinyDB at click time.
     */
    Boolean isLogin=false;
    /**
     * Image URLs in response order: entry i feeds carousel page i, and the share dialog sends
     * entry 0.
     */
    private List<String> imageList;
    /**
     * Review models shown by CustomListAdapter. The adapter holds this same list object, so the
     * row click handler can index it with the clicked position.
     */
    private List<Model> reatingList;
    /**
     * Package name reported by the share listener when a share completes; the comparator provider
     * below is left null.
     */
    private String targetPackage;
    private TargetActivityComparatorProvider customComparatorProvider;
    private IntentShareListener intentShareListener;

    HomeScreen home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list exists before the listener is built, and the listener reads it only when the
        // carousel requests a page, so later fills are picked up.
        imageList=new ArrayList<>();
        imageListener = new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                // CENTER_INSIDE scales the whole picture down to fit the page without cropping it.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Picasso loads the URL asynchronously and sets the bitmap into this page's view
                // when it arrives.
                Picasso.with(getApplicationContext()).load(imageList.get(position)).into(imageView);

            }
        };
        reatingList=new ArrayList<>();
        super.onCreate(savedInstanceState);
        // Inflating with frameLayout as the root attaches the product layout as children of the
        // inherited container rather than replacing the activity's content view.
        getLayoutInflater().inflate(R.layout.activity_product_details,frameLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation icon goes through onBackPressed, so it lands on HomeScreen
        // exactly as the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        targetPackage = null;
        customComparatorProvider = null;



        // The completion callback only records the chosen package; the cancel callback only shows
        // a toast.
        intentShareListener = new IntentShareListener() {
            @Override
            public void onCompleted(String packageName) {
                targetPackage = packageName;
            }

            @Override
            public void onCanceled() {
                Toast.makeText(ProductDetails.this, "Sharing canceled", Toast.LENGTH_SHORT).show();
            }
        };
        layout= findViewById(R.id.layout);
        carouselView = findViewById(R.id.carouselView);
        ratingBar = findViewById(R.id.ratingBar);
        tinyDB=new TinyDB(this);
        isLogin=tinyDB.getBoolean("isLogin");
        // Stars range from 0 to 5 in 0.1 steps, which matches the single decimal that the response
        // handlers round ratings to.
        ratingBar.setMax(5);
        ratingBar.setStepSize(0.1f);


        carouselView.setImageListener(imageListener);
        productName = findViewById(R.id.productName);
        toolbar_title = findViewById(R.id.toolbar_title);
        ratings = findViewById(R.id.ratings);
        totalRating = findViewById(R.id.totalRating);
        productPrice = findViewById(R.id.productPrice);
        reviewList = findViewById(R.id.reviewList);
        addReview = findViewById(R.id.addReview);
        // The overlay wraps reviewList, so its loading view replaces the list area while a request
        // runs.
        box = new DynamicBox(ProductDetails.this, reviewList);
        productDescription = findViewById(R.id.productDescription);
        textUp = findViewById(R.id.textUp);
        textDown = findViewById(R.id.textDown);
        // ScrollingMovementMethod lets a long description scroll inside its own TextView.
        productDescription.setMovementMethod(new ScrollingMovementMethod());
        Intent intent=getIntent();
        productId = intent.getStringExtra("productId");
        // When the extra is absent, isUser defaults to false and the public details endpoint is
        // used.
        isUser=intent.getBooleanExtra("isUser",false);
        toolbar_title.setText("Product Details");

        if (!isUser){
                getProductDetails(productId);
        }else {
            getUserProductDetails(productId);
        }
        textUp.setFocusable(false);
        textDown.setFocusable(false);
        textUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the cached login flag set, the label is disabled before the request so
                // repeated taps cannot send a second vote; userThumbsUp re-enables it on every
                // outcome.
                if (isLogin) {
                    textUp.setEnabled(false);
                    userThumbsUp(productId);
                }else {
                    ToastOX.info(ProductDetails.this,"Please Login first to use this feature");
                }

            }
        });
        textDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the like label: textDown stays disabled until userThumbsDown gets
                // any response or error.
                if (isLogin) {
                    textDown.setEnabled(false);
                    userThumbsDown(productId);
                }else {
                    ToastOX.info(ProductDetails.this,"Please Login first to use this feature");
                }
            }
        });

        addReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is re-read from TinyDB here rather than taken from the cached flag.
                if (tinyDB.getBoolean("isLogin")){
                    Intent intent=new Intent(ProductDetails.this,RateProduct.class);
                    intent.putExtra("productId",productId);
                    startActivity(intent);
                    // After starting RateProduct this screen finishes. Without a login it stays
                    // open beneath LoginActivity.
                    finish();
                }else {
                    Toast.makeText(ProductDetails.this, "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(ProductDetails.this,LoginActivity.class);
                    startActivity(intent);
                }

            }
        });
        reviewList.setItemsCanFocus(true);
        reviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index reatingList directly because the adapter wraps this same list
                // and no header views are added to the ListView here.
                Model m=reatingList.get(position);
                if (m.getIs_video()){
                    // Only URLs containing the YouTube prefix open ReviewDetails, passing title,
                    // description, URL and rating as strings. Other video reviews get one toast,
                    // and reviews without video get another.
                    if(m.getVideo_url().contains("https://www.youtube.com/")) {
                        Intent i=new Intent(ProductDetails.this,ReviewDetails.class);
                        i.putExtra("title",m.getTitle());
                        i.putExtra("description",m.getDescription());
                        i.putExtra("video_url",m.getVideo_url());
                        i.putExtra("rating",m.getRating());
                        startActivity(i);
                        finish();
                    }  else {
                        ToastOX.info(ProductDetails.this,"This review dose not contain any valid video ");
                    }
                }else {
                    ToastOX.info(ProductDetails.this,"This review dose not contain any video ");
                }
            }
        });
    }

    /**
     * Builds the navigation drawer into the inherited result field, attached to the inherited
     * toolbar, with toggle animation and a translucent status bar. The last item is named by
     * loginText, and the drawer restores its state from savedInstanceState.
     */
    @Override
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
                        // Each fragment branch follows one pattern: hide the product layout, add
                        // the new fragment to containerView and remove currentFragment in one
                        // transaction, record it as currentFragment, commit, then close the
                        // drawer. When currentFragment is null the swap is skipped, but the drawer
                        // still closes.
                        if (drawerItem.equals(2)) {
                            Log.d("d", "onItemClick: DRAWER 2");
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
                        // This branch shows BestRated and titles the toolbar Home.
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
                        if (drawerItem.equals(6)) {
                            Log.d("d", "onItemClick: DRAWER 2");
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
                        if (drawerItem.equals(4)) {
                            // The profile branch re-reads login from TinyDB. A logged-in user goes
                            // to MyProfile and this screen finishes; anyone else gets a toast and
                            // LoginActivity, with this screen kept. The product layout is hidden
                            // only in the logged-in case.
                            if (tinyDB.getBoolean("isLogin")) {
                                layout.setVisibility(View.GONE);
                                Log.d("d", "onItemClick: DRAWER 2");
                                Intent intent = new Intent(ProductDetails.this, MyProfile.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(ProductDetails.this, "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProductDetails.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                        // The logout branch hides the product layout before showing the confirm
                        // dialog, so it stays hidden even when No is chosen.
                        if (drawerItem.equals(5)) {
                            layout.setVisibility(View.GONE);
                            Log.d("d", "onItemClick: DRAWER 2");
                            new ToastOXDialog.Build(ProductDetails.this)
                                    .setTitle(loginText)
                                    .setContent("You can sure you want to " + loginText)
                                    .setPositiveText("Yes")
                                    .setPositiveBackgroundColorResource(R.color.colorPrimary)
                                    .setPositiveTextColorResource(R.color.white)
                                    .onPositive(new ToastOXDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull ToastOXDialog dialog) {
                                            Log.i("Click", "Yes");

                                            // Yes clears the stored session: isLogin becomes false
                                            // and token becomes empty, and the token-carrying
                                            // requests append that token as api_token. It then
                                            // disconnects Facebook and removes WebView session
                                            // cookies.
                                            Intent intent = new Intent(ProductDetails.this, LoginActivity.class);
                                            tinyDB.putBoolean("isLogin", false);
                                            tinyDB.putString("token", "");
                                            AppConfig.disconnectFromFacebook();
                                            // The sync manager is created before CookieManager is
                                            // used, which older Android versions require.
                                            CookieSyncManager.createInstance(ProductDetails.this);
                                            CookieManager cookieManager = CookieManager.getInstance();
                                            cookieManager.removeSessionCookie();

                                            startActivity(intent);


                                            // Finishing after starting LoginActivity means back
                                            // from the login screen does not return to this
                                            // logged-out product screen.
                                            finish();
                                        }
                                    })
                                    .setNegativeText("No")
                                    .setNegativeBackgroundColorResource(R.color.white)
                                    .setNegativeTextColorResource(R.color.colorPrimary)
                                    .onNegative(new ToastOXDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull ToastOXDialog dialog) {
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
                        // Returning true tells MaterialDrawer the click is handled, so the drawer
                        // does not close on its own. That is why the fragment branches call
                        // closeDrawer, and why the profile and logout branches leave it open.
                        return true;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
        // On API 19 and above the drawer layout stops fitting system windows, alongside the
        // translucent status bar set in the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result.getDrawerLayout().setFitsSystemWindows(false);
        }

    }

    /**
     * Posts a like vote for productId, with the stored token as the api_token query parameter. The
     * response carries success and msg and, on success, a data object with both counts. Both
     * labels are set from that object, so they always show the server's totals.
     */
    private void userThumbsUp(final String productId) {
        box.showLoadingLayout();
        AndroidNetworking.post(AppConfig.THUMBS_UP + "?api_token=" + tinyDB.getString("token"))
                .addBodyParameter("product_id", productId)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The overlay is hidden first, so every path through the handler ends
                        // without it, including the JSON-error catch.
                        box.hideAll();
                        Log.d(TAG, "" + response);

                        try {
                            // A missing success key throws JSONException. The catch below still
                            // re-enables the label, so a malformed reply never leaves it disabled.
                            Boolean success = response.getBoolean("success");
                            if (success) {

                                textUp.setEnabled(true);
                                JSONObject productData = response.getJSONObject("data");
                                textUp.setText(productData.getString("likes"));
                                textDown.setText(productData.getString("dislikes"));

                                ToastOX.info(ProductDetails.this, response.getString("msg"));

                            } else {
                                textUp.setEnabled(true);
                                ToastOX.info(ProductDetails.this, response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // The catch also covers a success reply without data, likes or
                            // dislikes. Labels already set keep their new text.
                            textUp.setEnabled(true);
                            e.printStackTrace();
                            box.hideAll();

                        }

                    }

                    // Network and HTTP failures only hide the overlay and re-enable the label,
                    // with no toast.
                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                        textUp.setEnabled(true);


                    }
                });
    }

    /**
     * Same flow as userThumbsUp against the THUMBS_DOWN endpoint; every outcome re-enables
     * textDown instead of textUp, and both counts are again taken from data.
     */
    private void userThumbsDown(final String productId) {
        box.showLoadingLayout();
        AndroidNetworking.post(AppConfig.THUMBS_DOWN + "?api_token=" + tinyDB.getString("token"))
                .addBodyParameter("product_id", productId)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden first so the success, failure and parse-error paths all remove
                        // the overlay.
                        box.hideAll();
                        Log.d(TAG, "" + response);

                        try {
                            Boolean success = response.getBoolean("success");
                            if (success) {

                                textDown.setEnabled(true);

                                JSONObject productData = response.getJSONObject("data");
                                textUp.setText(productData.getString("likes"));
                                textDown.setText(productData.getString("dislikes"));

                                ToastOX.info(ProductDetails.this, response.getString("msg"));

                            } else {
                                textDown.setEnabled(true);
                                ToastOX.info(ProductDetails.this, response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            textDown.setEnabled(true);
                            e.printStackTrace();
                            box.hideAll();

                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                        textDown.setEnabled(true);
                    }
                });
    }

    /**
     * Token-carrying product request. It builds the URL as USER_PRODUCT_DETAILS, then the product
     * id, then ?api_token= and the stored token, and fills name, review total, price, description,
     * rating, images and reviews from data.
     */
    private void getUserProductDetails(String productId){
        box.showLoadingLayout();
        AndroidNetworking.get(AppConfig.USER_PRODUCT_DETAILS+productId+"?api_token="+tinyDB.getString("token"))
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        box.hideAll();
                        Log.d(TAG,""+response);
                        try {
                            JSONObject productData=response.getJSONObject("data");
                            productName.setText(productData.getString("name"));
                            // For example, total_reviews 12 is shown as "out of 12 rating".
                            totalRating.setText("out of "+productData.getString("total_reviews")+" rating");
                            productPrice.setText("$"+productData.getString("price"));
                            // A description that comes back as the text null is shown empty.
                            productDescription.setText(productData.getString("description")
                                    .replace("null", ""));

                            // The rating text becomes 0 when it reads null, so parseFloat does not
                            // throw. The #.# pattern then rounds it to one decimal: for example,
                            // 3.46 becomes 3.5 before it reaches the star bar.
                            String ratingText=productData.getString("rating");
                            float rating=Float.parseFloat(ratingText.replace("null", "0"));
                            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                            float roundedRating = Float.valueOf(decimalFormat.format(rating));
                            ratingBar.setRating(roundedRating);
                            JSONArray jsonProductIamge=productData.getJSONArray("images");
                            JSONArray jsonProductReview=productData.getJSONArray("reviews");
                            // Image URLs are appended in array order. The page count is set only
                            // after the loop, so the carousel never asks for an index that is not
                            // there yet.
                            for (int i = 0; i <jsonProductIamge.length() ; i++) {
                                String Url=jsonProductIamge.getJSONObject(i).getString("image_url");
                                imageList.add(Url);
                            }
                            carouselView.setPageCount(imageList.size());
                            for (int i = 0; i <jsonProductReview.length() ; i++) {
                                // productData is reused to hold each review object in turn; the
                                // product object is no longer needed at this point.
                                productData=jsonProductReview.getJSONObject(i);
                                Model model=new Model();
                                model.setTitle(productData.getString("title"));
                                model.setDescription(productData.getString("description"));
                                model.setRating(productData.getString("rating"));
                                model.setIs_video(productData.getBoolean("is_video"));
                                model.setVideo_url(productData.getString("video_url"));
                                JSONObject jsonProductReviewer=productData.getJSONObject("reviewer");
                                model.setReviewerName(jsonProductReviewer.getString("name"));
                                model.setReviewerID(jsonProductReviewer.getInt("id"));
                                model.setReviewID(productData.getInt("id"));
                                reatingList.add(model);
                            }
                            // A new adapter over reatingList is set each time, so the list shows
                            // exactly the list's current contents.
                            adapter = new CustomListAdapter(ProductDetails.this,reatingList);
                            reviewList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();



                        } catch (JSONException e) {
                            // On a parse error, views set before the failing key keep their new
                            // values and the rest stay unchanged.
                            e.printStackTrace();
                            box.hideAll();

                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                        // With Fast Android Networking, a non-zero code carries the server's HTTP
                        // status and body. Zero means no HTTP response arrived, so only the detail
                        // text is logged.
                        if (anError.getErrorCode() != 0) {
                            // received ANError from server
                            Log.d(TAG, "onError errorCode : " + anError.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + anError.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + anError.getErrorDetail());
                        } else {
                            Log.d(TAG, "onError errorDetail : " + anError.getErrorDetail());
                        }
                    }
                });
    }

    /**
     * Sends a DELETE to DELETE_REVIEW followed by the given id and the stored token. On success it
     * toasts msg and reloads through getProductDetails using the productId field; when success is
     * false it only toasts msg.
     */
    private void reviewDelete(int reviewID){
        box.showLoadingLayout();
        Log.e("drasalin",AppConfig.DELETE_REVIEW+reviewID);
        Log.e("drasalin",Integer.toString(reviewID));
        Log.e("drasalin",Integer.toString(reviewID));
        AndroidNetworking.delete(AppConfig.DELETE_REVIEW+reviewID+"?api_token="+tinyDB.getString("token"))
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        box.hideAll();
                        Log.d(TAG+"Delete Review",""+response);
                        try {
                            // A missing success or msg key lands in the catch, which hides the
                            // overlay and leaves the list as it was.
                            Boolean success=response.getBoolean("success");
                            if (success){
                                String msg=response.getString("msg");
                                ToastOX.info(ProductDetails.this,msg);
                                // The reload runs through getProductDetails, which clears and
                                // refills both lists, so the deleted entry disappears from the
                                // rows.
                                getProductDetails(productId);

                            }else {
                                String msg=response.getString("msg");
                                ToastOX.info(ProductDetails.this,msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            box.hideAll();
                        }

                    }

                    // A failed delete only hides the overlay; the list still shows the review.
                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                    }
                });
    }

    /**
     * Public product request: it sends only PRODUCT_DETAILS plus the id, with no token, at medium
     * priority. Besides the product fields, it sets the like and dislike counts and stores each
     * reviewer's id and review id. The rows compare the reviewer's id with the stored user_id to
     * decide whether to offer edit and delete, which act on the review id.
     */
    private void getProductDetails(String productId){
        box.showLoadingLayout();
        AndroidNetworking.get(AppConfig.PRODUCT_DETAILS+productId)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        box.hideAll();
                        Log.d(TAG+"Reating",""+response);
                        try {
                            JSONObject productData=response.getJSONObject("data");
                            productName.setText(productData.getString("name"));
                            totalRating.setText("out of "+productData.getString("total_reviews")+" rating");
                            productPrice.setText("$"+productData.getString("price"));
                            productDescription.setText(productData.getString("description")
                            .replace("null", ""));
                            // The counts are shown as the raw strings from the response.
                            textUp.setText(productData.getString("likes"));
                            textDown.setText(productData.getString("dislikes"));

                            // Same null-to-0 and one-decimal rounding as the user request; for
                            // example, 2.84 becomes 2.8.
                            String ratingText=productData.getString("rating");
                            float rating=Float.parseFloat(ratingText.replace("null", "0"));
                            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                            float roundedRating = Float.valueOf(decimalFormat.format(rating));
                            ratingBar.setRating(roundedRating);
                            JSONArray jsonProductIamge=productData.getJSONArray("images");
                            JSONArray jsonProductReview=productData.getJSONArray("reviews");
                            // this is reloaded after a review is deleted, so drop the previous entries
                            imageList.clear();
                            reatingList.clear();
                            for (int i = 0; i <jsonProductIamge.length() ; i++) {
                                String Url=jsonProductIamge.getJSONObject(i).getString("image_url");
                                imageList.add(Url);
                            }
                            // The page count is set after the clear and refill, so it matches the
                            // new list even when the product now has fewer images.
                            carouselView.setPageCount(imageList.size());
                            for (int i = 0; i <jsonProductReview.length() ; i++) {
                                 productData=jsonProductReview.getJSONObject(i);
                                Model model=new Model();
                                model.setTitle(productData.getString("title"));
                                model.setDescription(productData.getString("description"));
                                model.setRating(productData.getString("rating"));
                                model.setIs_video(productData.getBoolean("is_video"));
                                model.setVideo_url(productData.getString("video_url"));
                                JSONObject jsonProductReviewer=productData.getJSONObject("reviewer");
                                model.setReviewerName(jsonProductReviewer.getString("name"));
                                // getView compares the reviewer's id against user_id; the delete
                                // and edit buttons send the review's own id.
                                model.setReviewerID(jsonProductReviewer.getInt("id"));
                                model.setReviewID(productData.getInt("id"));
                                reatingList.add(model);
                            }
                            // The adapter wraps reatingList itself, so the row click handler and
                            // the adapter see the same entries.
                            adapter = new CustomListAdapter(ProductDetails.this,reatingList);
                            reviewList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();



                        } catch (JSONException e) {
                            e.printStackTrace();
                            box.hideAll();

                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                    }
                });
    }
    /**
     * Holder for one parsed review. Strings are kept exactly as the server sent them, including
     * rating, which the adapter parses when it binds the row.
     */
    public class Model {
        private String title,description,rating,username,like,dislike;
        private String video_url;
        /**
         * Boxed Boolean that is unboxed in if tests by the row click handler and getView. Both
         * parsers set it from getBoolean, so it is non-null for every model they add.
         */
        private Boolean is_video;
        private String reviewerName;

        public int getReviewerID() {
            return reviewerID;
        }

        public void setReviewerID(int reviewerID) {
            this.reviewerID = reviewerID;
        }

        /**
         * Stays at the int default of 0 for any model whose parser does not set it.
         */
        private int reviewerID;
        private int reviewID;

        int getReviewID() {
            return reviewID;
        }

        void setReviewID(int reviewID) {
            this.reviewID = reviewID;
        }
        public String getLike() {
            return like;
        }

        public void setLike(String like) {
            this.like = like;
        }

        public String getDislike() {
            return dislike;
        }

        public void setDislike(String dislike) {
            this.dislike = dislike;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getRating() {
            return rating;
        }

        public void setRating(String rating) {
            this.rating = rating;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        String getReviewerName() {
            return reviewerName;
        }

        void setReviewerName(String reviewerName) {
            this.reviewerName = reviewerName;
        }

        Boolean getIs_video() {
            return is_video;
        }

        void setIs_video(Boolean is_video) {
            this.is_video = is_video;
        }

        String getVideo_url() {
            return video_url;
        }

        void setVideo_url(String video_url) {
            this.video_url = video_url;
        }
    }
    @Override
    public void onBackPressed() {
        // The static flag is set on HomeScreen before it is started. This screen then finishes, so
        // back goes to a new HomeScreen rather than to whatever lay beneath.
        HomeScreen.isLaunch=true;
        Intent intent = new Intent(ProductDetails.this, HomeScreen.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The menu item opens the drawer; any other item falls through to the inherited
            // handling.
            case R.id.item1:
                result.openDrawer();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Binds reatingList entries to product_review_row views. It keeps the list reference it is
     * given, so clearing or refilling reatingList changes what getCount and getItem report.
     */
    class CustomListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<Model> reviews;
        CustomListAdapter(Activity activity, List<Model> reviews) {
            this.activity = activity;
            this.reviews = reviews;
        }
        @Override
        public int getCount() {
            // The count comes straight from the shared list.
            return reviews.size();
        }

        @Override
        public Object getItem(int location) {
            return reviews.get(location);
        }
        Model getReview(int position) {
            return (Model) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }
        /**
         * Overwritten on every getView call, so listeners must not read it later; they use the
         * per-row final copy instead.
         */
        Model m;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched from the activity on the first bind and reused for every
            // later row.
            if (inflater == null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Recycled rows are reused as they are. Every text, visibility and listener is set
            // again below, so nothing from a previous position remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.product_review_row, null);
            }
            TextView name = convertView.findViewById(R.id.product_name);
            final TextView description = convertView.findViewById(R.id.product_description);
            AutofitTextView haveVideo = convertView.findViewById(R.id.haveVideo);
            TextView reviewerName = convertView.findViewById(R.id.reviewerName);
            ImageView shareReview = convertView.findViewById(R.id.shareReview);
            ImageView editReview = convertView.findViewById(R.id.editReview);
            ImageView deleteReview = convertView.findViewById(R.id.deleteReview);
            // The description shows at most three lines and scrolls within them.
            description.setMaxLines(3);
            description.setVerticalScrollBarEnabled(true);
            description.setMovementMethod(new ScrollingMovementMethod());
            // let the description scroll inside the list when its text is taller than the view
            View.OnTouchListener listener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isLarger = false;
                    TextView mTextView = (TextView) v;
                    int lineCount = mTextView.getLineCount();
                    int lineHeight = mTextView.getLineHeight();

                    // For example, 8 lines of 40 px give 320 px against a 120 px view, so the flag
                    // is set. A 3-line text of 120 px does not set it.
                    int totalHeight = lineCount * lineHeight;
                    int viewHeight = v.getHeight();
                    if(totalHeight > viewHeight){
                        isLarger = true;
                    }
                    // Only a drag over text taller than its view asks the parent ListView not to
                    // intercept, so the text scrolls instead of the list. Every other event hands
                    // control back to the list.
                    if (event.getAction()==MotionEvent.ACTION_MOVE && isLarger) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    } else {

                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // Returning false lets the event continue to the TextView's own handling,
                    // including the scrolling movement method.
                    return false;
                }
            };
            description.setOnTouchListener(listener);

            m = getReview(position);
            // Final copy for the click listeners, so each row's buttons act on that row's review
            // rather than the shared field.
            final Model review = m;
            if (!isLogin){
                editReview.setVisibility(View.GONE);
                deleteReview.setVisibility(View.GONE);
            }else {
                editReview.setVisibility(View.VISIBLE);
                deleteReview.setVisibility(View.VISIBLE);
            }

            // Edit and delete show only to a logged-in user, on rows whose reviewerID equals the
            // user_id stored in TinyDB.
            if (!isLogin || m.getReviewerID()!=tinyDB.getInt("user_id")){
                editReview.setVisibility(View.GONE);
                deleteReview.setVisibility(View.GONE);
            }else {
                editReview.setVisibility(View.VISIBLE);
                deleteReview.setVisibility(View.VISIBLE);
            }

            // The share dialog maps Facebook to the positive button and Twitter to the negative
            // one. Both send a plain-text ACTION_SEND pinned to that app's package, wrapped in a
            // chooser.
            shareReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ToastOXDialog.Build(ProductDetails.this)
                            .setTitle("Share")
                            .setContent("Please select?")
                            .setPositiveText("Facebook")
                            .setPositiveBackgroundColorResource(R.color.blue)
                            .setPositiveTextColorResource(R.color.white)
                            .onPositive(new ToastOXDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull ToastOXDialog dialog) {
                                    // The shared URL is the product's first carousel image, not
                                    // anything from the review.
                                    String url = imageList.isEmpty() ? "" : imageList.get(0);
                                    try {
                                        URLEncoder.encode(url, "UTF-8");
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.setPackage("com.facebook.katana");
                                        // The title is the product name as currently shown in the
                                        // header.
                                        sharingIntent.putExtra(Intent.EXTRA_TITLE, productName.getText());
                                        // EXTRA_TEXT takes the row's TextView text, so it includes
                                        // the Description: prefix set below, followed by a newline
                                        // and the image URL.
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, description.getText() + "\n" + url);
                                        startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .setNegativeText("Twitter")
                            .setNegativeBackgroundColorResource(R.color.tw__blue_default)
                            .setNegativeTextColorResource(R.color.white)
                            .onNegative(new ToastOXDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull ToastOXDialog dialog) {
                                    String url = imageList.isEmpty() ? "" : imageList.get(0);
                                    try {
                                        URLEncoder.encode(url, "UTF-8");
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.setPackage("com.twitter.android");
                                        sharingIntent.putExtra(Intent.EXTRA_TITLE, productName.getText());
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, description.getText() + "\n" + url);
                                        startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .show();

                }
            });


            // The row's own rating bar, separate from the product's average bar in the header.
            MaterialRatingBar ratingBar = convertView
                    .findViewById(R.id.product_ratingBar);
            name.setText("Title: "+m.getTitle() );
            reviewerName.setText("Reviewer Name: "+m.getReviewerName());
            description.setText("Description: "+m.getDescription());

            // The review rating goes through the same null-to-0 and #.# rounding; for example, a
            // rating of 4 becomes 4.0 stars.
            String ratingText=m.getRating();
            float rating=Float.parseFloat(ratingText.replace("null", "0"));
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);
            // The boxed is_video flag picks between the two video labels.
            if (m.getIs_video()){
                haveVideo.setText("Have Video :Yes");
            }else {
                haveVideo.setText("Have Video :No");
            }

            // Delete asks for confirmation. YES passes the row's review id to reviewDelete, which
            // reloads the list on success; NO closes the dialog without any request.
            deleteReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ToastOXDialog.Build(ProductDetails.this)
                            .setTitle("Are you sure ?")
                            .setContent("You want to delete this comment")
                            .setPositiveText("YES")
                            .setPositiveBackgroundColorResource(R.color.blue)
                            .setPositiveTextColorResource(R.color.white)
                            .onPositive(new ToastOXDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull ToastOXDialog dialog) {
                                    reviewDelete(review.getReviewID());
                                }
                            })
                            .setNegativeText("NO")
                            .setNegativeBackgroundColorResource(R.color.tw__blue_default)
                            .setNegativeTextColorResource(R.color.white)
                            .onNegative(new ToastOXDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull ToastOXDialog dialog) {

                                }
                            })
                            .show();
                }
            });
            // Edit opens RateProduct with isEdit, the review's id as a string under review_id, and
            // productId. This screen stays open, unlike the add-review flow.
            editReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("d", "editReview Click : review_id - "+review.getReviewID());
                    Intent intent=new Intent(ProductDetails.this,RateProduct.class);
                    intent.putExtra("isEdit",true);
                    intent.putExtra("review_id",String.valueOf(review.getReviewID()));
                    intent.putExtra("productId",productId);
                    startActivity(intent);
                }
            });



            // The same view, rebound, is returned for reuse by the ListView.
            return convertView;
        }
    }
}
