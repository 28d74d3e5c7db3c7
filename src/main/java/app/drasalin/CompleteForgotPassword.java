/*
 * Completes a password reset by posting the user's email, a new password and a reset token to the
 * server. onCreate fills the email from the launching intent, colours the three inputs white and
 * installs a submit handler that hides the keyboard, checks the fields in order and calls
 * userCompleteForgotpassword. A successful reply opens LoginActivity, carrying the email along.
 * Otherwise the server's message is shown and the form stays open. The toolbar's navigation button
 * and the back button both return to ForgotPassword and pass the current email, so the user can
 * resume there.
 */
package app.drasalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class CompleteForgotPassword extends AppCompatActivity {
    /**
     * Bound in onCreate; the listeners below read them at click or response time, not when they
     * are created.
     */
    EditText mEmail, newPassword, resetToken;
    Button mSubmit;
    AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_forgot_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CompleteForgotPassword.this, ForgotPassword.class);
                // mEmail is assigned only a few lines later, but this handler runs on a click
                // after onCreate has finished, so the field is set by then.
                i.putExtra("email", mEmail.getText().toString().trim());
                startActivity(i);
                finish();
            }
        });
        mEmail = findViewById(R.id.mEmail);
        Intent intent = getIntent();
        mEmail.setText(intent.getStringExtra("email"));
        newPassword = findViewById(R.id.newPassword);
        resetToken = findViewById(R.id.resetToken);

        // ContextCompat resolves the colour for the running platform version; the theme would
        // otherwise decide these fields' text colour.
        mEmail.setTextColor(ContextCompat.getColor(this, R.color.white));
        newPassword.setTextColor(ContextCompat.getColor(this, R.color.white));
        resetToken.setTextColor(ContextCompat.getColor(this, R.color.white));

        mSubmit = findViewById(R.id.mSubmit);
        avi = findViewById(R.id.progress_bar);
        avi.hide();

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager inputManager;
                    // getCurrentFocus() can return null when no view has focus; the exception this
                    // causes is swallowed so that validation still runs.
                    inputManager = (InputMethodManager) CompleteForgotPassword.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                // The nested checks stop at the first empty field, in the order email, password,
                // token. For example, with the email filled and both other fields blank, only
                // newPassword shows an error.
                if (mEmail.getText().toString().trim().length() > 0) {
                    if (newPassword.getText().toString().trim().length() > 0) {
                        if (resetToken.getText().toString().trim().length() > 0) {
                            userCompleteForgotpassword(mEmail.getText().toString().trim(), newPassword.getText().toString().trim(), resetToken.getText().toString().trim());
                        } else {
                            resetToken.setError("Token cannot be empty");
                        }

                    } else {
                        newPassword.setError("New Password cannot be empty");
                    }
                } else {
                    mEmail.setError("Email cannot be empty");
                }


            }
        });
    }


    /**
     * Sends all three values as form body fields; the trimmed strings come from the submit
     * handler.
     */
    private void userCompleteForgotpassword(String email, String newpass, String token) {
        avi.show();
        AndroidNetworking.post(AppConfig.RESET_PASSWORD).addBodyParameter("email", email)
                .addBodyParameter("password", newpass).addBodyParameter("token", token)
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
                            // On success it moves to LoginActivity with the email and finishes
                            // this screen so it is not left in the back stack.
                            if (response.getBoolean("success")) {
                                Intent i = new Intent(CompleteForgotPassword.this, LoginActivity.class);
                                i.putExtra("email", mEmail.getText().toString().trim());
                                startActivity(i);
                                finish();
                            }

                            // This sits outside the if, so the server's message is shown after
                            // both a successful and a failed reset.
                            Toast.makeText(CompleteForgotPassword.this, msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            // Reached when "msg" or "success" is missing or of the wrong type. msg
                            // holds whatever was read before the failure.
                            avi.hide();
                            e.printStackTrace();
                            Toast.makeText(CompleteForgotPassword.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        // Transport or HTTP errors get a fixed message, and the form stays filled
                        // for another try.
                        Toast.makeText(CompleteForgotPassword.this, "error", Toast.LENGTH_SHORT).show();
                        avi.hide();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Passes the current email back so the request step has it on hand, then closes this
        // screen.
        Intent i = new Intent(this, ForgotPassword.class);
        i.putExtra("email", mEmail.getText().toString().trim());
        startActivity(i);
        finish();
        super.onBackPressed();
    }
}
