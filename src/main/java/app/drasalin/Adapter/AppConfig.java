package app.drasalin.Adapter;

import com.facebook.AccessToken;

/**
 * The web API's URLs. Each is the base URL plus a path; the base URL is a setting, the system
 * property drasalin.api.url, so that it points at the server on this machine.
 */
public class AppConfig {
    public static final String BASE_URL = System.getProperty("drasalin.api.url", "http://localhost:8080/api/");

    public static final String LOGIN_URL = BASE_URL + "login";
    public static final String VERIFY_USER_URL = BASE_URL + "verify";
    public static final String FORGOTPASS_WORD_URL = BASE_URL + "password/forgot";
    public static final String RESET_PASSWORD = BASE_URL + "password/reset";
    public static final String BEST_RATED = BASE_URL + "products/best-rated";
    public static final String MY_PRODUCTS = BASE_URL + "user/products?api_token=";
    public static final String GET_REVIEWED = BASE_URL + "user/reviewed";
    public static final String RELETED_PRODUCT = BASE_URL + "user/related?api_token=";
    public static final String PRODUCT_DETAILS = BASE_URL + "products/";
    public static final String USER_PRODUCT_DETAILS = BASE_URL + "user/products/";
    public static final String THUMBS_UP = BASE_URL + "products/like";
    public static final String THUMBS_DOWN = BASE_URL + "products/dislike";
    public static final String ADD_PRODUCT_REVIEW = BASE_URL + "reviews";
    public static final String UPDATE_REVIEW = BASE_URL + "reviews";
    public static final String DELETE_REVIEW = BASE_URL + "reviews/";
    public static final String PROFILE_CATEGORY = BASE_URL + "categories";
    public static final String SEARCH_PRODUCT = BASE_URL + "products/search";
    public static final String BARCODE_SCAN = BASE_URL + "products/barcode/";
    public static final String ADD_PRODUCT = BASE_URL + "products/add";

    /**
     * Ends the Facebook session that the SDK keeps, if there is one.
     */
    public static void disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
