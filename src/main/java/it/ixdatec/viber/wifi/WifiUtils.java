package it.ixdatec.viber.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import it.ixdatec.viber.model.SugoiWifiInfo;
import it.ixdatec.viber.receiver.CallbackReceiver;

import java.util.List;

/**
 * Tools to deal with Wifi.
 * This is a collection of utilities that helps in the implementation of some common operations such as
 * looking for new aps, connect to a certain network etc...
 */
public class WifiUtils {

    public interface IpAddressCallback {
        void onIpAddressObtained(String ipAddress);
    }

    public interface ScanResultsCallback {
        void onScanResults(List<ScanResult> scanResults);
    }

    public interface ConnectionStateCallback {
        void onConnectionResult(boolean success);
    }

    /**
     * Returns if the wifi is enabled.
     *
     * @param context
     */
    public static boolean isWifiEnabled(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Enable the wifi.
     *
     * @param context
     * @return Returns true if enabled succeeded, false otherwise.
     */
    public static boolean enableWifi(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * Disable the wifi if there is no active network or the active network is the wifi.
     *
     * @param context
     * @return Returns true if disabling succeeded, false otherwise.
     */
    public static boolean disableWifi(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Wifi is turned off only when nothing is connected or wifi carries the active network;
        // otherwise the state is left unchanged and false is returned.
        if (activeNetworkInfo == null || (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            return wifiManager.setWifiEnabled(false);
        } else {
            return false;
        }
    }

    /**
     * Create a base configuration for connecting to a network.
     * This function should be used only for networks secured via WPA-PSK.
     *
     * @param context
     * @param networkSSID
     * @param networkPass
     * @return Returns the result of the last reconnect request.
     */
    public static boolean connectNetwork(final Context context, final String networkSSID,
                                         final String networkPass) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Log.d(WifiUtils.class.getSimpleName(), "connectNetwork");

        //create the initial configuration object.
        WifiConfiguration wfc = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase in double quotes, so MyNet becomes
        // "MyNet" with the quote characters included.
        wfc.SSID = String.format("\"%s\"", networkSSID);
        wfc.preSharedKey = String.format("\"%s\"", networkPass);

        //add to the current wifi configuration in the system.
        int netID = wifiManager.addNetwork(wfc);

        wifiManager.disconnect();
        wifiManager.enableNetwork(netID, true);

        wifiManager.reconnect();

        // Only the second reconnect's result is returned; the outcome of addNetwork and
        // enableNetwork is not checked.
        return wifiManager.reconnect();
    }

    /**
     * Start a scan for available AP that returns the results in the callback.
     *
     * @param context
     * @param callback The scan results.
     */
    public static void startWifiScan(final Context context, final ScanResultsCallback callback) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Log.d(WifiUtils.class.getSimpleName(), "startWiFiScan");

        // The receiver is registered before the scan starts so the results broadcast cannot arrive
        // unheard; with true it unregisters after the first results.
        registerScanReceiver(context, createScanResultsReceiver(new ScanResultsCallback() {
            @Override
            public void onScanResults(List<ScanResult> scanResults) {
                Log.d(WifiUtils.class.getSimpleName(), "startWiFiScan -> onReceive");
                callback.onScanResults(wifiManager.getScanResults());
            }
        }, true));

        wifiManager.startScan();
    }

    /**
     * Waits for a valid ip address on the wifi and returns it in the callback, or null if none was obtained.
     *
     * @param context
     * @param callback
     */
    public static void requestIpAddress(final Context context, final IpAddressCallback callback) {
        requestIpAddressWithRetry(context, callback, 0);
    }

    private static void requestIpAddressWithRetry(final Context context, final IpAddressCallback callback, final int laps) {
        Log.d(WifiUtils.class.getSimpleName(), "[1] notifyIpAddressObtained -> laps -> " + (laps + 1));

        // Laps 0 to 13 each schedule one check 500 ms later, so up to 14 checks, about 7 seconds,
        // before the callback gets null.
        if ((laps + 1) < 15) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    String ipAddress = WifiUtils.getWifiInfo(context).getIpAddress();
                    Log.d(WifiUtils.class.getSimpleName(), "[2] notifyIpAddressObtained -> ipAddress -> " + ipAddress);

                    if (!TextUtils.isEmpty(ipAddress) && !ipAddress.equals("0.0.0.0")) {
                        callback.onIpAddressObtained(ipAddress);
                    } else {
                        // Let's try it again
                        requestIpAddressWithRetry(context, callback, laps + 1);
                    }
                }
            };

            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one; the retries then run on that same thread.
            new Handler().postDelayed(r, 500L);
        } else {
            callback.onIpAddressObtained(null);
        }
    }

    /**
     * @param context
     * @return Wifi info.
     */
    public static SugoiWifiInfo getWifiInfo(final Context context) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        SugoiWifiInfo sugoiWifiInfo = new SugoiWifiInfo();
        sugoiWifiInfo.loadFromWifiInfo(wifiManager.getConnectionInfo());
        return sugoiWifiInfo;
    }

    /**
     * Scan results receiver.
     *
     * @param callback
     * @param unregisterAfterFirst If true the receiver unregisters itself after the first results.
     */
    public static CallbackReceiver createScanResultsReceiver(final ScanResultsCallback callback, final boolean unregisterAfterFirst) {

        // Held in a final local so the callback can unregister its own receiver.
        final CallbackReceiver receiver = new CallbackReceiver();

        receiver.setCallback(new CallbackReceiver.ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(WifiUtils.class.getSimpleName(), "Scan results -> onReceive");

                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    Log.d(WifiUtils.class.getSimpleName(), "SCAN_RESULTS_AVAILABLE_ACTION");
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    callback.onScanResults(wifiManager.getScanResults());

                    // The receiver unregisters itself only when unregisterAfterFirst is true;
                    // otherwise the caller must unregister it.
                    if (unregisterAfterFirst)
                        unregisterWifiReceiver(context, receiver);
                }
            }
        });
        return receiver;
    }

    /**
     * Connection (supplicant) state receiver.
     *
     * @param callback
     * @param unregisterAfterFirst If true the receiver unregisters itself after the first state change.
     */
    public static CallbackReceiver createSupplicantReceiver(final ConnectionStateCallback callback, final boolean unregisterAfterFirst) {

        final CallbackReceiver receiver = new CallbackReceiver();
        receiver.setCallback(new CallbackReceiver.ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(WifiUtils.class.getSimpleName(), "Connection changed -> onReceive");
                String action = intent.getAction();
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    Log.d(WifiUtils.class.getSimpleName(), "SUPPLICANT_STATE_CHANGED_ACTION");
                    SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Success means only the COMPLETED state; every other state, intermediate ones
                    // included, is reported as false.
                    callback.onConnectionResult(SupplicantState.isValidState(supl_state) && supl_state == SupplicantState.COMPLETED);

                    // With unregisterAfterFirst true the receiver stops after the first supplicant
                    // change, even if that change was not COMPLETED.
                    if (unregisterAfterFirst)
                        unregisterWifiReceiver(context, receiver);
                }
            }
        });
        return receiver;
    }

    /**
     * Registers a wifi receiver.
     *
     * @param context
     * @param callbacksReceiver
     */
    public static void registerScanReceiver(final Context context, final CallbackReceiver callbacksReceiver) {
        IntentFilter wifiScanFilter = new IntentFilter();
        // Only this action is delivered, matching the check inside createScanResultsReceiver.
        wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(callbacksReceiver, wifiScanFilter);
    }

    /**
     * Registers a wifi receiver.
     *
     * @param context
     * @param callbacksReceiver
     */
    public static void registerConnectionReceiver(final Context context, final CallbackReceiver callbacksReceiver) {
        IntentFilter wifiSupplicantFilter = new IntentFilter();
        // Only this action is delivered, matching the check inside createSupplicantReceiver.
        wifiSupplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(callbacksReceiver, wifiSupplicantFilter);
    }

    /**
     * Unregisters a this receiver.
     *
     * @param context
     * @param callbacksReceiver
     */
    public static void unregisterWifiReceiver(final Context context, final CallbackReceiver callbacksReceiver) {
        // A null receiver is ignored, and failures such as unregistering one that is not
        // registered are printed and swallowed, so repeated calls are harmless.
        try {
            if (callbacksReceiver != null)
                context.unregisterReceiver(callbacksReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove the network with that ssid.
     *
     * @param context
     * @param networkSsid
     */
    public static void removeNetwork(final Context context, final String networkSsid) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Log.d(WifiUtils.class.getSimpleName(), "removeNetwork");

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null list leaves nothing to remove.
        if (configuredNetworks != null) {
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                // Stored SSIDs carry surrounding quotes, so they are stripped before comparing
                // with the plain name; only the first match is removed.
                if (configuredNetwork.SSID.replaceAll("\"", "").equals(networkSsid)) {
                    boolean isRemoved = wifiManager.removeNetwork(configuredNetwork.networkId);
                    // Saved right after removal so the deletion persists in the stored
                    // configuration.
                    wifiManager.saveConfiguration();
                    Log.d(WifiUtils.class.getSimpleName(), networkSsid + " removed -> " + isRemoved);
                    break;
                }
            }
        }
    }
}
