/*
 * Shows the signed-in user's product reviews as a paged list loaded from the server, and lets each
 * row delete its review or open it for rating again. onCreateView wires the views. When the TinyDB
 * flag isLogin is set it asks for page 1; otherwise it shows a prompt that opens the home drawer.
 * getMyReviews appends each page's parsed Model objects to the shared productList, rebuilds
 * CustomListAdapter over that list and advances pager. The list's load-more callback calls it
 * again while isHaveMore stays true. deleteReview resets pager and empties productList before
 * reloading from page 1, so the list is rebuilt rather than patched.
 */
package app.drasalin.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.HomeScreen;
import app.drasalin.R;
import app.drasalin.RateProduct;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.mikepenz.materialdrawer.Drawer;
import com.mukesh.tinydb.TinyDB;
import com.onurciner.toastox.ToastOX;
import com.paging.listview.PagingListView;
import com.phillipcalvin.iconbutton.IconButton;
import com.squareup.picasso.Picasso;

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

public class MyReviews extends Fragment {
    private static final String TAG = MyReviews.class.getSimpleName();
    TinyDB tinyDB;
    CustomListAdapter adapter;
    /**
     * Paging figures copied from the data object of the last successful reply; getMyReviews uses
     * them to decide isHaveMore.
     */
    int last_page;
    int current_page;
    int per_page_item;
    int total_items;
    TextView erroetv, textView;
    /**
     * Wraps listView so loading, exception and custom layouts can be shown in its place; each
     * request shows loading and hides it when any reply arrives.
     */
    DynamicBox box;
    private PagingListView listView;
    private Drawer result = null;
    /**
     * Read by the load-more callback: while true it requests page pager, otherwise it only ends
     * the loading state.
     */
    boolean isHaveMore = true;
    /**
     * Rows shared by the adapter, the item click handler and both requests; each page is appended,
     * and the list is cleared only after a successful delete.
     */
    private List<Model> productList = new ArrayList<Model>();
    /**
     * Next page number to request, starting at 1; it advances only after a page is accepted, and
     * deleteReview sets it back to 1.
     */
    private int pager = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_reviews, container, false);
        listView = rootView.findViewById(R.id.my_productList);
        erroetv = rootView.findViewById(R.id.errorTV);
        erroetv.setTextSize(17);
        erroetv.setVisibility(View.GONE);
        box = new DynamicBox(getActivity(), listView);
        tinyDB = new TinyDB(getActivity());
        // Inflated separately because it is handed to the box as a custom layout and is not added
        // to this fragment's view.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.custom_view, container, false);
        textView = customView.findViewById(R.id.erroetv);
        // The review request sends the stored token, so it is made only when the isLogin flag is
        // true; otherwise the prompt is shown and nothing is fetched.
        if (tinyDB.getBoolean("isLogin")) {
            getMyReviews(pager);

        } else {
            textView.setText("Please Login first to use this feature");

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the drawer held in the static HomeScreen.result field.
                    HomeScreen.result.openDrawer();
                }
            });
            // The tag greenmonster registers the view, and the same tag must be passed to
            // showCustomView to display it.
            box.addCustomView(customView, "greenmonster");
            box.showCustomView("greenmonster");

        }

        // The clicked position indexes productList directly, the same list the adapter shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Model model = productList.get(position);
                String approvedAt = model.getApproved_at();
                Log.d("d", "MyReviews listView Click : review_id - " + model.getReview_id());
                // A JSON null read through getString arrives as the text null. Any other
                // approved_at value opens the rating screen with isUser false, and null opens it
                // with isUser true. Both branches finish the host activity after starting
                // RateProduct.
                if (!"null".equals(approvedAt)) {
                    Intent intent = new Intent(getActivity(), RateProduct.class);
                    intent.putExtra("productId", model.getId());
                    intent.putExtra("isEdit", true);
                    intent.putExtra("review_id", model.getReview_id());
                    intent.putExtra("isUser", false);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), RateProduct.class);
                    intent.putExtra("productId", model.getId());
                    intent.putExtra("isEdit", true);
                    intent.putExtra("review_id", model.getReview_id());
                    intent.putExtra("isUser", true);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        // Called by PagingListView when the user reaches the end of the list; pager already points
        // at the next page because getMyReviews advanced it.
        listView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (isHaveMore) {
                    getMyReviews(pager);
                } else {
                    // Passing false tells the list that no further pages should be requested.
                    listView.onFinishLoading(false, null);
                }
            }
        });

        return rootView;
    }

    /**
     * Deletes one review by id, sending the stored token as the api_token query parameter. On
     * success it clears productList and notifies the adapter before refetching page 1, so every
     * page is loaded again from scratch. A reply with success false, or one missing msg or
     * success, leaves the list unchanged.
     */
    private void deleteReview(String review_id) {
        box.showLoadingLayout();
        AndroidNetworking.delete(AppConfig.DELETE_REVIEW + review_id + "?api_token=" + tinyDB.getString("token"))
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
                        Log.d(TAG, response.toString());
                        try {
                            String msg = response.getString("msg");
                            boolean success = response.getBoolean("success");
                            if (success) {
                                ToastOX.info(MyReviews.this.getActivity(), msg);
                                // Resetting pager before the fetch makes getMyReviews ask for page
                                // 1; the cleared list shows empty until that reply arrives.
                                pager = 1;
                                productList.clear();
                                adapter.notifyDataSetChanged();
                                getMyReviews(pager);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        box.hideAll();
                        // Both branches only log; apart from the loading layout being hidden, the
                        // screen does not change.
                        if (error.getErrorCode() != 0) {
                            // received error from server
                            Log.d(TAG, "onError errorCode : " + error.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + error.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());

                        } else {
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                        }
                    }
                });
    }

    /**
     * Requests one page of the user's reviews and appends it to productList. The reply's data
     * object carries per_page, current_page, last_page and total, plus a data array of products,
     * each with a nested review object and an images array. Every product is parsed into a Model
     * before the adapter is rebuilt over the whole list. A missing key raises JSONException, which
     * hides the box and leaves pager unchanged.
     */
    private void getMyReviews(int page) {
        box.showLoadingLayout();
        Log.d("lala", AppConfig.GET_REVIEWED + "?page=" + page);
        AndroidNetworking.get(AppConfig.GET_REVIEWED + "?api_token=" + tinyDB.getString("token") + "&page=" + page)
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
                        Log.d(TAG, response.toString());
                        if (getActivity() == null) return; // the user has left this screen
                        try {
                            String msg = response.getString("msg");
                            boolean success = response.getBoolean("success");
                            if (success) {
                                erroetv.setVisibility(View.GONE);
                                JSONObject myProductData = response.getJSONObject("data");

                                per_page_item = myProductData.getInt("per_page");
                                current_page = myProductData.getInt("current_page");
                                last_page = myProductData.getInt("last_page");
                                total_items = myProductData.getInt("total");

                                JSONArray json_user = myProductData.getJSONArray("data");

                                for (int i = 0; i < json_user.length(); i++) {
                                    // myProductData is reused for each array element; the paging
                                    // figures were already read from it, so nothing is lost.
                                    myProductData = json_user.getJSONObject(i);
                                    Model product = new Model();
                                    product.setId(myProductData.getString("id"));
                                    product.setName(myProductData.getString("name"));
                                    product.setDescription(myProductData.getString("description"));
                                    product.setPrice(myProductData.getString("price"));
                                    // getString turns a JSON null into the text null, which the
                                    // click handler and getView test for.
                                    product.setApproved_at(myProductData.getString("approved_at"));
                                    product.setRatings(myProductData.getString("rating"));
                                    product.setTotal_reviews(myProductData.getString("total_reviews"));
                                    JSONObject reviewData = myProductData.getJSONObject("review");
                                    product.setReview_description(reviewData.getString("description"));
                                    product.setReview_id(reviewData.getString("id"));
                                    product.setReview_title(reviewData.getString("title"));
                                    product.setLike(myProductData.getString("likes"));
                                    product.setDislike(myProductData.getString("dislikes"));

                                    JSONArray jsonImages = myProductData.getJSONArray("images");

                                    // Each image overwrites the one before it, so a product keeps
                                    // the image_url of its final entry. With three images the
                                    // third is kept, and with none the image is never set.
                                    for (int j = 0; j < jsonImages.length(); j++) {
                                        product.setImage(jsonImages.getJSONObject(j).getString("image_url"));
                                    }


                                    productList.add(product);
                                }
                                // A new adapter is built after every page over the same
                                // productList, so it shows all pages loaded so far, not just this
                                // one.
                                adapter = new CustomListAdapter(getActivity(), productList);

                                Log.d("size", "" + json_user.length());
                                if (json_user.length() < 0) {
                                    listView.onFinishLoading(true, null);
                                }
                                // Covers a single last page holding fewer items than a page size.
                                // For example, current_page 1, last_page 1, total 4 and per_page
                                // 10 end loading at once.
                                if (current_page == last_page && total_items < per_page_item) {
                                    // no more load
                                    isHaveMore = false;
                                    listView.onFinishLoading(false, null);
                                }

                                if (current_page > last_page) {
                                    // no more load
                                    isHaveMore = false;
                                    listView.onFinishLoading(false, null);
                                } else {
                                    // another load
                                    isHaveMore = current_page < last_page;
                                    // For example, page 2 of last_page 3 sets isHaveMore true and
                                    // pager to 3. On page 3 of 3, isHaveMore becomes false, yet
                                    // the page is still shown and pager still advances.
                                    pager++;
                                    int position = listView.getFirstVisiblePosition();
                                    listView.setAdapter(adapter);
              /*
               * after adapter is set scroll back to the position from
               * where request initiated
               */
                                    listView.setSelection(position);
                                    // The list's loading state is finished with isHaveMore, so it
                                    // asks for another page only while current_page is below
                                    // last_page.
                                    listView.onFinishLoading(isHaveMore, null);
                                }

                            } else {
                                // A reply with success false keeps any existing rows and shows the
                                // error text, which opens the drawer when tapped, plus a toast of
                                // the server's msg.
                                erroetv.setVisibility(View.VISIBLE);

                                erroetv.setText("Click here to search or see best rated products");
                                erroetv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HomeScreen.result.openDrawer();
                                    }
                                });
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                            }
                        } catch (IndexOutOfBoundsException e) {
                            // An index error while handling the reply replaces the list with the
                            // box's exception layout.
                            box.showExceptionLayout();
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // A malformed reply only hides the box; rows parsed before the failure
                            // stay in productList, but the adapter is neither rebuilt nor
                            // notified.
                            box.hideAll();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        box.hideAll();
                        // Passing true keeps the list marked as having more items, and because
                        // pager did not advance, the next load asks for the same page.
                        listView.onFinishLoading(true, null);
                        Toast.makeText(listView.getContext(), "error", Toast.LENGTH_SHORT).show();
                        if (error.getErrorCode() != 0) {
                            // received error from server
                            Log.d(TAG, "onError errorCode : " + error.getErrorCode());
                            Log.d(TAG, "onError errorBody : " + error.getErrorBody());
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());

                        } else {
                            Log.d(TAG, "onError errorDetail : " + error.getErrorDetail());
                        }
                    }
                });
    }


    /**
     * Binds each Model in the given list to a my_reviews_row view. It holds the caller's list
     * reference, so clearing productList empties what it reports.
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The inflater is fetched on the first bind and reused for later rows.
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled row views are reused as they are; every text, style and listener below is
            // set again on each bind, so nothing from an earlier row remains.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.my_reviews_row, null);

            TextView name = convertView.findViewById(R.id.name);
            AutofitTextView description = convertView.findViewById(R.id.description);
            TextView ratings = convertView.findViewById(R.id.ratings);
            TextView price = convertView.findViewById(R.id.price);
            TextView totalRating = convertView.findViewById(R.id.totalRating);
            IconButton deleteButton = convertView.findViewById(R.id.deleteEvent);
            IconButton editButton = convertView.findViewById(R.id.editEvent);
            TextView textUp = convertView.findViewById(R.id.textUp);
            TextView textDown = convertView.findViewById(R.id.textDown);
            MaterialRatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
            ImageView productImg = convertView.findViewById(R.id.productImg);
            description.setTextColor(getResources().getColor(R.color.colorPrimary));
            price.setTypeface(null, Typeface.BOLD);
            ratings.setTextColor(getResources().getColor(R.color.gray));
            ratings.setTextSize(20);
            ratingBar.setMax(5);
            // The step of 0.1 matches the single decimal the rating is rounded to below.
            ratingBar.setStepSize(0.1f);
            //set product
            final Model m = getProduct(position);

            // Upper-cases the first character and strips the text null from the rest; for example,
            // laptop becomes Laptop.
            name.setText(m.getName().substring(0, 1).toUpperCase() + m.getName().substring(1).replace("null", "")); //set product name
            if (description != null) {  //set product description
                description.setText(m.getReview_description().replace("null", ""));
            } else {
                description.setText("");
            }
            // A price sent as JSON null shows as $0; any other text gets a dollar sign in front,
            // so 12.50 shows as $12.50.
            if (m.getPrice().equals("null")) { //set product price
                price.setText("$0");
            } else {
                price.setText("$" + m.getPrice());
            }
            // A missing rating counts as 0. The value is formatted with one optional decimal in
            // the US locale, so the separator is a dot that Float.valueOf can read. For example,
            // 3.46 becomes the text 3.5 and then the float 3.5.
            float rating = Float.parseFloat(m.getRatings().replace("null", "0"));
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);
            // The rating is followed by a small raised 5 marking the out-of-five scale, for
            // example 3.5 with a superscript 5.
            ratings.setText(Html.fromHtml(roundedRating + "<sup><small><small>5</small></small></sup>"));
            // Loads the product's stored image, showing the launcher icon while loading and on
            // failure.
            Picasso.with(getActivity()).load(m.getImage()).fit().centerInside()
                    .placeholder(R.mipmap.launcher_icon)
                    .error(R.mipmap.launcher_icon)
                    .into(productImg);
            totalRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            totalRating.setTextSize(14);
            totalRating.setText("out of " + m.getTotal_reviews() + " rating");
            // Each bind replaces the listeners, so a recycled row deletes the review of the model
            // it now shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteReview(m.getReview_id());
                }
            });
            // The edit button only shows a toast naming the product; the row click is what opens
            // the rating screen.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "Edit " + m.getName(), Toast.LENGTH_SHORT).show();
                }
            });
            // Like and dislike counts are shown exactly as the server sent them.
            textUp.setText(m.getLike());
            textDown.setText(m.getDislike());

            return convertView;
        }
    }

    /**
     * Holds one reviewed product as strings taken straight from the reply, including values that
     * read as the text null; getView and the click handler interpret them.
     */
    private class Model {

        /**
         * Tested against the text null by the click handler to choose the isUser extra.
         */
        private String approved_at;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private String id;


        /**
         * Id of the user's review, used for the delete request and passed as review_id to
         * RateProduct; it differs from id, which holds the product's id.
         */
        private String review_id;


        private String name;
        private String description;
        /**
         * Kept as text; getView maps null to 0 before parsing it as a float.
         */
        private String ratings;
        private String price;
        private String review_description;
        private String review_title;

        public String getLike() {
            return like;
        }

        public void setLike(String like) {
            this.like = like;
        }

        private String dislike;
        private String like;


        private String total_reviews;


        /**
         * Holds only the last image_url from the product's images array.
         */
        private String image;

        private String getApproved_at() {
            return approved_at;
        }

        private void setApproved_at(String approved_at) {
            this.approved_at = approved_at;
        }

        private String getReview_id() {
            return review_id;
        }

        private void setReview_id(String review_id) {
            this.review_id = review_id;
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

        private String getReview_description() {
            return review_description;
        }

        private void setReview_description(String review_description) {
            this.review_description = review_description;
        }

        public String getReview_title() {
            return review_title;
        }

        private void setReview_title(String review_title) {
            this.review_title = review_title;
        }

        private String getDislike() {
            return dislike;
        }

        private void setDislike(String dislike) {
            this.dislike = dislike;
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

}
