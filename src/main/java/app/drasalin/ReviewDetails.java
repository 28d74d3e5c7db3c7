/*
 * Fills the review's text fields and rating bar from the intent, and plays video_url in a WebView
 * with JavaScript turned on.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * One review with its YouTube video, from the extras title, description, video_url and rating
 * that ProductDetails passes.
 */
public class ReviewDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("video_url");
        ((TextView) findViewById(R.id.reviewTitle)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.reviewDescription)).setText(intent.getStringExtra("description"));
        ((TextView) findViewById(R.id.videoUrl)).setText(videoUrl);
        // String.valueOf turns a missing extra into "null", which the replace maps to "0", so a
        // review without a rating shows 0 stars; "4.5" shows four and a half.
        String rating = String.valueOf(intent.getStringExtra("rating"));
        ((MaterialRatingBar) findViewById(R.id.reviewRating)).setRating(Float.parseFloat(rating.replace("null", "0")));
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigations inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(videoUrl);
    }

    @Override
    public void onBackPressed() {
        // Back starts a new HomeScreen rather than returning to ProductDetails.
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }
}
