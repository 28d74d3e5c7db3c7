package app.drasalin;

import android.os.Looper;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.mukesh.tinydb.TinyDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in API server for the tests, started once, with fresh seed data for each test. */
final class Api {
    private static ApiServer server;

    static void fresh() {
        if (server == null) {
            server = ApiServer.start(0, null);
            System.setProperty("drasalin.api.url", "http://localhost:" + server.port() + "/api/");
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
