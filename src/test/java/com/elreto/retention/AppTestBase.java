/*
 * Base for the Robolectric tests. Before each test, it starts a BackendServer on a free port and
 * routes this JVM's HTTP traffic to it. It also sets a device model and a serial number. After
 * each test, it stops the server and clears the proxy properties so the next test starts clean.
 * Helpers send requests to the server directly, register an account, pump the main looper until a
 * condition holds, and start activities.
 */
package com.elreto.retention;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/**
 * Starts the backend stand-in for each test, points the app at it through the proxy settings and
 * gives the host a supported device model.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports later.
        server = new BackendServer(0, "Philippines");
        server.proxyThisJvm();
        ShadowBuild.setModel("WV8-L");
        // SERIAL is a static final field, so it is written through reflection rather than
        // assigned.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL-1");
    }

    @After
    public void stopBackend() throws IOException {
        server.stop();
        // Clearing these keeps later code from sending traffic to a server that is no longer
        // listening.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Sends a request straight to the stand-in, as another client would; returns the answer. */
    protected String call(String path, String data) throws IOException {
        // Goes straight to the server's own address, as another client would.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        if (data != null) {
            connection.setDoOutput(true);
            // setDoOutput turns this into a POST whose body is the form field data=<URL-encoded
            // JSON>.
            connection.getOutputStream().write(("data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers an account of Ana Cruz from Mandaue, Cebu, Philippines; returns its uid. */
    protected String registerUser(String email, String password, String productId) throws IOException {
        String answer = call("registration-app.php", "{\"fname\":\"Ana\",\"lname\":\"Cruz\",\"fullname\":\"Ana Cruz\","
                + "\"city\":\"Mandaue\",\"prov\":\"Cebu\",\"address\":\"Rizal St\",\"houseno\":\"12\","
                + "\"country\":\"Philippines\",\"bday\":\"1990-5-17\",\"mobileno\":\"09171234567\","
                + "\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"pID\":\"" + productId + "\",\"fb\":0}");
        // The uid is taken as the text after the last space: an answer ending in "... 17" gives
        // "17".
        return answer.substring(answer.lastIndexOf(' ') + 1);
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there) or 10 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // idleFor advances the looper clock 20 ms and runs the tasks due by then; the sleep
            // gives network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the intent out; the result is null if nothing
        // starts within 10 s.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
