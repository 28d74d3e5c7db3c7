/*
 * Shows a scrolling, paged list of related products fetched from the server, but only when the
 * stored "isLogin" flag is set; otherwise it shows a login prompt. onCreateView wires the list,
 * requests page 1 and registers a paging listener that asks getRelatedProducts for the next page
 * while isHaveMore is true. Each successful response appends parsed Model objects to the shared
 * productList, updates the paging fields and reattaches a CustomListAdapter over that same list.
 * Tapping a row opens ProductDetails for that product and finishes the host activity.
 */
package app.drasalin.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.ProductDetails;
import app.drasalin.R;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.FacebookSdk;
import com.mukesh.tinydb.TinyDB;
import com.paging.listview.PagingListView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductYouMaylike extends Fragment {
    String TAG = "Product Scan";
    private PagingListView listView;
    /**
     * Paging metadata copied from the most recent successful response; only current_page and
     * last_page decide whether more pages exist.
     */
    int per_page_item, current_page, total_items, last_page;
    LinearLayout llmain;
    TextView erroetv;
    /**
     * Read by the paging listener to decide between fetching and telling the list that loading is
     * over; cleared once the last page arrives or the server reports failure.
     */
    boolean isHaveMore = true;
    /**
     * Next page number to request, starting at 1; it advances only after a page is parsed and
     * shown, so a failed request leaves it unchanged and the same page is asked for again.
     */
    private int pager = 1;
    TinyDB tinyDB;
    StrictMode.VmPolicy.Builder builder;
    /**
     * Accumulates products from every page loaded so far; each adapter is built over this same
     * list, and click positions index into it directly.
     */
    private List<Model> productList = new ArrayList<>();
    CustomListAdapter adapter;

    /**
     * Scales a bitmap by fixing one side from the box shape: a wide box keeps maxHeight and
     * derives the width from the image ratio, otherwise it keeps maxWidth and derives the height.
     * For a 200x100 box and a 300x200 image, the ratio is 1.5, so the result is 150x100.
     * Non-positive bounds return the image unchanged.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    public ProductYouMaylike() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_scan, container, false);
        erroetv = rootView.findViewById(R.id.errorTV);
        erroetv.setVisibility(View.GONE);
        // The preference store is opened on the application context from the Facebook SDK; it
        // supplies the "isLogin" flag and the "token" used in the request URL.
        tinyDB = new TinyDB(FacebookSdk.getApplicationContext());
        builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built with no checks enabled, replacing whatever StrictMode VM
        // policy was active before.
        StrictMode.setVmPolicy(builder.build());
        llmain = rootView.findViewById(R.id.llmain);
        listView = rootView.findViewById(R.id.match_productList);
        listView.setVisibility(View.VISIBLE);
        if (tinyDB.getBoolean("isLogin")) {
            getRelatedProducts(pager);
        } else {
            erroetv.setVisibility(View.VISIBLE);
            erroetv.setText(getString(R.string.please_login_first));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    final Model model = productList.get(position);
                    // org.json returns the text "null" for a JSON null, so a product whose
                    // approved_at holds a real value opens with isUser false, and one with a null
                    // approval opens with isUser true.
                    if (!"null".equals(model.getApproved_at())) {
                        final Intent intent = new Intent(getActivity(), ProductDetails.class);
                        intent.putExtra("productId", model.getId());
                        intent.putExtra("isUser", false);
                        startActivity(intent);
                        // Finishes the host activity after launching the details screen, so it is
                        // removed from the back stack.
                        getActivity().finish();
                    } else {
                        final Intent intent = new Intent(getActivity(), ProductDetails.class);
                        intent.putExtra("productId", model.getId());
                        intent.putExtra("isUser", true);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Called by the paging list when it wants more rows; if nothing is left, it only
                // ends the loading state, without a request.
                if (isHaveMore) {
                    getRelatedProducts(pager);
                } else {
                    listView.onFinishLoading(false, null);
                }
            }
        });
        return rootView;
    }

    private void getRelatedProducts(int page) {
        // The token is appended straight after the configured base URL, followed by the page
        // number, so the base must already end in its query parameter.
        AndroidNetworking.get(AppConfig.RELETED_PRODUCT + tinyDB.getString("token") + "&page=" + page)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            String msg = response.getString("msg");
                            boolean success = response.getBoolean("success");
                            // A successful body carries a "data" object with per_page,
                            // current_page, last_page, total and an inner "data" array of
                            // products; any missing key throws and is caught below, leaving the
                            // list and paging state as they were.
                            if (success) {
                                erroetv.setVisibility(View.GONE);
                                JSONObject myProductData = response.getJSONObject("data");
                                per_page_item = myProductData.getInt("per_page");
                                current_page = myProductData.getInt("current_page");
                                last_page = myProductData.getInt("last_page");
                                total_items = myProductData.getInt("total");
                                JSONArray json_user = myProductData.getJSONArray("data");
                                for (int i = 0; i < json_user.length(); i++) {
                                    // Reuses the outer variable to hold each product object; the
                                    // paging values have already been read from the page object.
                                    myProductData = json_user.getJSONObject(i);
                                    Model product = new Model();
                                    product.setId(myProductData.getString("id"));
                                    product.setName(myProductData.getString("name"));
                                    product.setDescription(myProductData.getString("description"));
                                    product.setPrice(myProductData.getString("price"));
                                    product.setApproved_at(myProductData.getString("approved_at"));
                                    product.setRatings(myProductData.getString("rating"));
                                    product.setTotal_reviews(myProductData.getString("total_reviews"));
                                    product.setDislike(myProductData.getString("dislikes"));
                                    product.setLike(myProductData.getString("likes"));
                                    final JSONArray jsonImages = myProductData.getJSONArray("images");
                                    // Each image overwrites the previous one, so the product keeps
                                    // the last image_url; with an empty array the image stays
                                    // null.
                                    for (int j = 0; j < jsonImages.length(); j++) {
                                        product.setImage(jsonImages.getJSONObject(j).getString("image_url"));
                                    }
                                    productList.add(product);
                                }
                                adapter = new CustomListAdapter(getActivity(), productList);
                                Log.d("size", "" + json_user.length());
                                if (json_user.length() < 0) {
                                    listView.onFinishLoading(true, null);
                                }
                                // Handles a single short page, e.g. current_page 1, last_page 1,
                                // total 7, per_page 10, by ending paging; execution still
                                // continues below, so the adapter is attached and onFinishLoading
                                // is called a second time.
                                if (current_page == last_page && total_items < per_page_item) {
                                    isHaveMore = false;
                                    listView.onFinishLoading(false, null);
                                }
                                // A page number past the last page ends paging without attaching
                                // the adapter or advancing pager.
                                if (current_page > last_page) {
                                    isHaveMore = false;
                                    listView.onFinishLoading(false, null);
                                    return;
                                }

                                // For example, current_page 2 and last_page 3 leave more to load
                                // and move pager to 3; current_page 3 and last_page 3 stop paging.
                                isHaveMore = current_page < last_page;
                                pager++;
                                // Setting a new adapter resets the list to the top, so the first
                                // visible row is saved first and restored afterwards, keeping the
                                // user's place as pages append.
                                int position = listView.getFirstVisiblePosition();
                                listView.setAdapter(adapter);
                                listView.setSelection(position);
                                listView.onFinishLoading(isHaveMore, null);
                            } else {
                                // A failure reply stops further paging; the message and error text
                                // appear only if no products were loaded, so a failure on a later
                                // page leaves the existing rows in place.
                                isHaveMore = false;
                                listView.onFinishLoading(false, null);
                                if (productList.size() <= 0) {
                                    erroetv.setVisibility(View.VISIBLE);
                                    erroetv.setText("Please update your profile");
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Passing true keeps paging enabled, so scrolling can trigger another
                        // request for the same page, because pager was not advanced.
                        listView.onFinishLoading(true, null);
                        Toast.makeText(listView.getContext(), "error", Toast.LENGTH_SHORT).show();
                        // A non-zero code comes with a server response, so its code and body are
                        // logged; otherwise only the detail is available.
                        if (anError.getErrorCode() != 0) {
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
     * Binds Model rows to the best_product_row layout; it reads the list it is given on each call,
     * so products appended to productList show up once the list redraws.
     */
    private class CustomListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<Model> products;

        private CustomListAdapter(Activity activity, List<Model> products) {
            this.activity = activity;
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int location) {
            return products.get(location);
        }

        Model getProduct(int position) {
            return (Model) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched lazily on the first bind and reused; recycled row views are
            // reused, and only new ones are inflated.
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.best_product_row, null);
            TextView name = convertView.findViewById(R.id.name);
            TextView description = convertView.findViewById(R.id.description);
            TextView ratings = convertView.findViewById(R.id.ratings);
            TextView price = convertView.findViewById(R.id.price);
            TextView totalRating = convertView.findViewById(R.id.totalRating);
            TextView textUp = convertView.findViewById(R.id.textUp);
            TextView textDown = convertView.findViewById(R.id.textDown);
            MaterialRatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
            ImageView productImg = convertView.findViewById(R.id.productImg);

            description.setTextColor(getResources().getColor(R.color.colorPrimary));
            price.setTypeface(null, Typeface.BOLD);

            ratings.setTextColor(getResources().getColor(R.color.gray));
            ratings.setTextSize(20);
            ratingBar.setMax(5);
            ratingBar.setStepSize(0.1f);
            final Model m = getProduct(position);
            // Capitalises the first letter and strips any "null" text from the rest; the name must
            // have at least one character for the substring calls.
            name.setText(m.getName().substring(0, 1).toUpperCase() + m.getName().substring(1).replace("null", ""));
            description.setText(m.getDescription().replace("null", ""));
            // A missing price becomes "0" for parsing, and a zero price shows "N/A"; a price such
            // as "12.5" shows as "$12.5". The text must otherwise parse as a number.
            if (Float.parseFloat(m.getPrice().replace("null", "0")) != 0) {
                price.setText("$" + m.getPrice().replace("null", ""));
            } else {
                price.setText("N/A");
            }
            float rating = Float.parseFloat(m.getRatings().replace("null", "0"));
            // US symbols force a '.' separator, so the formatted text can be read back by
            // Float.valueOf whatever the device locale; "#.#" keeps one decimal, e.g. 4.26 becomes
            // 4.3.
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);
            // Shows the rounded rating followed by a small superscript 5, e.g. 4.3 with a raised
            // 5, matching the bar's maximum of 5.
            ratings.setText(Html.fromHtml(roundedRating + "<sup><small><small>5</small></small></sup>"));
            // Loads the product image scaled to fit inside the view, showing the launcher icon
            // while loading and if the load fails.
            Picasso.with(getActivity())
                    .load(m.getImage())
                    .fit()
                    .centerInside()
                    .placeholder(R.mipmap.launcher_icon)
                    .error(R.mipmap.launcher_icon)
                    .into(productImg);
            totalRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            totalRating.setTextSize(14);
            // Shows the review count as text, e.g. "out of 12 rating"; a missing value shows the
            // text "null".
            totalRating.setText("out of " + m.getTotal_reviews() + " rating");
            textUp.setText(m.getLike());
            textDown.setText(m.getDislike());
            return convertView;
        }
    }

    /**
     * Plain holder for one product, filled only from the parse loop; every field stores the string
     * from getString, so JSON nulls arrive as the text "null" and the adapter replaces that text
     * when displaying.
     */
    private class Model {

        public String id;
        private String name, description, ratings, price, image;
        private String total_reviews, approved_at, like, dislike;

        /**
         * Its value decides which isUser flag the click handler sends to the details screen.
         */
        private String getApproved_at() {
            return approved_at;
        }

        private void setApproved_at(String approved_at) {
            this.approved_at = approved_at;
        }

        public String getLike() {
            return like;
        }

        public void setLike(String like) {
            this.like = like;
        }

        String getDislike() {
            return dislike;
        }

        void setDislike(String dislike) {
            this.dislike = dislike;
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

        private String getTotal_reviews() {
            return total_reviews;
        }

        private void setTotal_reviews(String total_reviews) {
            this.total_reviews = total_reviews;
        }

        /**
         * Holds the URL from the last entry of the product's images array, or null when that array
         * was empty.
         */
        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

    }
}
