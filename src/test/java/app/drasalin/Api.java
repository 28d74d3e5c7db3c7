package app.drasalin;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.mukesh.tinydb.TinyDB;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in API server for the tests, started once, with fresh seed data for each test. */
final class Api {
    private static ApiServer server;
    private static int port;

    static void fresh() {
        if (server == null) {
            server = ApiServer.start(port, null);
            port = server.port();
            System.setProperty("drasalin.api.url", "http://localhost:" + port + "/api/");
        }
        server.reset();
        // FacebookSdk keeps the Application of the first test (it initializes once per JVM), and
        // some fragments read TinyDB through it: give it this test's.
        try {
            Field context = FacebookSdk.class.getDeclaredField("applicationContext");
            context.setAccessible(true);
            context.set(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the server, as a lost network does; fresh() starts it again on the same port. */
    static void offline() {
        server.stop();
        server = null;
    }

    /** Logs in through LoginActivity, as a user does. */
    static void login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mEmail)).setText(email);
        ((EditText) login.findViewById(R.id.mPassword)).setText(password);
        login.findViewById(R.id.mSubmit).performClick();
        await(() -> login.isFinishing());
        if (!new TinyDB(RuntimeEnvironment.getApplication()).getBoolean("isLogin")) {
            fail("login failed");
        }
    }

    /** Calls the stand-in server directly, to see what it holds (form: url-encoded fields or null). */
    static JSONObject call(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The product names that a product list's rows show. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }
}
