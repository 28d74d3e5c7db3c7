/*
 * Shows a paged list of best-rated products fetched as JSON from the server and opens the product
 * details screen when a row is tapped. onCreateView requests page 1 through getBestRated, and the
 * PagingListView's load-more callback requests further pages while isHaveMore is true. Each
 * successful response appends Model objects to the shared productList, advances pager and rebinds
 * a new CustomListAdapter over that same list. A DynamicBox over the list shows the loading,
 * hidden or exception state for each request.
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;
import app.drasalin.ProductDetails;
import app.drasalin.R;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.paging.listview.PagingListView;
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

public class BestRated extends Fragment {
    /**
     * Not read in this class; the response callback logs under literal tags instead.
     */
    static final String TAG = BestRated.class.getSimpleName();
    PagingListView listView;
    CustomListAdapter adapter;
    /**
     * Set from the last parsed response; the load-more callback stops requesting once it is false.
     */
    boolean isHaveMore = true;
    /**
     * Paging metadata copied from the most recent response's "data" object and used only to decide
     * whether more pages exist.
     */
    int per_page_item, current_page, last_page, total_items;
    DynamicBox box;
    /**
     * Accumulates products from every loaded page in arrival order. The adapter reads this same
     * list, and the click handler indexes into it by row position.
     */
    private List<Model> productList = new ArrayList<>();
    /**
     * Page number for the next request; it starts at 1 and is incremented only after a page is
     * parsed without a JSON error.
     */
    private int pager = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_best_rated, container, false);
        listView = rootView.findViewById(R.id.bestRated);
        // The DynamicBox takes over the list's place in the layout so that loading and error
        // states can be swapped in for it.
        box = new DynamicBox(getActivity(), listView);

        getBestRated(pager);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position i is used directly as an index into productList. This relies on
                // rows being in the same order as the list.
                Intent intent = new Intent(getActivity(), ProductDetails.class);
                intent.putExtra("productId", productList.get(i).getId());
                startActivity(intent);
                // Closes the hosting activity after launching the details screen, so returning
                // from details does not come back here.
                getActivity().finish();
            }
        });

        listView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // pager has already been advanced by the previous successful response, so this
                // asks for the next unseen page.
                if (isHaveMore) {
                    getBestRated(pager);
                } else {
                    // Tells the list that nothing more will load, so it stops showing its loading
                    // footer.
                    listView.onFinishLoading(false, null);
                }
            }
        });


        return rootView;
    }

    /**
     * Fetches one page of best-rated products and, on success, appends them to productList and
     * updates the paging state. Calls run asynchronously, and each one covers the list with the
     * loading layout until its response or error arrives.
     */
    private void getBestRated(int page) {

        box.showLoadingLayout();

        // The page number goes in the query string; responses are not cached, so a reload always
        // hits the server.
        AndroidNetworking.get(AppConfig.BEST_RATED + "?page=" + page)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test")
                .doNotCacheResponse()
                .setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("lala", "" + response);
                        // The loading layout is hidden before parsing, so the list is visible
                        // again even if parsing fails below.
                        box.hideAll();

                        try {
                            // The value is discarded; the call only makes a response without a
                            // "msg" key fail with a JSONException.
                            response.getString("msg");
                            JSONObject myProductData = response.getJSONObject("data");
                            per_page_item = myProductData.getInt("per_page");
                            current_page = myProductData.getInt("current_page");
                            last_page = myProductData.getInt("last_page");
                            total_items = myProductData.getInt("total");
                            // Expected layout: a top-level "data" object holding the paging
                            // numbers and an inner "data" array of products.
                            JSONArray json_user = myProductData.getJSONArray("data");

                            for (int i = 0; i < json_user.length(); i++) {
                                myProductData = json_user.getJSONObject(i);
                                Model product = new Model();
                                product.setId(myProductData.getString("id"));
                                product.setName(myProductData.getString("name"));
                                product.setDescription(myProductData.getString("description"));
                                product.setPrice(myProductData.getString("price"));
                                product.setRatings(myProductData.getString("rating"));
                                product.setTotal_reviews(myProductData.getString("total_reviews"));
                                product.setLike(myProductData.getString("likes"));
                                product.setDislike(myProductData.getString("dislikes"));

                                JSONArray jsonImages = myProductData.getJSONArray("images");
                                // Each image overwrites the previous one, so the last "image_url"
                                // is kept. With an empty "images" array, the product's image stays
                                // null.
                                for (int j = 0; j < jsonImages.length(); j++) {
                                    product.setImage(jsonImages.getJSONObject(j).getString("image_url"));
                                }

                                productList.add(product);

                            }

                            // A new adapter is built over the same productList each page, so it
                            // always shows every product loaded so far.
                            adapter = new CustomListAdapter(getActivity(), productList);
                            Log.d("size", "" + json_user.length());
                            if (json_user.length() < 0) {
                                listView.onFinishLoading(true, null);
                            }
                            // Example: page 1 of 1 with total 7 and per_page 10 marks the end
                            // here. The else branch below still runs, because 1 is not greater
                            // than 1.
                            if (current_page == last_page && total_items < per_page_item) {
                                isHaveMore = false;
                                listView.onFinishLoading(false, null);
                            }
                            if (current_page > last_page) {
                                isHaveMore = false;
                                listView.onFinishLoading(false, null);
                            } else {
                                // Example: current_page 2 and last_page 3 gives true, and pager
                                // moves on to 3; on page 3 of 3 it becomes false.
                                isHaveMore = current_page < last_page;
                                pager++;
                                // Rebinding the adapter would scroll the list back to the top.
                                // Saving the first visible position and restoring it keeps the
                                // user's place after more rows are appended.
                                int position = listView.getFirstVisiblePosition();
                                listView.setAdapter(adapter);
                                listView.setSelection(position);
                                listView.onFinishLoading(isHaveMore, null);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // Shows the DynamicBox error layout in place of the list.
                            box.showExceptionLayout();
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // With malformed JSON, nothing is shown beyond what was already
                            // listed, and pager is not advanced.
                            box.hideAll();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        box.hideAll();
                        // Passing true keeps paging enabled, so a later scroll to the end retries
                        // the same page.
                        listView.onFinishLoading(true, null);
                        Toast.makeText(listView.getContext(), "error", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Binds each Model to a best_product_row view. The products list is the fragment's
     * productList, not a copy.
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

        /**
         * Casts the untyped getItem result back to Model for getView.
         */
        Model getProduct(int position) {
            return (Model) getItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched lazily on first use and then reused for every row.
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as is, so every field below is set again for each position
            // to avoid showing stale data.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.best_product_row, null);

            AutofitTextView name = convertView.findViewById(R.id.name);
            TextView description = convertView.findViewById(R.id.description);
            TextView ratings = convertView.findViewById(R.id.ratings);
            AutofitTextView price = convertView.findViewById(R.id.price);
            AutofitTextView totalRating = convertView.findViewById(R.id.totalRating);
            AutofitTextView textUp = convertView.findViewById(R.id.textUp);
            AutofitTextView textDown = convertView.findViewById(R.id.textDown);
            RatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
            ImageView productImg = convertView.findViewById(R.id.productImg);

            description.setTextColor(getResources().getColor(R.color.colorPrimary));
            price.setTypeface(null, Typeface.BOLD);
            ratings.setTextColor(getResources().getColor(R.color.gray));
            ratings.setTextSize(20);
            // Limits the bar to five stars and allows tenths, matching the one-decimal rating
            // computed below.
            ratingBar.setMax(5);
            ratingBar.setStepSize(0.1f);


            Model m = getProduct(position);

            // The first letter of the name is upper-cased. A JSON null read with getString arrives
            // as the text "null", so that text is stripped from the rest.
            name.setText(m.getName().substring(0, 1).toUpperCase() + m.getName().substring(1).replace("null", "").trim());
            description.setTextSize(12);
            description.setText(m.getDescription().replace("null", "").trim());
            price.setText("$" + m.getPrice().replace("null", "").trim());

            // Example: a rating of "4.26" parses to 4.26, the "#.#" pattern formats it as "4.3",
            // and the bar shows 4.3. A rating of "null" becomes "0", giving 0.0. Locale.US keeps
            // the decimal point a dot, so Float.valueOf can parse the result back.
            float rating = Float.parseFloat(m.getRatings().replace("null", "0").trim());
            DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            float roundedRating = Float.valueOf(decimalFormat.format(rating));
            ratingBar.setRating(roundedRating);

            // Renders the rating followed by a small superscript 5, for example "4.3⁵".
            ratings.setText(Html.fromHtml(roundedRating + "<sup><small><small>" + 5 + "</small></small></sup>"));

            // Fits the product image inside the ImageView, showing the logo drawable while it
            // loads or when it fails.
            Picasso.with(getActivity())
                    .load(m.getImage())
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .into(productImg);

            totalRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            totalRating.setTextSize(14);
            totalRating.setText("out of " + m.getTotal_reviews() + " rating");

            textUp.setText(m.getLike());
            textDown.setText(m.getDislike());

            return convertView;
        }

    }

    /**
     * Holds one product row. Every field is kept as the raw string from the response, including
     * numbers and the "null" text for JSON nulls; formatting is done in getView.
     */
    private class Model {
        private String id, name, description, image, ratings, price, total_reviews, dislike, like;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLike() {
            return like;
        }

        public void setLike(String like) {
            this.like = like;
        }

        private String getDislike() {
            return dislike;
        }

        private void setDislike(String dislike) {
            this.dislike = dislike;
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

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

}
