/*
 * Starts a password reset by posting the user's email to the forgot-password endpoint. onCreate
 * binds the views and installs a submit handler that hides the keyboard and requires a non-empty
 * email before calling userForgot. When the server reports success, the next screen,
 * CompleteForgotPassword, opens with the email passed along, and this one closes. Either way the
 * server's message is shown. The toolbar and back button lead to LoginActivity.
 */
package app.drasalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {
    /**
     * Assigned in onCreate and used by the click handler and the response callback.
     */
    EditText mEmail;
    Button mSubmit;
    AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ForgotPassword.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        mEmail = findViewById(R.id.mEmail);
        mEmail.setTextColor(this.getResources().getColor(R.color.white));
        mSubmit = findViewById(R.id.mSubmit);
        avi = findViewById(R.id.progress_bar);
        // Hidden until a request starts; userForgot shows it, and each callback hides it.
        avi.hide();

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager inputManager;
                    // getCurrentFocus() may be null when nothing has focus; the catch keeps that
                    // from stopping the email check below.
                    inputManager = (InputMethodManager) ForgotPassword.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                // Whitespace-only input is rejected, and the trimmed value is what gets sent.
                if (mEmail.getText().toString().trim().length() > 0) {
                    userForgot(mEmail.getText().toString().trim());
                } else {
                    mEmail.setError("Username cannot be empty");
                }


            }
        });
    }


    /**
     * Posts the email as a form field and handles the JSON reply asynchronously through the
     * listener.
     */
    private void userForgot(String email) {
        avi.show();
        AndroidNetworking.post(AppConfig.FORGOTPASS_WORD_URL).addBodyParameter("email", email)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test").setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        avi.hide();
                        String msg = "";
                        try {
                            msg = response.getString("msg");
                            // Success hands the trimmed email to CompleteForgotPassword so the
                            // user does not retype it, then finishes this screen.
                            if (response.getBoolean("success")) {
                                Intent i = new Intent(ForgotPassword.this, CompleteForgotPassword.class);
                                i.putExtra("email", mEmail.getText().toString().trim());
                                startActivity(i);
                                finish();
                            }

                            // Shown for both outcomes, so on failure the user sees the server's
                            // reason and stays on this form.
                            Toast.makeText(ForgotPassword.this, msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            // Runs when "msg" or "success" cannot be read; msg then holds only
                            // what was read before the exception.
                            avi.hide();
                            e.printStackTrace();
                            Toast.makeText(ForgotPassword.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        // Network or HTTP failure shows a fixed message and leaves the typed email
                        // in place.
                        Toast.makeText(ForgotPassword.this, "error", Toast.LENGTH_SHORT).show();
                        avi.hide();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back always opens LoginActivity explicitly, whatever screen launched this one.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
        super.onBackPressed();
    }
}
