/*
 * Fragment for a signed-in user to find, scan or add products. onCreateView wires the widgets and
 * loads categories into a horizontal strip; tapping a category sets the static catID, which the
 * Find button sends along with keyword, gender, price and rating filters to searchProduct. Search
 * results fill listView through CustomListAdapter. The camera path runs takePhoto, then
 * onActivityResult, then the review form, then addProduct, whose matching products reuse listView
 * through MatchingListAdapter. imageFilePath is shared between these steps, and the screen
 * switches between the filter form (llmain), the capture form (llCamera/svCamera) and the result
 * list by changing view visibility.
 */
package app.drasalin.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.LoginActivity;
import app.drasalin.ProductDetails;
import app.drasalin.R;
import app.drasalin.utils.UploadImageUtility;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.facebook.FacebookSdk;
import com.google.android.gms.vision.barcode.Barcode;
import com.mukesh.tinydb.TinyDB;
import com.onurciner.toastox.ToastOX;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import mehdi.sakout.dynamicbox.DynamicBox;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one screen state at a time by toggling visibility: filter form, capture form or result
 * list. Network callbacks decide which one is shown next.
 */
public class SearchProduct extends Fragment {
    /**
     * Separator row (view10) shown and hidden together with the video URL field by the isVideo
     * checkbox.
     */
    View view;
    /**
     * box wraps the capture form and shows the upload spinner and the "no matching products"
     * message; mainBox wraps the filter form.
     */
    DynamicBox box, mainBox;
    TinyDB tinyDB;
    /**
     * Log tag used by the upload logging in addProduct.
     */
    String TAG = "SIF";
    boolean ismen = false;
    boolean iswomen = false;
    /**
     * Search results backing CustomListAdapter; cleared before each refill and when the Filters
     * button returns to the form. The item-click handler indexes into it by row position.
     */
    private List<Model> productList = new ArrayList<>();
    /**
     * Matching products from the last successful upload; backs MatchingListAdapter and is cleared
     * before each refill.
     */
    private List<MatchingModel> matchingList = new ArrayList<>();
    /**
     * Categories from getProfileCategories; entries are appended, and the same list instance is
     * handed to ProfileListAdapter.
     */
    private List<CategoryModel> categoryList = new ArrayList<>();
    /**
     * Gender code sent to both search and add: "" until a gender button is tapped, then "1" for
     * men or "2" for women.
     */
    String selected_gender = "";
    private ListView listView;
    CustomListAdapter adapter;
    MatchingListAdapter matchingAdapter;
    ImageView captureImage;
    Button mWomen, mMen, mFindProduct, viewFilters;
    /**
     * Builder for the process-wide StrictMode VM policy installed in onCreateView.
     */
    StrictMode.VmPolicy.Builder builder;
    Uri file;
    File newfile;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    AutoCompleteTextView searchBox;
    LinearLayout llCamera, llmain;
    ScrollView svCamera;
    /**
     * Result of UploadImageUtility.genarateUri; takePhoto only checks it for null before going on.
     */
    Uri fileUri;
    /**
     * Absolute path of the temp JPEG the camera writes to. It is set by createImageFile, saved
     * across recreation, read by onActivityResult to preview the photo and sent by submit as the
     * upload file.
     */
    String imageFilePath;
    EditText minPrice, maxPrice, videoUrl;
    Spinner minRating, maxRating;
    /**
     * Id of the tapped category, with 0 meaning none. It is static so the static
     * ProfileListAdapter can write it, and it is sent as category_id by the Find button.
     */
    static int catID;
    /**
     * When checked, a video URL is required and is_video is sent as "1".
     */
    CheckBox isVideo;

    /**
     * Restores the photo path, because the host may be recreated while the camera app is in front;
     * without it onActivityResult would read a null path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageFilePath = savedInstanceState.getString("imageFilePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate: the path must outlive recreation for the photo result to be found.
        outState.putString("imageFilePath", imageFilePath);
    }

    /**
     * Inflates the layout, binds every widget, installs all listeners and starts the category
     * request; every visibility switch on this screen starts from the states set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_product, container, false);
        catID = 0; // a new screen marks no category, so none is selected
        // Horizontal category strip, filled later by getProfileCategories.
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        final LinearLayout barcodeScan = rootView.findViewById(R.id.barcodeScan);
        // Installs a VM policy built with no checks, replacing the process policy, so StrictMode
        // VM detections such as file URI exposure are not enforced.
        builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        final LinearLayout camera = rootView.findViewById(R.id.camera);

        captureImage = rootView.findViewById(R.id.captureImage);
        llmain = rootView.findViewById(R.id.llmain);
        svCamera = rootView.findViewById(R.id.svCamera);
        llCamera = rootView.findViewById(R.id.llCamera);
        // The capture form stays hidden until a photo comes back in onActivityResult.
        svCamera.setVisibility(View.GONE);
        llCamera.setVisibility(View.GONE);
        viewFilters = rootView.findViewById(R.id.viewFilters);
        videoUrl = rootView.findViewById(R.id.videoUrl);
        isVideo = rootView.findViewById(R.id.isVideo);
        searchBox = rootView.findViewById(R.id.searchBox);
        minPrice = rootView.findViewById(R.id.minPrice);
        maxPrice = rootView.findViewById(R.id.maxPrice);
        minRating = rootView.findViewById(R.id.minRating);
        maxRating = rootView.findViewById(R.id.maxRating);
        mMen = rootView.findViewById(R.id.men);
        mWomen = rootView.findViewById(R.id.women);
        mFindProduct = rootView.findViewById(R.id.findProducts);
        tinyDB = new TinyDB(getActivity());
        // Hidden until isVideo is checked.
        videoUrl.setVisibility(View.GONE);
        view = rootView.findViewById(R.id.view10);
        // Read inside the submit listener, so it must stay effectively final.
        MaterialRatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
        final EditText productName = rootView.findViewById(R.id.productName);
        final EditText reviewTitle = rootView.findViewById(R.id.reviewTitle);
        final EditText yourComment = rootView.findViewById(R.id.yourComment);
        Button submit = rootView.findViewById(R.id.Submit);

        // box overlays only the capture form, so the upload spinner covers the review fields but
        // not the rest of the screen.
        box = new DynamicBox(getActivity(), llCamera);
        mainBox = new DynamicBox(getActivity(), llmain);

        // Checks the fields in a fixed order (name, title, comment, rating, then video URL if
        // needed); only the first one that fails gets an error, and addProduct runs only when
        // every check passes.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String prductname = productName.getText().toString().trim();
                String reviewtitle = reviewTitle.getText().toString().trim();
                String yourcomment = yourComment.getText().toString().trim();
                // The float rating becomes text such as "3.5"; that string is what gets uploaded.
                String rating = "" + ratingBar.getRating();
                // Truncates only for the check below: 3.5 gives 3 and passes, while 0.5 gives 0
                // and shows the "at least 1" message.
                int rate = (int) Double.parseDouble(rating);
                // Encoded as "1" or "0" for the multipart is_video field.
                String is_video;
                if (isVideo.isChecked()) {
                    is_video = "1";
                } else {
                    is_video = "0";
                }
                String videoURL = videoUrl.getText().toString();
                if (prductname.length() > 0) {
                    if (reviewtitle.length() > 0) {
                        if (yourcomment.length() > 0) {
                            if (rate > 0) {
                                if (isVideo.isChecked()) {
                                    if (videoURL.contains("https://youtube.com/")) {
                                        // Uses imageFilePath from the capture; the form is only
                                        // shown after a successful photo result, so a path is set
                                        // by then.
                                        addProduct(prductname, imageFilePath, selected_gender, reviewtitle, yourcomment, rating, is_video, videoURL);
                                    } else {
                                        videoUrl.setError("Please enter valid youtube url");
                                    }
                                } else {
                                    addProduct(prductname, imageFilePath, selected_gender, reviewtitle, yourcomment, rating, is_video, videoURL);
                                }
                            } else {
                                ToastOX.info(getActivity(), "Rating must be at least 1 ");
                            }
                        } else {
                            yourComment.setError("Comment cannot be empty");
                        }
                    } else {
                        reviewTitle.setError("Review title cannot be empty");
                    }
                } else {
                    productName.setError("Name cannot be empty");
                }

            }
        });

        // Shows the URL field only for video reviews and changes the comment field's IME action:
        // Next moves to the URL field, and Done closes the keyboard when no URL follows.
        isVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    videoUrl.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    yourComment.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    yourComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    videoUrl.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    yourComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    yourComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        barcodeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login state read from the "isLogin" flag in TinyDB; scanning and the camera both
                // need it and otherwise open LoginActivity.
                if (tinyDB.getBoolean("isLogin")) {
                    startScan();
                } else {
                    Toast.makeText(getActivity(), "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tinyDB.getBoolean("isLogin")) {
                    takePhoto();
                } else {
                    Toast.makeText(getActivity(), "Please Login first to use this feature", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        listView = rootView.findViewById(R.id.search_productList);
        // One ListView shows either search results or matching products, so the handler must work
        // out which list the tapped row belongs to.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Compares the adapter by identity; without this check a row from the matching
                // list would be looked up in productList at the same position.
                if (adapterView.getAdapter() == matchingAdapter) {
                    // the matching products shown after a product is added
                    Intent intent = new Intent(getActivity(), ProductDetails.class);
                    // Only productId is passed for matching products; no isUser extra.
                    intent.putExtra("productId", matchingList.get(i).getId());
                    startActivity(intent);
                    // Finishes the host activity, so pressing back from the details screen does
                    // not return here.
                    getActivity().finish();
                    return;
                }
                final Model model = productList.get(i);
                // approved_at is stored as the string the JSON gave; org.json turns a JSON null
                // into the text "null". Unapproved products therefore open with isUser true, and
                // approved ones with false.
                if (!"null".equals(model.getApproved_at())) {
                    Intent intent = new Intent(getActivity(), ProductDetails.class);
                    intent.putExtra("productId", model.getId());
                    intent.putExtra("isUser", false);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), ProductDetails.class);
                    intent.putExtra("productId", model.getId());
                    intent.putExtra("isUser", true);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        // Sets the men code and marks the choice by colour: the selected button gets
        // colorPrimaryDark and the other gets colorPrimary.
        mMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iswomen = false;
                selected_gender = "1";
                mMen.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                mWomen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        // Same as the men button, with gender code "2".
        mWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ismen = false;
                selected_gender = "2";
                mWomen.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                mMen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        // Returns from the result list to the filter form and hides both capture views.
        viewFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productList.clear();
                viewFilters.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                llmain.setVisibility(View.VISIBLE);
                svCamera.setVisibility(View.GONE);
                llCamera.setVisibility(View.GONE);
            }
        });

        // Sends the current filters; catID is "0" when no category was tapped.
        mFindProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strips a "$ " prefix, so "$ 25" is sent as "25"; the rating bounds are the
                // spinner items' text.
                searchProduct(searchBox.getText().toString(), String.valueOf(catID), selected_gender, minPrice.getText().toString().replace("$ ", ""), maxPrice.getText().toString().replace("$ ", ""), minRating.getSelectedItem().toString(), maxRating.getSelectedItem().toString());
            }
        });

        // Started once per view creation; the response fills the category strip asynchronously.
        getProfileCategories();

        return rootView;
    }

    /**
     * Fetches categories and shows them in the horizontal strip through a new ProfileListAdapter.
     * Entries are added only when success is true.
     */
    private void getProfileCategories() {
        AndroidNetworking.get(AppConfig.PROFILE_CATEGORY)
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
                            // Reading a missing "success" key throws JSONException, so nothing is
                            // bound.
                            boolean success = response.getBoolean("success");
                            if (success) {
                                Log.d("My Profile", "" + response);
                                JSONArray json_user = response.getJSONArray("data");
                                for (int i = 0; i < json_user.length(); i++) {
                                    JSONObject jsonObject = json_user.getJSONObject(i);
                                    CategoryModel category = new CategoryModel();
                                    category.setId(jsonObject.getInt("id"));
                                    category.setName(jsonObject.getString("name"));
                                    category.setImage(jsonObject.getString("image_url"));
                                    categoryList.add(category);
                                }
                            }
                            // Runs whether or not success was true, so the strip is rebound with
                            // whatever categoryList holds at that point.
                            mRecyclerView.setLayoutManager(mLayoutManager);
                            mAdapter = new ProfileListAdapter(getActivity(), categoryList);
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures are ignored, and the strip keeps whatever it showed before.
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Creates an empty JPEG in the app-specific Pictures folder. Its name is "IMG_", a
     * yyyyMMdd_HHmmss timestamp, and a unique suffix added by createTempFile. It also records the
     * path.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Must be stored before the camera starts, because a capture made with EXTRA_OUTPUT
        // returns no path in its result intent.
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Launches the camera to write a full-size photo into a fresh temp file. It does nothing if no
     * URI could be generated, no camera app resolves the intent, or the file cannot be created.
     */
    public void takePhoto() {
        fileUri = UploadImageUtility.genarateUri(getActivity());
        if (fileUri != null) {
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app handles image capture; launching
            // without this check would throw.
            if (pictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {

                }
                if (photoFile != null) {
                    // The authority package + ".provider" must match a FileProvider declared in
                    // the manifest; the content URI lets the camera app write into the private
                    // file.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".provider",
                            photoFile);
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Request code 100 is the one onActivityResult checks for.
                    startActivityForResult(pictureIntent, 100);
                }
            }
        }
    }

    /**
     * Opens the back camera with autofocus and a beep; each decoded barcode is looked up through
     * getBarcodeProduct.
     */
    private void startScan() {
        MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(getActivity())
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        // The raw barcode text is appended directly to the BARCODE_SCAN URL.
                        getBarcodeProduct(barcode.rawValue);
                        Toast.makeText(getActivity(), barcode.rawValue, Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        materialBarcodeScanner.startScan();
    }

    /**
     * Uploads the new product as multipart form data with the photo, then shows matching products
     * or a message. The method is synchronized on the fragment, but the lock covers only building
     * and queueing the request, not its asynchronous callbacks.
     */
    synchronized private void addProduct(String name, String image, String gender, String title, String description, String rating, String is_video, String video_url) {
        // The spinner covers the capture form until a callback calls hideAll.
        box.showLoadingLayout();
        // The user's token from TinyDB goes in the query string, not in a header.
        AndroidNetworking.upload(AppConfig.ADD_PRODUCT + "?api_token=" + tinyDB.getString("token"))
                .addHeaders("Accept", "application/json")
                .addMultipartParameter("name", name)
                .addMultipartParameter("gender", gender)
                .addMultipartParameter("title", title)
                .addMultipartParameter("description", description)
                .addMultipartParameter("rating", rating)
                .addMultipartFile("image", new File(image))
                .addMultipartParameter("is_video", is_video)
                .addMultipartParameter("video_url", video_url)
                .setTag(this)
                .setPriority(Priority.MEDIUM)
                .build()
                .setAnalyticsListener(new AnalyticsListener() {
                    // Logs timing and byte counts for the finished request.
                    @Override
                    public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {
                        Log.d(TAG, " timeTakenInMillis : " + timeTakenInMillis);
                        Log.d(TAG, " bytesSent : " + bytesSent);
                        Log.d(TAG, " bytesReceived : " + bytesReceived);
                        Log.d(TAG, " isFromCache : " + isFromCache);
                    }
                })
                .setUploadProgressListener(new UploadProgressListener() {
                    // Logs progress and whether the callback runs on the main thread.
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        Log.d(TAG, "bytesUploaded : " + bytesUploaded + " totalBytes : " + totalBytes);
                        Log.d(TAG, "setUploadProgressListener isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));
                    }
                })
                .getAsOkHttpResponseAndJSONObject(new OkHttpResponseAndJSONObjectRequestListener() {
                    // Handles the JSON body and the raw OkHttp response together. JSON errors show
                    // a toast, and the HTTP status is only logged.
                    @Override
                    public void onResponse(Response okHttpResponse, JSONObject response) {
                        Log.d(TAG, " Response: " + response);
                        // Called before parsing, so the spinner goes away on every outcome,
                        // including JSON errors.
                        box.hideAll();
                        try {
                            // The Filters button stays hidden while the matching list or capture
                            // form is shown.
                            viewFilters.setVisibility(View.GONE);
                            boolean success = response.getBoolean("success");
                            if (success) {
                                String errorMsg = response.getString("msg");
                                Toast.makeText(FacebookSdk.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                                // Expects data.matching to hold a "total" count and a "data"
                                // array; a missing key jumps to the JSONException handler.
                                JSONObject matchingData = response.getJSONObject("data").getJSONObject("matching");
                                // With total > 0 the list replaces both forms; with 0 the box
                                // shows a "no matching products" message.
                                if (matchingData.getInt("total") > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    llmain.setVisibility(View.GONE);
                                    llCamera.setVisibility(View.GONE);
                                    JSONArray json_user = matchingData.getJSONArray("data");
                                    matchingList.clear();
                                    for (int i = 0; i < json_user.length(); i++) {
                                        // Reuses matchingData for each array element, since the
                                        // outer object is not read again.
                                        matchingData = json_user.getJSONObject(i);
                                        MatchingModel product = new MatchingModel();
                                        product.setId(matchingData.getString("id"));
                                        product.setName(matchingData.getString("name"));
                                        product.setDescription(matchingData.getString("description"));
                                        product.setPrice(matchingData.getString("price"));
                                        product.setRatings(matchingData.getString("rating"));
                                        product.setTotal_reviews(matchingData.getString("total_reviews"));
                                        JSONArray jsonImages = matchingData.getJSONArray("images");
                                        // Each pass overwrites the image, so the last entry wins:
                                        // with three images, the third URL is shown.
                                        for (int j = 0; j < jsonImages.length(); j++) {
                                            product.setImage(jsonImages.getJSONObject(j).getString("image_url"));
                                        }
                                        matchingList.add(product);
                                    }

                                    // A new adapter is built on each upload; the item-click
                                    // handler tells it apart from the search adapter by reference.
                                    matchingAdapter = new MatchingListAdapter(getActivity(), matchingList);
                                    listView.setAdapter(matchingAdapter);
                                    matchingAdapter.notifyDataSetChanged();
                                } else {
                                    box.showExceptionLayout();
                                    box.setOtherExceptionMessage("No matching products available");
                                    box.setOtherExceptionTitle("");

                                    // Tapping the message returns to the filter form and asks the
                                    // user to pick another product.
                                    box.setClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            box.hideAll();
                                            Toast.makeText(getActivity(), "Please select different product", Toast.LENGTH_SHORT).show();
                                            viewFilters.setVisibility(View.GONE);
                                            listView.setVisibility(View.GONE);
                                            llmain.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } else {
                                // When success is false the server's msg is shown as a toast and
                                // the capture form stays on screen.
                                String errorMsg = response.getString("msg");
                                Toast.makeText(FacebookSdk.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(FacebookSdk.getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Headers are logged for both 2xx and other status codes.
                        if (okHttpResponse.isSuccessful()) {
                            Log.d(TAG, "onResponse success headers : " + okHttpResponse.headers().toString());
                        } else {
                            Log.d(TAG, "onResponse not success headers : " + okHttpResponse.headers().toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                        // A non-zero code means the server answered; a code of 0 means a
                        // connection, parse or cancel error with only a detail string.
                        if (anError.getErrorCode() != 0) {
                            // received error from server
                            // anError.getErrorCode() - the error code from server
                            // anError.getErrorBody() - the error body from server
                            // anError.getErrorDetail() - just an error detail
                            Log.d(TAG, "onError errorCode : " + anError.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + anError.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + anError.getErrorDetail());
                        } else {
                            // anError.getErrorDetail() : connectionError, parseError, requestCancelledError
                            Log.d(TAG, "onError errorDetail : " + anError.getErrorDetail());
                        }
                    }
                });
    }

    /**
     * Posts the filters as form fields and, on a reply, shows the product list with the Filters
     * button. category_id "0" and gender "" are what is sent when no choice was made.
     */
    private void searchProduct(String keyword, final String category_id, String selected_gender, String price_min, String price_max, String rating_min, String rating_max) {

        AndroidNetworking.post(AppConfig.SEARCH_PRODUCT)
                .addBodyParameter("keyword", keyword)
                .addBodyParameter("category_id", category_id)
                .addBodyParameter("price_min", price_min)
                .addBodyParameter("price_max", price_max)
                .addBodyParameter("gender", selected_gender)
                .addBodyParameter("rating_min", rating_min)
                .addBodyParameter("rating_max", rating_max)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Search Product", response.toString());
                        if (getActivity() == null) return; // the user has left this screen
                        try {
                            // The value is discarded, but a missing "msg" key throws and skips the
                            // list update.
                            response.getString("msg");
                            JSONObject myProductData = response.getJSONObject("data");
                            // total comes as text; "0" shows "No Products Found" and does not
                            // rebuild productList from this reply.
                            if (Integer.parseInt(myProductData.getString("total")) == 0) {
                                Toast.makeText(getActivity(), "No Products Found", Toast.LENGTH_SHORT).show();
                            } else {
                                JSONArray json_user = myProductData.getJSONArray("data");
                                productList.clear();
                                for (int i = 0; i < json_user.length(); i++) {
                                    // Each element replaces myProductData, as in addProduct's
                                    // matching loop.
                                    myProductData = json_user.getJSONObject(i);
                                    Model product = new Model();
                                    product.setId(myProductData.getString("id"));
                                    product.setName(myProductData.getString("name"));
                                    product.setDescription(myProductData.getString("description"));
                                    product.setPrice(myProductData.getString("price"));
                                    // A JSON null comes back as the text "null", which the click
                                    // handler uses to treat the product as unapproved.
                                    product.setApproved_at(myProductData.getString("approved_at"));
                                    product.setRatings(myProductData.getString("rating"));
                                    product.setTotal_reviews(myProductData.getString("total_reviews"));
                                    JSONArray jsonArray = myProductData.getJSONArray("images");
                                    // Only the last image URL is kept for each product.
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        product.setImage(jsonArray.getJSONObject(j).getString("image_url"));
                                    }
                                    productList.add(product);
                                }
                            }
                            // The list switch runs on both the zero and non-zero branches, so the
                            // result view always appears after a parsed reply.
                            adapter = new CustomListAdapter(getActivity(), productList);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            viewFilters.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                            llmain.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Every network or parse error shows the same "error" toast.
                        Toast.makeText(FacebookSdk.getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Looks up a scanned code. A hit opens ProductDetails and finishes the host; a miss or any
     * error returns to the filter form.
     */
    private void getBarcodeProduct(String product_code) {
        AndroidNetworking.get(AppConfig.BARCODE_SCAN + product_code)
                .addHeaders("Accept", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("BARCODE", "" + response);
                        if (getActivity() == null) return; // the user has left this screen
                        try {
                            // A missing "success" key goes to the catch block, which also restores
                            // the filter form.
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                String msg = response.getString("msg");
                                // Check if current Activity is available
                                if (getActivity() != null) {
                                    // Only the product id is passed.
                                    Intent intent = new Intent(getActivity(), ProductDetails.class);
                                    intent.putExtra("productId", jsonObject.getString("id"));
                                    startActivity(intent);
                                    // The toast and view changes after finish still run, because
                                    // finish only schedules the activity to close.
                                    getActivity().finish();
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    llCamera.setVisibility(View.GONE);
                                    llmain.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // On a miss the user is told to add the product with the camera
                                // instead.
                                String msg = "Sorry! No product found - Please use camera to add the product.";
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                llCamera.setVisibility(View.GONE);
                                llmain.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            llCamera.setVisibility(View.GONE);
                            llmain.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network errors silently bring back the filter form.
                        llCamera.setVisibility(View.GONE);
                        llmain.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Shows the captured photo and the review form. A cancelled capture, or any other request
     * code, changes nothing, and the empty temp file stays on disk.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            viewFilters.setVisibility(View.GONE);
            // The preview reads the file directly from imageFilePath, which onCreate restores if
            // the host was recreated.
            captureImage.setImageURI(Uri.fromFile(new File(imageFilePath)));
            svCamera.setVisibility(View.VISIBLE);
            llCamera.setVisibility(View.VISIBLE);
            llmain.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds search results to best_product_row rows. Text "null" from the JSON is shown as empty,
     * $0 or a 0 rating.
     */
    private class CustomListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<Model> products;

        CustomListAdapter(Activity activity, List<Model> products) {
            this.activity = activity;
            this.products = products;
        }

        @Override
        public int getCount() {
            // Reads the shared productList, which searchProduct refills in place.
            return products.size();
        }

        @Override
        public Object getItem(int location) {
            return products.get(location);
        }

        /**
         * Typed shortcut for getItem; the cast holds because products only holds Model.
         */
        Model getProduct(int position) {
            return (Model) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the rows have no stable ids.
            return position;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is created once. Recycled rows are reused, but their child views are
            // looked up again on every call.
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.best_product_row, null);

            TextView name = convertView.findViewById(R.id.name);
            TextView description = convertView.findViewById(R.id.description);
            TextView ratings = convertView.findViewById(R.id.ratings);
            TextView price = convertView.findViewById(R.id.price);
            TextView totalRating = convertView.findViewById(R.id.totalRating);
            MaterialRatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
            ImageView productImg = convertView.findViewById(R.id.productImg);

            // The style is set again on every bind because rows may be recycled.
            description.setTextColor(getResources().getColor(R.color.colorPrimary));
            price.setTypeface(null, Typeface.BOLD);
            ratings.setTextColor(getResources().getColor(R.color.gray));
            ratings.setTextSize(20);
            ratingBar.setMax(5);
            ratingBar.setStepSize(0.1f);


            Model m = getProduct(position);

            // Removes every "null" substring and trims, so a JSON null name becomes "".
            name.setText(m.getName().replace("null", "").trim());
            if (description != null) {
                description.setText(m.getDescription().replace("null", ""));
            } else {
                description.setText("");
            }

            // A JSON null price shows as "$0"; otherwise a dollar sign is added, so "12.50"
            // becomes "$12.50".
            if (m.getPrice().equals("null")) {
                price.setText("$0");
            } else {
                price.setText("$" + m.getPrice());
            }

            // "null" becomes "0" before parsing, so a missing rating shows as 0.
            float rating = Float.parseFloat(m.getRatings().replace("null", "0").trim());
            // US symbols force a '.' separator, so Float.valueOf can parse the text. Example: 3.46
            // formats to "3.5", which becomes 3.5f. A comma locale would produce "3,5" and fail.
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);
            // Shows the rounded rating followed by a small raised 5 marking the scale, for example
            // 3.5 then a superscript 5.
            ratings.setText(Html.fromHtml(roundedRating + "<sup><small><small>" + 5 + "</small></small></sup>"));

            // The launcher icon fills in while the image loads or when loading fails.
            Picasso.with(getActivity())
                    .load(m.getImage())
                    .fit()
                    .centerInside()
                    .placeholder(R.mipmap.launcher_icon)
                    .error(R.mipmap.launcher_icon)
                    .into(productImg);
            totalRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            totalRating.setTextSize(14);
            // Reads like "out of 12 rating" for a total_reviews of "12".
            totalRating.setText("out of " + m.getTotal_reviews() + " rating");
            return convertView;
        }
    }

    /**
     * One search result, with every field kept as the raw JSON text, including the literal "null".
     */
    private class Model {
        private String name, description, ratings, total_reviews, price, image, total;
        /**
         * Raw approval time; "null" marks an unapproved product for the click handler.
         */
        String approved_at;
        public String id;

        String getApproved_at() {
            return approved_at;
        }

        void setApproved_at(String approved_at) {
            this.approved_at = approved_at;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getRatings() {
            return ratings;
        }

        public void setRatings(String ratings) {
            this.ratings = ratings;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        String getTotal_reviews() {
            return total_reviews;
        }

        void setTotal_reviews(String total_reviews) {
            this.total_reviews = total_reviews;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * A category as parsed by getProfileCategories; its int id becomes catID when the category is
     * tapped.
     */
    private class CategoryModel {

        private String name;
        private String image;
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * A product from the upload's matching list, with the same fields as Model but no approval
     * time.
     */
    private class MatchingModel {

        public String id;
        private String name, description, ratings, total_reviews, price, image;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getRatings() {
            return ratings;
        }

        public void setRatings(String ratings) {
            this.ratings = ratings;
        }

        private String getPrice() {
            return price;
        }

        private void setPrice(String price) {
            this.price = price;
        }

        private String getTotal_reviews() {
            return total_reviews;
        }

        private void setTotal_reviews(String total_reviews) {
            this.total_reviews = total_reviews;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * Binds matching products to the same row layout as CustomListAdapter. It uses the logo as
     * placeholder and does not trim names.
     */
    private class MatchingListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<MatchingModel> matchingItems;

        private MatchingListAdapter(Activity activity, List<MatchingModel> matchingItems) {
            this.activity = activity;
            this.matchingItems = matchingItems;
        }

        @Override
        public int getCount() {
            return matchingItems.size();
        }

        @Override
        public Object getItem(int location) {
            return matchingItems.get(location);
        }

        MatchingModel getProduct(int position) {
            return (MatchingModel) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.best_product_row, null);

            TextView name = convertView.findViewById(R.id.name);
            TextView description = convertView.findViewById(R.id.description);
            TextView ratings = convertView.findViewById(R.id.ratings);
            TextView price = convertView.findViewById(R.id.price);
            TextView totalRating = convertView.findViewById(R.id.totalRating);
            MaterialRatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
            ImageView productImg = convertView.findViewById(R.id.productImg);

            description.setTextColor(getResources().getColor(R.color.colorPrimary));
            price.setTypeface(null, Typeface.BOLD);
            ratings.setTextColor(getResources().getColor(R.color.gray));
            ratings.setTextSize(20);
            ratingBar.setMax(5);
            ratingBar.setStepSize(0.1f);


            MatchingModel m = getProduct(position);

            // Unlike CustomListAdapter, the name is not trimmed, so spaces left around a removed
            // "null" stay.
            name.setText(m.getName().replace("null", ""));
            if (description != null) {
                description.setText(m.getDescription().replace("null", ""));
            } else {
                description.setText("");
            }

            if (m.getPrice().equals("null")) {
                price.setText("$0");
            } else {
                price.setText("$" + m.getPrice());
            }

            // Same rounding as CustomListAdapter: "4.25" formats to "4.2" or "4.3" by
            // DecimalFormat's half-even rule, and "null" gives 0.
            float rating = Float.parseFloat(m.getRatings().replace("null", "0").trim());
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);
            ratings.setText(Html.fromHtml(roundedRating + "<sup><small><small>" + 5 + "</small></small></sup>"));

            // Loads through the adapter's own activity, with the logo as placeholder and error
            // image.
            Picasso.with(activity)
                    .load(m.getImage())
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .into(productImg);
            totalRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            totalRating.setTextSize(14);
            totalRating.setText("out of " + m.getTotal_reviews() + " rating");
            return convertView;
        }
    }

    /**
     * Shows the horizontal category strip. It remembers one selected row, and a tap writes that
     * category's id to the outer static catID.
     */
    public static class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ViewHolder> {
        private Activity activity;
        private LayoutInflater inflater;
        private List<CategoryModel> categories;
        Context context;
        /**
         * Index of the highlighted row; -1 means no row is highlighted, which matches catID being
         * 0.
         */
        int selectedPosition = -1;

        ProfileListAdapter(Activity activity, List<CategoryModel> categories) {
            this.activity = activity;
            this.categories = categories;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ProfileListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.profile_cat, viewGroup, false);

            // The row view is inflated against the parent but not attached; RecyclerView attaches
            // it itself.
            return new ProfileListAdapter.ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ProfileListAdapter.ViewHolder viewHolder, final int i) {

            // The category is captured for the click listener created below.
            CategoryModel m = categories.get(i);

            viewHolder.catName.setText(m.getName());
            // Images load through the application context from FacebookSdk; the logo is shown on
            // error.
            Picasso.with(FacebookSdk.getApplicationContext()).load(m.getImage()).error(R.drawable.logo).into(viewHolder.catImg);

            // The selected row gets one background colour and every other row another; recycled
            // rows are repainted on each bind.
            if (selectedPosition == i) {
                viewHolder.itemView.setBackgroundColor(Color.parseColor("#c73528"));
            } else {
                viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            // The listener is replaced on every bind, so a recycled holder always acts on the
            // category it currently shows.
            viewHolder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                    // Uses the category and index captured at bind time, not the position
                    // argument.
                    catID = m.getId();
                    ToastOX.info(FacebookSdk.getApplicationContext(), m.getName());
                    selectedPosition = i;
                    // Rebinds every row so the old highlight clears and the new one shows.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        // Provide a reference to the views for each data item
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ImageView catImg;
            AutofitTextView catName;
            ItemClickListener clickListener;

            ViewHolder(View itemView) {
                super(itemView);
                catImg = itemView.findViewById(R.id.catImg);
                catName = itemView.findViewById(R.id.catName);
                // Both gestures go through this holder, so a listener must be set by
                // onBindViewHolder before the row can be tapped.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            void setClickListener(ItemClickListener itemClickListener) {
                clickListener = itemClickListener;
            }

            @Override
            public void onClick(View view) {
                // The position passed here is not used by the listener installed in
                // onBindViewHolder.
                clickListener.onClick(view, getPosition(), false);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onClick(view, getPosition(), true);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        }

        /**
         * A single callback for both gestures; isLongClick tells them apart.
         */
        interface ItemClickListener {
            void onClick(View view, int position, boolean isLongClick);
        }
    }
}
