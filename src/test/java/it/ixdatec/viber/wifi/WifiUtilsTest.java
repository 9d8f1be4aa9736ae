/*
 * Robolectric tests of WifiUtils: one pushes supplicant state broadcasts through its receivers and
 * checks what reaches the callback, and the other advances the main looper clock to find when the
 * IP address wait gives up.
 */
package it.ixdatec.viber.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.ixdatec.viber.receiver.CallbackReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void supplicant(SupplicantState state) {
        // Delivers the broadcast, then idles the main looper so registered receivers run before
        // the test's next step.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void supplicantMonitorReportsOnlyCompletedAsConnectedAndStopsAfterFirstChange() {
        List<Boolean> results = new ArrayList<>();
        CallbackReceiver first = WifiUtils.createSupplicantReceiver(results::add, true);
        WifiUtils.registerConnectionReceiver(app, first);
        supplicant(SupplicantState.ASSOCIATING);
        supplicant(SupplicantState.COMPLETED);
        WifiUtils.registerConnectionReceiver(app, WifiUtils.createSupplicantReceiver(results::add, true));
        supplicant(SupplicantState.COMPLETED);
        // One value per receiver: the first reports ASSOCIATING as false and then ignores the
        // following COMPLETED, while the second reports COMPLETED as true.
        assertEquals(Arrays.asList(false, true), results);
    }

    @Test
    public void ipAddressWaitGivesUpWithNullAfterFourteenChecks() {
        List<String> results = new ArrayList<>();
        WifiUtils.requestIpAddress(app, results::add);
        // Nothing may arrive at 6999 ms; the null result must land exactly at 7000 ms.
        ShadowLooper.idleMainLooper(6999, TimeUnit.MILLISECONDS);
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList((String) null), results);
    }
}
