/*
 * Drives the account screens under Robolectric against the server that Api runs, reset to seed
 * data before each test. Helpers start a screen with an email extra, type into fields, check which
 * activity a screen started next, and submit and then wait for the asynchronous reply. serverLogin
 * asks the server directly whether a pair of credentials works, so tests can check server state
 * that the UI doesn't show. The tests cover login, account verification and the forgot and reset
 * password flow, each on its valid path and with rejected inputs.
 */
package app.drasalin;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.drasalin.Adapter.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        // Runs before anything touches AppConfig, whose URLs are fixed from the system property
        // when that class loads, so the first call must set the property first.
        Api.fresh();
    }

    private static <T extends Activity> T start(Class<T> c, String email) {
        // setup() runs the activity through create, start and resume, so the click listeners are
        // in place before a test clicks.
        return Robolectric.buildActivity(c, new Intent().putExtra("email", email)).setup().get();
    }

    private static EditText type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity takes the intent out of the recorded list, so a second call
        // returns the next one, or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Submits and waits for the server's answer (a toast or the screen finishing). */
    private static void submit(Activity a) {
        // Cleared first, so a toast left by an earlier submit can't end the wait early.
        ShadowToast.reset();
        a.findViewById(R.id.mSubmit).performClick();
        Api.await(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    private static boolean serverLogin(String email, String password) throws Exception {
        // The email is URL-encoded, so "@" travels as %40 in the form body.
        return Api.call("POST", AppConfig.LOGIN_URL, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBoolean("success");
    }

    @Test
    public void loginStoresSessionAndReturnsHome() throws Exception {
        // Alice is seeded as a verified user 1 with password secret1; her email arrives through
        // the extra, so only the password is typed.
        LoginActivity login = start(LoginActivity.class, "alice@example.com");
        type(login, R.id.mPassword, "secret1");
        submit(login);
        assertTrue(login.isFinishing());
        next(login, HomeScreen.class);
        TinyDB db = new TinyDB(login);
        assertTrue(db.getBoolean("isLogin"));
        assertEquals(1, db.getInt("user_id"));
        // The stored token must be one the server accepts, so an authorized products call has to
        // succeed.
        assertTrue(Api.call("GET", AppConfig.MY_PRODUCTS + db.getString("token"), null).getBoolean("success"));
        // MyProfile reads the same TinyDB, so its fields show what login stored.
        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        assertEquals("Alice Smith", ((TextView) profile.findViewById(R.id.userName)).getText().toString());
        assertEquals("alice@example.com", ((TextView) profile.findViewById(R.id.userEmail)).getText().toString());
    }

    @Test
    public void loginRejectsEmptyWrongAndUnverified() {
        // A null extra leaves the email field empty, so the first click stops at the email check
        // and sends no request.
        LoginActivity login = start(LoginActivity.class, null);
        EditText password = type(login, R.id.mPassword, "secret1");
        login.findViewById(R.id.mSubmit).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.mEmail)).getError());
        type(login, R.id.mEmail, "alice@example.com");
        password.setText("");
        // No wait is needed here, because the field checks run synchronously inside the click.
        login.findViewById(R.id.mSubmit).performClick();
        assertNotNull(password.getError());
        password.setText("wrong");
        submit(login);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // Carol is seeded unverified, so her correct password is still refused, with the server's
        // message.
        type(login, R.id.mEmail, "carol@example.com");
        password.setText("secret3");
        submit(login);
        assertEquals("Please verify your account first", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // None of these attempts started another screen or set the session flag.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new TinyDB(login).getBoolean("isLogin"));
    }

    @Test
    public void loginLinksToForgotAndToVerifyWithTypedEmail() {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.forgotPassword).performClick();
        next(login, ForgotPassword.class);
        // A fresh LoginActivity is started, because the first one finished when it opened
        // ForgotPassword.
        login = start(LoginActivity.class, null);
        type(login, R.id.mEmail, "carol@example.com");
        login.findViewById(R.id.verifyAccount).performClick();
        assertEquals("carol@example.com", next(login, AccountValidation.class).getStringExtra("email"));
    }

    @Test
    public void verifyAccountThenLogin() {
        AccountValidation verify = start(AccountValidation.class, "carol@example.com");
        assertEquals("carol@example.com", ((EditText) verify.findViewById(R.id.mEmail)).getText().toString());
        type(verify, R.id.mCode, "123456");
        submit(verify);
        assertTrue(verify.isFinishing());
        next(verify, LoginActivity.class);
        // A successful login shows that the server recorded the verification; Carol is user 3 in
        // the seed data.
        Api.login("carol@example.com", "secret3");
        assertEquals(3, new TinyDB(verify).getInt("user_id"));
    }

    @Test
    public void verifyRejectsEmptyAndWrongCode() {
        AccountValidation verify = start(AccountValidation.class, "carol@example.com");
        // With the code empty this screen toasts instead of setting a field error, and sends
        // nothing.
        verify.findViewById(R.id.mSubmit).performClick();
        assertEquals("Please fill all fields.", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.mCode, "654321");
        submit(verify);
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void forgotAndResetPasswordThenLogin() throws Exception {
        ForgotPassword forgot = start(ForgotPassword.class, null);
        EditText email = forgot.findViewById(R.id.mEmail);
        forgot.findViewById(R.id.mSubmit).performClick();
        assertNotNull(email.getError());
        email.setText("alice@example.com");
        // The server prints the reset token to standard output, so the test captures that output
        // to read the token; the finally block restores System.out even if submit fails.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            submit(forgot);
        } finally {
            System.setOut(out);
        }
        // \S+ takes the token up to the next whitespace.
        Matcher m = Pattern.compile("token for alice@example.com: (\\S+)").matcher(console.toString());
        assertTrue(console.toString(), m.find());
        Intent i = next(forgot, CompleteForgotPassword.class);
        assertEquals("alice@example.com", i.getStringExtra("email"));
        // Built from the intent that ForgotPassword started, so the reset screen gets the email
        // extra as it does in the app.
        CompleteForgotPassword reset = Robolectric.buildActivity(CompleteForgotPassword.class, i).setup().get();
        type(reset, R.id.newPassword, "newpass1");
        type(reset, R.id.resetToken, m.group(1));
        submit(reset);
        assertEquals("Password reset successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.com", next(reset, LoginActivity.class).getStringExtra("email"));
        // The new password now logs in through the screen, and the old one is refused by the
        // server.
        Api.login("alice@example.com", "newpass1");
        assertFalse(serverLogin("alice@example.com", "secret1"));
    }

    @Test
    public void resetRejectsEmptyFieldsAndWrongToken() throws Exception {
        // Makes the server issue a real reset token for Alice that the screen is never given; an
        // empty email extra leaves the email field blank.
        assertTrue(Api.call("POST", AppConfig.FORGOTPASS_WORD_URL, "email=alice%40example.com").getBoolean("success"));
        CompleteForgotPassword reset = start(CompleteForgotPassword.class, "");
        EditText password = type(reset, R.id.newPassword, "newpass1");
        EditText token = type(reset, R.id.resetToken, "");
        // Each click fills one more field and expects an error on a field still empty; no request
        // is made, so no screen starts.
        reset.findViewById(R.id.mSubmit).performClick();
        assertNotNull(((EditText) reset.findViewById(R.id.mEmail)).getError());
        type(reset, R.id.mEmail, "alice@example.com");
        reset.findViewById(R.id.mSubmit).performClick();
        assertNotNull(token.getError());
        token.setText("wrong");
        password.setText("");
        reset.findViewById(R.id.mSubmit).performClick();
        assertNotNull(password.getError());
        assertNull(shadowOf(reset).getNextStartedActivity());
        password.setText("newpass1");
        submit(reset);
        assertEquals("Invalid reset token", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        assertNull(shadowOf(reset).getNextStartedActivity());
        // A wrong token leaves the old password in force.
        assertFalse(serverLogin("alice@example.com", "newpass1"));
        assertTrue(serverLogin("alice@example.com", "secret1"));
    }
}
