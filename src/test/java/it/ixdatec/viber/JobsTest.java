/*
 * Drives the app through Phone. Each test sets the simulated Wi-Fi state, joined network, networks
 * in range, location switch, permission answer and page outcome, launches the launcher activity,
 * runs the main looper, and then checks the recorded lines and the shadow state. Status lines come
 * from the bottom message text, while dialogs and WebView loads are logged by Phone, so assertions
 * match those line formats exactly. The @Config shadows are needed here as in Phone, so the fake
 * radio and WebView engine answer the app.
 */
package it.ixdatec.viber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** One test a job of MainActivity, the app started from its manifest with Phone playing the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Radio.class, Phone.Engine.class})
public class JobsTest {
    // Its System-property defaults are overwritten by launch before each start.
    private final Phone phone = new Phone();

    // Arguments in order: Wi-Fi on or off, the network already joined (empty for none), the
    // comma-separated networks in range, location on or off, grant or deny, and ok or error for
    // page loads.
    private void launch(String wifi, String ssid, String networks, String location, String permission, String page)
            throws Exception {
        phone.wifi = wifi;
        phone.ssid = ssid;
        phone.networks = networks;
        phone.location = location;
        phone.permission = permission;
        phone.page = page;
        phone.launch();
    }

    // Builds the line Phone logs when the status text changes to the given string resource.
    private String status(int id) {
        return "status: " + phone.app.getString(id);
    }

    private String homePage() {
        return "webview: " + phone.app.getString(R.string.viber_url);
    }

    private String loadErrorDialog() {
        return "dialog: " + phone.app.getString(R.string.load_error_dialog_title) + " / "
                + phone.app.getString(R.string.load_error_dialog_message);
    }

    // Presses a button of the newest dialog, then lets the looper drain so the app's reaction is
    // logged.
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        phone.runUntilIdle();
    }

    // Matches expected as a subsequence: each line must occur after the previous match, and other
    // lines may come between. Example: lines a,b,c,b with expected b,b finds b at 1, then searches
    // c,b and finds it at 3.
    private static void assertInOrder(List<String> lines, String... expected) {
        int from = 0;
        for (String line : expected) {
            int found = lines.subList(from, lines.size()).indexOf(line);
            assertTrue(line + " not after line " + from + " of " + lines, found >= 0);
            from += found + 1;
        }
    }

    @Test
    public void launchShowsLayoutAndNameWithVersion() throws Exception {
        launch("on", "ViBeR", "ViBeR", "on", "grant", "ok");
        assertTrue(phone.app instanceof ViberApp);
        assertEquals("title: ViBeR 1.0", phone.lines.get(0));
        assertEquals("ViBeR 1.0", ((AppCompatActivity) phone.activity).getSupportActionBar().getTitle());
        assertTrue(phone.activity.findViewById(R.id.content_webView).isShown());
    }

    @Test
    public void onTargetNetworkLoadsHomePageAfterThreeSeconds() throws Exception {
        launch("on", "ViBeR", "ViBeR", "on", "grant", "ok");
        assertInOrder(phone.lines, status(R.string.checking_wifi), status(R.string.wifi_on),
                status(R.string.conected_to_viber_network));
        // The check ran at the start of the launch, which then moves the clock on by some frames.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(phone.lines.contains(homePage()));
        // 2900 plus 100 ms brings the clock to the three seconds, and the home page must be the
        // newest line then.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(homePage(), phone.lines.get(phone.lines.size() - 1));
    }

    @Test
    public void pageProgressUpdatesStatusAndHidesOverlayWhenDone() throws Exception {
        launch("on", "ViBeR", "ViBeR", "on", "grant", "ok");
        // Runs the engine's timed callbacks: progress 10, 60 and 100, then page finished.
        phone.runUntilIdle();
        assertInOrder(phone.lines, homePage(), "status: Loading contents 10%", "status: Loading contents 60%",
                "status: Loading contents 100%");
        assertEquals(100, ((ProgressBar) phone.activity.findViewById(R.id.loading_h_progressBar)).getProgress());
        assertEquals(View.GONE, phone.activity.findViewById(R.id.loading_container_relativeLayout).getVisibility());
        assertEquals(View.GONE, phone.activity.findViewById(R.id.loading_bottom_message_textView).getVisibility());
    }

    @Test
    public void pageErrorShowsFailureAndDialogAndBlanksWebView() throws Exception {
        launch("on", "ViBeR", "ViBeR", "on", "grant", "error");
        // With page=error the engine reports only 10% and then an error, while the about:blank
        // load that follows succeeds.
        phone.runUntilIdle();
        assertInOrder(phone.lines, homePage(), status(R.string.loading_contents_failed), loadErrorDialog(),
                "webview: about:blank");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedLocationPermissionLoadsHomePageWithoutScan() throws Exception {
        // Already on another network with the target in range; denying the permission must not
        // stop the home page from loading.
        launch("on", "Home", "ViBeR", "on", "deny", "ok");
        phone.runUntilIdle();
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(125, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertFalse(phone.lines.contains(status(R.string.checking_requirements)));
        assertTrue(phone.lines.contains(homePage()));
        // After pause and resume no new permission request may appear, yet the home page loads
        // again.
        int before = phone.lines.size();
        phone.controller.pause().resume();
        phone.runUntilIdle();
        assertSame(request, shadowOf(phone.activity).getLastRequestedPermission());
        assertTrue(phone.lines.subList(before, phone.lines.size()).contains(homePage()));
    }

    @Test
    public void scanFindsTargetConnectsWaitsForAddressAndRemovesItOnPause() throws Exception {
        // The in-range target name carries quotes: scan results pass them on as they are, while
        // Phone's range check strips them before joining.
        launch("on", "Home", "Home,\"ViBeR\"", "on", "grant", "ok");
        phone.runUntilIdle();
        assertEquals(125, shadowOf(phone.activity).getLastRequestedPermission().requestCode);
        WifiConfiguration added = phone.wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"ViBeR\"", added.SSID);
        assertEquals("\"" + phone.app.getString(R.string.viber_password) + "\"", added.preSharedKey);
        assertInOrder(phone.lines, status(R.string.looking_for_viber_network), status(R.string.viber_network_found),
                status(R.string.waiting_ip_address), status(R.string.ip_address_obtained),
                status(R.string.checking_wifi), status(R.string.conected_to_viber_network), homePage());
        // The added target configuration must no longer be saved, and Wi-Fi, on at launch, stays
        // on.
        phone.pause();
        assertEquals("paused: wifi on, saved ", phone.lines.get(phone.lines.size() - 1));
    }

    @Test
    public void targetNotInRangeOffersRetryThatChecksAgainAndWifiGoesOffOnPause() throws Exception {
        // Wi-Fi off, nothing joined and only Home in range, so the target can never be found.
        launch("off", "", "Home", "on", "grant", "ok");
        phone.runUntilIdle();
        assertInOrder(phone.lines, status(R.string.viber_network_not_found), loadErrorDialog());
        int before = phone.lines.size();
        // The positive button retries, which repeats the whole check and ends in the same dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertInOrder(phone.lines.subList(before, phone.lines.size()), status(R.string.checking_wifi),
                status(R.string.viber_network_not_found), loadErrorDialog());
        phone.pause();
        assertEquals("paused: wifi off, saved ", phone.lines.get(phone.lines.size() - 1));
    }

    @Test
    public void locationOffShowsDialogWhosePositiveButtonOpensSettings() throws Exception {
        // The location dialog has no title, which is why the logged line has nothing before the
        // slash.
        launch("on", "Home", "ViBeR", "off", "grant", "ok");
        phone.runUntilIdle();
        assertTrue(phone.lines.contains("dialog:  / " + phone.app.getString(R.string.gps_dialog_message)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pausing and resuming shows the dialog again, so its positive button can be tested.
        phone.controller.pause().resume();
        phone.runUntilIdle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiOffIsTurnedOnAndOffAgainOnPause() throws Exception {
        // With nothing joined, turning Wi-Fi on makes Phone report scanning rather than rejoin a
        // network.
        launch("off", "", "ViBeR", "on", "grant", "ok");
        phone.runUntilIdle();
        assertInOrder(phone.lines, status(R.string.wifi_off), status(R.string.checking_wifi),
                status(R.string.wifi_on), status(R.string.viber_network_found), homePage());
        phone.pause();
        assertEquals("paused: wifi off, saved ", phone.lines.get(phone.lines.size() - 1));
    }

    @Test
    public void wifiTurnedOnRejoiningAnotherNetworkWithAnAddressGoesOnToTheTarget() throws Exception {
        // Turning Wi-Fi on rejoins Home with an address at once, and the flow must still move on
        // to the target.
        launch("off", "Home", "Home,ViBeR", "on", "grant", "ok");
        phone.runUntilIdle();
        assertInOrder(phone.lines, status(R.string.waiting_ip_address), status(R.string.checking_wifi),
                status(R.string.viber_network_found), homePage());
    }

    @Test
    public void pauseKeepsWifiOnWhileAnotherNetworkIsActiveAndKeepsOtherSavedNetworks() throws Exception {
        // A saved network that exists before launch, which pause must leave in place.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        phone.wifiManager.addNetwork(home);
        launch("off", "", "ViBeR", "on", "grant", "ok");
        phone.runUntilIdle();
        // Set after the launch, which clears the active network, so that at pause mobile data is
        // the active connection.
        shadowOf(phone.connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        phone.pause();
        assertEquals("paused: wifi on, saved Home", phone.lines.get(phone.lines.size() - 1));
    }
}
