/*
 * Stands in for a real phone under Robolectric: launch sets the Wi-Fi, location and connection
 * state on the shadows, then drives the manifest's launcher activity through create, start, resume
 * and visible. Radio and Engine are shadows that Robolectric creates itself, so they reach the
 * running instance through the static current and schedule its reactions on the main looper via
 * later. runUntilIdle then runs those delayed tasks one by one, answering permission requests and
 * logging dialogs between them. Every event ends up as a line in lines, which tests assert on and
 * start prints.
 */
package it.ixdatec.viber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The start: launches the app as Android does, under Robolectric, which plays the phone here
 * (Wi-Fi radio, access points, location switch, permission answer, WebView engine). Run it with
 * mvn -q test -Dtest=Phone -Dwifi=off -Dnetworks=Home,ViBeR
 * and it prints the title, each status, dialog and WebView load, and the state after the pause.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Radio.class, Phone.Engine.class})
public class Phone {
    // Set by launch and read by the shadows; while it is null they only do what the stock shadows
    // do.
    static Phone current;

    // Each setting defaults from a system property of the same name, so a command-line run can
    // pick the scenario; tests assign them before launch.
    public String wifi = System.getProperty("wifi", "on");
    public String ssid = System.getProperty("ssid", "");
    public String networks = System.getProperty("networks", "ViBeR");
    public String location = System.getProperty("location", "on");
    public String permission = System.getProperty("permission", "grant");
    public String page = System.getProperty("page", "ok");

    public final List<String> lines = new ArrayList<>();
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
    // The dialog last logged, so a dialog that is still showing is not logged twice.
    private Dialog lastDialog;
    // The request already answered, so each permission request gets exactly one reply.
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        try {
            launch();
            runUntilIdle();
            pause();
        } finally {
            // Prints in finally so the lines recorded before a failure are still shown.
            lines.forEach(System.out::println);
        }
    }

    /** Sets the phone's state, then starts the launcher activity that the manifest names. */
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        current = this;
        // The state is set before the activity is built, so the app sees it from onCreate on.
        shadowOf(wifiManager).setWifiState(wifi.equals("on") ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        // Cleared first so no active network is left over; connect sets it again when a network is
        // joined.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        if (wifi.equals("on") && !ssid.isEmpty()) {
            connect(ssid);
            giveAddress();
        }
        shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLocationEnabled(location.equals("on"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is looked up from the launch intent, so the run follows whatever the
        // manifest names.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        activity = controller.create().get();
        say("title: " + activity.getTitle());
        ((TextView) activity.findViewById(R.id.loading_bottom_message_textView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // The watcher is attached after create, so only texts set from start onward are
                // logged; empty texts are skipped.
                if (s.length() > 0) say("status: " + s);
            }
        });
        controller.start().postCreate(null).resume().visible();
    }

    /** Runs the main looper forward, the app's delays included, until nothing is left to run. */
    public void runUntilIdle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 2000 cap ends the loop if tasks keep scheduling new ones.
        for (int task = 0; task < 2000; task++) {
            // A permission request or dialog produced by the last task is handled before the next
            // task runs.
            answerPermission();
            say(null);
            if (looper.getNextScheduledTaskTime().isZero()) return;
            // Moves the clock straight to the next task's time, so app delays pass without real
            // waiting.
            ShadowLooper.runMainLooperToNextTask();
        }
    }

    public void pause() {
        controller.pause();
        List<String> saved = new ArrayList<>();
        // Quotes are stripped and names joined by commas; with no saved network the line ends in
        // "saved " with a trailing space.
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) saved.add(config.SSID.replace("\"", ""));
        say("paused: wifi " + (wifiManager.isWifiEnabled() ? "on" : "off") + ", saved " + String.join(",", saved));
    }

    /** Adds a line; a dialog shown since the last line comes first. */
    void say(String line) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each dialog is logged once, and only while it is showing.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            lines.add("dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle) + " / " + text(dialog, android.R.id.message));
        }
        if (line != null) lines.add(line);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing view gives an empty string, so an untitled dialog logs as "dialog:  /
        // message".
        return view == null ? "" : view.getText().toString();
    }

    private void answerPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (permission.equals("grant")) {
            // Granted results stay 0, PERMISSION_GRANTED, and the grant is recorded on the
            // application so later permission checks pass; deny fills -1, PERMISSION_DENIED.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, -1);
        }
        // Delivered straight to the activity, as the system does after the user answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void later(Runnable runnable) {
        // 300 ms is the default reaction time of the simulated radio.
        later(runnable, 300);
    }

    static void later(Runnable runnable, long delay) {
        // Posted on the main looper, so it runs only when runUntilIdle or the looper idles
        // forward.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /** DHCP's part: the connection gets an IP address. */
    void giveAddress() {
        try {
            // Sets the address on whatever connection info is current, so every caller runs it
            // after connect.
            shadowOf(wifiManager.getConnectionInfo()).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean inRange(String name) {
        // Quotes are stripped from the list, so a quoted name in networks still counts as in
        // range.
        return Arrays.asList(networks.replace("\"", "").split(",")).contains(name);
    }

    /** Puts the phone on the network name: its connection info and active network become that Wi-Fi. */
    void connect(String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs in quotes, so the name is wrapped here.
        shadowOf(info).setSSID("\"" + name + "\"");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        // No address yet; the active network becomes a connected Wi-Fi one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Wi-Fi turned on: the phone rejoins ssid at once, address and all, or else starts scanning. */
    void turnedOn() {
        if (ssid.isEmpty()) {
            // With no network to rejoin, the phone only reports that it is scanning; scan results
            // wait for startScan.
            supplicant(SupplicantState.SCANNING);
            return;
        }
        connect(ssid);
        giveAddress();
        supplicant(SupplicantState.COMPLETED);
    }

    void supplicant(SupplicantState state) {
        // Cast so putExtra takes the Parcelable overload for the supplicant state.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
    }

    void scanned() {
        List<ScanResult> results = new ArrayList<>();
        // Names are used as given, quotes included, unlike in inRange.
        for (String name : networks.split(",")) {
            ScanResult result = new ScanResult();
            result.SSID = name;
            result.BSSID = "02:00:00:00:00:01";
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    void enabled(WifiConfiguration config) {
        // A network that is not in range is never joined and nothing is broadcast.
        if (config == null || !inRange(config.SSID.replace("\"", ""))) return;
        connect(config.SSID.replace("\"", ""));
        supplicant(SupplicantState.COMPLETED);
        // The address arrives 300 ms after the connection, so the app first sees a connection
        // without an IP address.
        later(this::giveAddress);
    }

    /** The Wi-Fi radio: turning on, scans and joining a saved network answer as Android does. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            // Read before the change, so only an off-to-on switch triggers turnedOn.
            boolean wasEnabled = isWifiEnabled();
            boolean result = super.setWifiEnabled(enabled);
            if (enabled && !wasEnabled && current != null) later(current::turnedOn);
            return result;
        }

        @Implementation
        protected boolean startScan() {
            if (current != null) later(current::scanned);
            return super.startScan();
        }

        @Implementation
        protected boolean enableNetwork(int networkId, boolean attemptConnect) {
            // Looked up now, before super runs, and handed to enabled 300 ms later.
            WifiConfiguration config = getWifiConfiguration(networkId);
            if (current != null) later(() -> current.enabled(config));
            return super.enableNetwork(networkId, attemptConnect);
        }
    }

    /** The WebView engine: a page load reports progress up to 100 and finishes, or fails for page=error. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @RealObject WebView view;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (current == null) return;
            current.say("webview: " + url);
            // about:blank never fails, so blanking the view after an error loads cleanly.
            boolean fails = current.page.equals("error") && !url.equals("about:blank");
            // Timeline from the load: started at 100 ms, progress steps at 200, 300 and 400 ms,
            // finished at 500 ms; a failing load gets 10% at 200 ms and the error at 300 ms.
            later(() -> client().onPageStarted(view, url, null), 100);
            int[] steps = fails ? new int[]{10} : new int[]{10, 60, 100};
            for (int step = 0; step < steps.length; step++) {
                int progress = steps[step];
                later(() -> {
                    if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, progress);
                }, 200 + 100 * step);
            }
            later(() -> {
                if (fails) client().onReceivedError(view, request(url), new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "host lookup failed"; }
                });
                else client().onPageFinished(view, url);
            }, 200 + 100 * steps.length);
        }

        private WebViewClient client() {
            // Falls back to a plain WebViewClient so the callbacks still run when the app set
            // none.
            return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        }

        private static WebResourceRequest request(String url) {
            // A main-frame GET for url with no headers, no redirect and no gesture.
            return new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            };
        }
    }
}
