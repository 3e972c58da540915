/*
 * An Android activity that builds its form in code, then reads and writes a customer's analytics
 * and marketing choices through a JSON HTTP API on one background thread. Load sends a GET with
 * the customer id. Save sends a PUT with the two switch states and functional set true. Both pass
 * the reply's preferences object to show, which goes back to the main thread to set the switches,
 * turn Firebase Analytics and Facebook SDK collection on or off, and report status. Request
 * failures are also posted to the main thread as status text.
 */
package example.demodccb.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Minimal mobile app: a customer loads and updates their tracking choices
 * against the bank's server, the same record the website reads.
 */
public class MainActivity extends Activity {

    /**
     * One worker thread runs requests in submission order, so a load and a save started close
     * together never overlap; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results to the main thread, since views may only be changed there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText bank;
    private EditText customer;
    private TextView status;
    private Switch analytics;
    private Switch marketing;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; at a density of 2.0 this gives 32.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Demo DCCB Pune (simulated)\nTracking choices");
        title.setTextSize(20);
        col.addView(title);

        // Prefilled with the build's bank host; base reads the field fresh on every request, so an
        // edit takes effect on the next load or save.
        bank = field(col, "Bank server", BuildConfig.BANK_URL);
        customer = field(col, "Customer ID", "");

        Button load = new Button(this);
        load.setText("Load my choice");
        col.addView(load);

        analytics = new Switch(this);
        analytics.setText("Analytics (how the app is used)");
        col.addView(analytics);
        marketing = new Switch(this);
        marketing.setText("Marketing (offers on other apps and sites)");
        col.addView(marketing);

        Button save = new Button(this);
        save.setText("Save my choice");
        col.addView(save);

        status = new TextView(this);
        status.setText("Your choice is your account's: the website uses the same one.");
        col.addView(status);

        ScrollView sv = new ScrollView(this);
        sv.addView(col, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sv);

        load.setOnClickListener(v -> load());
        save.setOnClickListener(v -> save());
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    private EditText field(LinearLayout col, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        col.addView(e);
        return e;
    }

    private String base() {
        return bank.getText().toString().replaceAll("/+$", "") + "/mobile-api";
    }

    private void load() {
        // Read on the main thread before the hand-off, then trimmed and uppercased, so " ab12 " is
        // sent as "AB12"; it is URL-encoded in the query below.
        String cif = customer.getText().toString().trim().toUpperCase();
        io.execute(() -> {
            try {
                // optJSONObject yields null when the reply has no preferences object, and show
                // then treats both choices as off.
                JSONObject prefs = call("GET",
                        base() + "/tracking?customer_id=" + URLEncoder.encode(cif, "UTF-8"), null)
                        .optJSONObject("preferences");
                show(prefs, "Loaded from your account");
            } catch (Exception e) {
                ui.post(() -> status.setText("Could not load: " + e.getMessage()));
            }
        });
    }

    private void save() {
        String cif = customer.getText().toString().trim().toUpperCase();
        // Switch states are captured here, on the main thread, so the worker sends the values as
        // they were at click time.
        boolean analyticsOn = analytics.isChecked();
        boolean marketingOn = marketing.isChecked();
        io.execute(() -> {
            try {
                // functional is always sent as true; the screen has no switch for it.
                JSONObject cats = new JSONObject()
                        .put("analytics", analyticsOn)
                        .put("marketing", marketingOn)
                        .put("functional", true);
                JSONObject prefs = call("PUT", base() + "/tracking",
                        new JSONObject().put("customer_id", cif).put("categories", cats).toString())
                        .optJSONObject("preferences");
                show(prefs, "Saved to your account; the website follows it");
            } catch (Exception e) {
                ui.post(() -> status.setText("Could not save: " + e.getMessage()));
            }
        });
    }

    // Render the server's answer and apply it to the real SDK controls.
    private void show(JSONObject prefs, String what) {
        // Computed on the worker thread; a missing object or key counts as false.
        boolean analyticsOn = prefs != null && prefs.optBoolean("analytics");
        boolean marketingOn = prefs != null && prefs.optBoolean("marketing");
        ui.post(() -> {
            analytics.setChecked(analyticsOn);
            marketing.setChecked(marketingOn);
            // Applied after the switches are set, so SDK collection matches what the screen shows.
            apply(analyticsOn, marketingOn);
            status.setText(what + ". Analytics " + (analyticsOn ? "on" : "off")
                    + ", marketing " + (marketingOn ? "on" : "off") + ".");
        });
    }

    /** Turns collection on or off in the analytics and marketing SDKs. */
    private void apply(boolean analyticsOn, boolean marketingOn) {
        // Each SDK block has its own catch of any Throwable, so a failure in the Firebase call
        // does not stop the Facebook calls.
        try {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticsOn);
        } catch (Throwable ignored) {
        }
        try {
            FacebookSdk.setAutoLogAppEventsEnabled(marketingOn);
            FacebookSdk.setAdvertiserIDCollectionEnabled(marketingOn);
        } catch (Throwable ignored) {
        }
    }

    private static JSONObject call(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Allows up to 10 s to connect and 15 s to read; a timeout throws, and the caller shows it
        // as "Could not load" or "Could not save".
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("content-type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Replies with status 400 or above are read from the error stream, which can be null; the
        // body is then treated as empty.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        try {
            while (in != null && (n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        } finally {
            if (in != null) in.close();
            connection.disconnect();
        }
        // An empty body parses as {}, so the result has no preferences and both choices read as
        // off; a body that is not JSON throws here instead.
        JSONObject out = new JSONObject(buf.size() > 0 ? buf.toString("UTF-8") : "{}");
        // The message carries the server's detail field, or nothing after the code if that field
        // is absent, e.g. "HTTP 404 " plus the detail.
        if (code >= 400) throw new Exception("HTTP " + code + " " + out.optString("detail"));
        return out;
    }
}
