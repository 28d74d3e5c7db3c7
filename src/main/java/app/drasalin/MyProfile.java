/*
 * Shows the name and email that LoginActivity stored in TinyDB at the last successful login;
 * nothing is fetched from the server. Back starts a new HomeScreen, which is needed because
 * HomeScreen.showProfile finishes itself before opening this screen.
 */
package app.drasalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

/**
 * Shows the logged-in user as the login stored them.
 */
public class MyProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TinyDB tinyDB = new TinyDB(this);
        ((TextView) findViewById(R.id.userName)).setText(tinyDB.getString("name"));
        ((TextView) findViewById(R.id.userEmail)).setText(tinyDB.getString("email"));
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }
}
