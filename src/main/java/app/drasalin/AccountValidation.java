/*
 * Confirms an account by posting an email address and a verification code to the server, then
 * returns the user to the login screen once the server accepts them. onCreate binds the views,
 * fills the email field from the launching intent and installs a submit handler that checks both
 * fields before calling userVarification. The request runs asynchronously, and its callbacks hide
 * the loading indicator and either show the server's message or switch to LoginActivity. Leaving
 * through the toolbar or the back button also leads to LoginActivity.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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

public class AccountValidation extends AppCompatActivity {
    /**
     * Assigned in onCreate and read later by the click and network callbacks, so they must be
     * bound before any listener can fire.
     */
    EditText mEmail, mCode;
    Button mSubmit;
    AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_validation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AccountValidation.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        mEmail = findViewById(R.id.mEmail);
        mCode = findViewById(R.id.mCode);
        mSubmit = findViewById(R.id.mSubmit);
        avi = findViewById(R.id.progress_bar);
        // The indicator starts hidden; userVarification shows it, and each response path hides it
        // again.
        avi.hide();

        Intent intent = getIntent();
        // Prefills the email handed over by the launching screen under the "email" key; the user
        // can still edit it.
        mEmail.setText(intent.getStringExtra("email"));
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed before the length check and again for the call, so input
                // of only spaces counts as empty and surrounding spaces never reach the server.
                if (mEmail.getText().toString().trim().length() > 0 && mCode.getText().toString().trim().length() > 0) {
                    userVarification(mEmail.getText().toString().trim(), mCode.getText().toString().trim());
                } else {
                    Toast.makeText(AccountValidation.this, "Please fill all fields.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Posts email and code as form body fields and handles the JSON reply in the listener; nothing
     * here blocks while the request is in flight.
     */
    private void userVarification(String email, String code) {
        avi.show();
        AndroidNetworking.post(AppConfig.VERIFY_USER_URL).addBodyParameter("email", email).addBodyParameter("code", code)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("test").setPriority(Priority.LOW)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        avi.hide();
                        String msg = "";
                        Log.d("Verification", response.toString());
                        try {
                            // msg is read before success, so if success is missing or not a
                            // boolean the catch block can still show the server's text.
                            msg = response.getString("msg");
                            boolean success = response.getBoolean("success");
                            // On success the screen is replaced by LoginActivity; finish removes
                            // this activity so back does not return to it.
                            if (success) {
                                Toast.makeText(AccountValidation.this, msg, Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(AccountValidation.this, LoginActivity.class);
                                startActivity(i);
                                finish();
                            } else {
                                Toast.makeText(AccountValidation.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            avi.hide();
                            e.printStackTrace();
                            Toast.makeText(AccountValidation.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        // Any network or HTTP failure shows the same generic text; the details in
                        // anError are not shown.
                        Toast.makeText(AccountValidation.this, "error", Toast.LENGTH_SHORT).show();
                        avi.hide();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back always routes explicitly to LoginActivity instead of whatever screen sits below in
        // the stack.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
        super.onBackPressed();
    }
}
