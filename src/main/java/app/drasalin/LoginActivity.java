/*
 * Lets a user log in with email and password and records the session. The submit button checks
 * that both trimmed fields are non-empty, then userLogin posts them to the login URL. On a success
 * reply it stores isLogin, token, user_id, name and email in TinyDB, which HomeScreen and
 * MyProfile read, and returns to HomeScreen. The forgot-password and verify links hand off to
 * their screens, the latter with the typed email. Back always opens a new HomeScreen.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.drasalin.Adapter.AppConfig;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.mukesh.tinydb.TinyDB;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText mEmail, mPassword;
    Button mSubmit;
    TextView forgotPassword, verifyAccount;
    AVLoadingIndicatorView avi;
    TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tinyDB = new TinyDB(this);
        mEmail = findViewById(R.id.mEmail);
        mPassword = findViewById(R.id.mPassword);
        mSubmit = findViewById(R.id.mSubmit);
        forgotPassword = findViewById(R.id.forgotPassword);
        verifyAccount = findViewById(R.id.verifyAccount);
        avi = findViewById(R.id.progress_bar);
        avi.hide();
        // Prefilled from the email extra that callers such as CompleteForgotPassword pass; with no
        // extra, getStringExtra gives null and the field is left empty.
        mEmail.setText(getIntent().getStringExtra("email"));

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email is checked first, so with both fields empty only the email error shows.
                // The trimmed values are what gets sent, so " secret1 " is sent as "secret1".
                if (mEmail.getText().toString().trim().length() > 0) {
                    if (mPassword.getText().toString().trim().length() > 0) {
                        userLogin(mEmail.getText().toString().trim(), mPassword.getText().toString().trim());
                    } else {
                        mPassword.setError("Password cannot be empty");
                    }
                } else {
                    mEmail.setError("Email cannot be empty");
                }
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
                finish();
            }
        });
        verifyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, AccountValidation.class);
                // Passes the email typed so far, so AccountValidation's email field starts filled.
                i.putExtra("email", mEmail.getText().toString().trim());
                startActivity(i);
                finish();
            }
        });
    }

    private void userLogin(String email, String password) {
        // Shown for the length of the request; each of the two callbacks hides it again.
        avi.show();
        AndroidNetworking.post(AppConfig.LOGIN_URL).addBodyParameter("email", email)
                .addBodyParameter("password", password)
                .addHeaders("Accept", "application/json")
                .setTag("test").setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        avi.hide();
                        // Starts empty so the catch block still has text to show when the reply
                        // has no msg.
                        String msg = "";
                        try {
                            msg = response.getString("msg");
                            // Only success=true changes stored state. A false reply, such as a
                            // wrong password or an unverified account, just toasts msg and leaves
                            // this screen open.
                            if (response.getBoolean("success")) {
                                JSONObject user = response.getJSONObject("data");
                                tinyDB.putBoolean("isLogin", true);
                                // This api_token is what list requests append to URLs such as
                                // MY_PRODUCTS, and what logout clears.
                                tinyDB.putString("token", user.getString("api_token"));
                                tinyDB.putInt("user_id", user.getInt("id"));
                                tinyDB.putString("name", user.getString("name"));
                                tinyDB.putString("email", user.getString("email"));
                                startActivity(new Intent(LoginActivity.this, HomeScreen.class));
                                finish();
                            }
                            // Shown on both outcomes, with the server's own message; on success
                            // this happens after finish has been called.
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        avi.hide();
                        // Every failed request gets this fixed text; the server's message is not
                        // read here.
                        Toast.makeText(LoginActivity.this, "error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back always starts a fresh HomeScreen and closes this screen, so the home drawer
        // recomputes its Login or Logout label.
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }
}
