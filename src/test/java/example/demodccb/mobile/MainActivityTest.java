/*
 * Robolectric tests that run MainActivity against an HTTP server on a free loopback port. Each
 * test sets the status and body the server will answer with, then presses a button through click.
 * It then checks the status line, the request the server recorded, and the newest log lines under
 * the analytics and marketing tags. Views are found by index in the activity's column: 1 URL, 2
 * customer ID, 3 load, 4 and 5 switches, 6 save, 7 status.
 */
package example.demodccb.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each request is stored as method, URI and body joined by spaces, in arrival order, so
     * received.get(0) is the first call the app made.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    private int code = 200;
    /**
     * Must be set before any request arrives, because the handler encodes it as the response body.
     */
    private String reply;
    private MainActivity activity;
    private ViewGroup col;

    @Before
    public void start() throws Exception {
        // Port 0 has the system pick a free port; click reads it back from getAddress to build the
        // URL it types in.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = reply.getBytes(UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so the declared
            // length matches the bytes written.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reaches past the content frame and its first child to the column whose children the
        // index-based helpers use.
        col = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String text(int child) {
        return ((TextView) col.getChildAt(child)).getText().toString();
    }

    // Types into the two fields, clicks the button and waits for the status line to change.
    private String click(int button, String customer) throws InterruptedException {
        ((EditText) col.getChildAt(1)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ((EditText) col.getChildAt(2)).setText(customer);
        String before = text(7);
        col.getChildAt(button).performClick();
        // Polls at most 1000 times at 10 ms, about ten seconds, idling the main looper so UI work
        // posted from the request can update the status; if nothing changes, the old text is
        // returned.
        for (int i = 0; i < 1000 && text(7).equals(before); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return text(7);
    }

    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // The last entry is the newest; an empty list for the tag makes this throw.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startsWithItsScreen() {
        assertEquals("Demo DCCB", activity.getString(R.string.app_name));
        assertEquals("Demo DCCB Pune (simulated)\nTracking choices", text(0));
        assertEquals(BuildConfig.BANK_URL, text(1));
        assertEquals("Customer ID", ((EditText) col.getChildAt(2)).getHint().toString());
        assertEquals("Load my choice", text(3));
        assertEquals("Analytics (how the app is used)", text(4));
        assertEquals("Marketing (offers on other apps and sites)", text(5));
        assertEquals("Save my choice", text(6));
        assertEquals("Your choice is your account's: the website uses the same one.", text(7));
    }

    @Test
    public void loadsTheCustomersChoiceAndAppliesIt() throws Exception {
        reply = "{\"preferences\":{\"analytics\":true,\"marketing\":false,\"functional\":true}}";
        assertEquals("Loaded from your account. Analytics on, marketing off.", click(3, " c123 "));
        // A GET carries no body, which leaves the trailing space; " c123 " was trimmed and
        // upper-cased to C123.
        assertEquals("GET /mobile-api/tracking?customer_id=C123 ", received.get(0));
        assertTrue(((Switch) col.getChildAt(4)).isChecked());
        assertFalse(((Switch) col.getChildAt(5)).isChecked());
        assertEquals("setAnalyticsCollectionEnabled true", lastLog("FirebaseAnalytics"));
        assertEquals("setAdvertiserIDCollectionEnabled false", lastLog("FacebookSdk"));
    }

    @Test
    public void savesBothSwitchesAndShowsTheAnswer() throws Exception {
        ((Switch) col.getChildAt(5)).setChecked(true);
        reply = "{\"preferences\":{\"analytics\":false,\"marketing\":true,\"functional\":true}}";
        assertEquals("Saved to your account; the website follows it. Analytics off, marketing on.", click(6, "c7"));
        assertEquals("PUT /mobile-api/tracking {\"customer_id\":\"C7\",\"categories\":"
                + "{\"analytics\":false,\"marketing\":true,\"functional\":true}}", received.get(0));
        assertEquals("setAnalyticsCollectionEnabled false", lastLog("FirebaseAnalytics"));
        assertEquals("setAdvertiserIDCollectionEnabled true", lastLog("FacebookSdk"));
    }

    @Test
    public void showsTheServersDetailOnAnError() throws Exception {
        code = 400;
        reply = "{\"detail\":\"customer_id is required\"}";
        // The status joins the HTTP code with the detail field from the error body.
        assertEquals("Could not load: HTTP 400 customer_id is required", click(3, ""));
    }
}
