/*
 * Makes sure the device is on one Wi-Fi network, named by R.string.viber_ssid, and then shows the
 * R.string.viber_url page in a WebView. Every onResume runs checkWifi. With Wi-Fi off, it
 * registers a connection monitor and switches Wi-Fi on. On the target network, it loads the page
 * after three seconds. On any other network, it gets the location permission, scans, and connects
 * with the stored password, after which the monitor runs checkWifi again. Status text and progress
 * appear on a loading overlay, and failures show a dialog whose retry button calls checkWifi;
 * onPause forgets the network and switches Wi-Fi off again if the first check found it off.
 */
package it.ixdatec.viber.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.ixdatec.viber.R;
import it.ixdatec.viber.model.SugoiWifiInfo;
import it.ixdatec.viber.receiver.CallbackReceiver;
import it.ixdatec.viber.wifi.LocationHelper;
import it.ixdatec.viber.wifi.WifiUtils;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private final String logTag = MainActivity.class.getSimpleName();
    private WebView webView;
    private AlertDialog dialog;
    /**
     * Address given to fillWebView; null or empty means the default R.string.viber_url page.
     */
    private String pendingUrl;
    /**
     * Set by both WebView callbacks from whether pendingUrl is non-empty at that moment.
     */
    private Boolean settingsPageShown;
    /**
     * Wi-Fi state seen by the first checkWifi only; it stays null until then, so later checks made
     * after this class switched Wi-Fi on do not overwrite it. onPause unboxes it, so it relies on
     * onResume having run checkWifi first.
     */
    private Boolean wifiWasOn;
    /**
     * True once the user has denied the location permission, so later checks do not ask again.
     */
    private boolean locationPermissionDenied;

    //region UI

    private void showStatusWithArgs( int messageStringId, Object... args ) {
        // args is null only when a null array itself is passed; the single null element sent by
        // showStatus still takes the formatting branch. Either way, the whole loading overlay is
        // made visible.
        TextView statusTextView = findViewById( R.id.loading_bottom_message_textView );
        //noinspection ConstantConditions
        if ( args != null ) {
            statusTextView.setText( getString( messageStringId, args ) );
        } else {
            statusTextView.setText( messageStringId );
        }
        statusTextView.setVisibility( View.VISIBLE );
        setLoadingVisible( true );
    }

    private AlertDialog showDialog( int messageStringId, int positiveButtonLabelId, int negativeButtonLabelId,
                                final DialogInterface.OnClickListener positiveButtonListener,
                                final DialogInterface.OnClickListener negativeButtonListener ) {
        return createDialog( null, messageStringId, positiveButtonLabelId, negativeButtonLabelId,
                positiveButtonListener, negativeButtonListener );
    }

    private AlertDialog createDialog( Integer titleStringId, int messageStringId, int positiveButtonLabelId,
                                  int negativeButtonLabelId,
                                  final DialogInterface.OnClickListener positiveButtonListener,
                                  final DialogInterface.OnClickListener negativeButtonListener ) {
        // The title is optional: showDialog passes null, and only the load-error dialog sets one.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
        if ( titleStringId != null )
            alertDialog.setTitle( titleStringId );
        alertDialog.setMessage( messageStringId );
        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialog.setCancelable( false );
        alertDialog.setPositiveButton( positiveButtonLabelId, positiveButtonListener );
        alertDialog.setNegativeButton( negativeButtonLabelId, negativeButtonListener );

        // Only one dialog is kept in the field; a visible earlier one is dismissed before the new
        // one replaces it.
        if ( dialog != null && dialog.isShowing() )
            dialog.dismiss();
        dialog = alertDialog.create();
        dialog.show();

        return dialog;
    }

    private void setLoadingVisible( final boolean visible ) {
        RelativeLayout loadingRelativeLayout
                = findViewById( R.id.loading_container_relativeLayout );
        loadingRelativeLayout.setVisibility( visible ? View.VISIBLE : View.GONE );
    }

    private void setLoadingVisibleDelayed( final boolean visible, int delay ) {
        // The Handler binds to the calling thread's looper, the main thread for both WebView
        // callers. Nothing cancels a posted change, so it runs after delay milliseconds whatever
        // was shown meanwhile.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                setLoadingVisible( visible );
            }
        }, delay );
    }

    private AlertDialog showLoadErrorDialog() {
        return showLoadErrorDialogWithListeners( null, null );
    }

    private AlertDialog showLoadErrorDialogWithListeners( DialogInterface.OnClickListener positiveButtonListener,
                                                      DialogInterface.OnClickListener negativeButtonListener ) {
        // Null listeners fall back to defaults: the positive button retries the whole flow through
        // checkWifi, and the negative one only closes the dialog.
        return createDialog( R.string.load_error_dialog_title, R.string.load_error_dialog_message,
                R.string.load_error_dialog_positive_button, R.string.load_error_dialog_negative_button,
                positiveButtonListener != null ? positiveButtonListener :
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                checkWifi();
                            }
                        },
                negativeButtonListener != null ? negativeButtonListener :
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                            }
                        }
        );
    }

    private void setLoadingProgress( int progress ) {
        ProgressBar loadingProgressBar = findViewById( R.id.loading_h_progressBar );
        loadingProgressBar.setProgress( progress );

        // The bar is hidden by resetProgressBar and is shown again by the first progress update.
        if ( loadingProgressBar.getVisibility() != View.VISIBLE )
            loadingProgressBar.setVisibility( View.VISIBLE );

        setLoadingVisible( true );
    }

    private void showStatus( int messageStringId ) {
        // Casting null to Object makes it one vararg element instead of a null array, so getString
        // is called with that null as its only format argument.
        showStatusWithArgs( messageStringId, ( Object ) null );
    }

    private void hideBottomMessage() {
        TextView statusTextView = findViewById( R.id.loading_bottom_message_textView );
        statusTextView.setText( "" );
        statusTextView.setVisibility( View.GONE );
    }

    //endregion UI

    //region WEBVIEW

    private void fillWebView( String url ) {
        Log.d( MainActivity.class.getSimpleName(), "fillWebView" );
        // Stored so the later loadUrl, and the callbacks reading it, see the requested address.
        this.pendingUrl = url;
        // Starts the status text at 0 percent and hides the bar until the WebView reports
        // progress.
        showStatusWithArgs( R.string.loading_contents, 0 );
        resetProgressBar();

        // The first call, and the first call after resetWebView nulls the field, finds the view
        // and installs settings and both clients. Later calls reuse them and only load the new
        // address.
        if ( webView == null ) {
            webView = findViewById( R.id.content_webView );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 1" );
            // JavaScript is on, zoom controls and zooming are off, and pages get no geolocation.
            webView.getSettings().setJavaScriptEnabled( true );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 2" );
            webView.getSettings().setBuiltInZoomControls( false );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 3" );
            webView.getSettings().setSupportZoom( false );
            webView.getSettings().setGeolocationEnabled( false );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 4" );
            webView.setWebChromeClient( new WebChromeClient() {
                @Override
                public void onProgressChanged( WebView view, int progress ) {
                    Log.d( getClass().getSimpleName(), "fillWebView -> PROGRESS -> " + progress );
                    showStatusWithArgs( R.string.loading_contents, progress );
                    setLoadingProgress( progress );
                    settingsPageShown = !TextUtils.isEmpty( pendingUrl );
                    Log.d( getClass().getSimpleName(), "onProgressChanged -> mSettingsPageShown -> "
                            + settingsPageShown );
                    // WebView progress runs from 0 to 100; from 99 up, the overlay is hidden one
                    // second later, and below that it is kept visible. For example, 45 puts 45 in
                    // the status text and on the bar and keeps the overlay shown.
                    if ( progress >= 99 ) {
                        Log.d( getClass().getSimpleName(), "fillWebView -> onProgressChanged >= 99" );
                        setLoadingVisibleDelayed( false, 1000 );
                    } else {
                        Log.d( getClass().getSimpleName(), "fillWebView -> onProgressChanged < 99" );
                        setLoadingVisible( true );
                    }
                }
            } );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 5" );
            webView.setWebViewClient( new WebViewClient() {
                @Override
                public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                    Log.d( getClass().getSimpleName(), "fillWebView -> onPageStarted" );
                    setLoadingVisible( true );
                }

                @Override
                public void onPageFinished( WebView view, String url ) {
                    Log.d( getClass().getSimpleName(), "fillWebView -> onPageFinished" );
                    // The overlay is hidden one second after the page finishes, while the status
                    // line is cleared at once.
                    setLoadingVisibleDelayed( false, 1000 );
                    hideBottomMessage();
                    settingsPageShown = !TextUtils.isEmpty( pendingUrl );
                    Log.d( getClass().getSimpleName(), "onPageFinished -> mSettingsPageShown -> "
                            + settingsPageShown );
                }

                @Override
                public void onReceivedError( WebView view, int errorCode,
                                             String description, String failingUrl ) {
                    Log.d( getClass().getSimpleName(), "fillWebView -> onReceivedError 1" +
                            "\nerrorCode -> " + errorCode +
                            "description -> " + description +
                            "failingUrl -> " + failingUrl );
                    // The older error callback only logs and defers to the default handling; the
                    // error dialog comes from the request-based overload below.
                    super.onReceivedError( view, errorCode, description, failingUrl );
                }

                @SuppressWarnings( "deprecation" )
                @Override
                public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
                    Log.d( getClass().getSimpleName(), "fillWebView -> shouldInterceptRequest" +
                            "\nurl -> " + url );
                    return super.shouldInterceptRequest( view, url );
                }

                @Override
                public void onReceivedError( WebView view, WebResourceRequest request,
                                             WebResourceError error ) {
                    // Request and error details are added to the log only on API levels that offer
                    // them.
                    Log.d( getClass().getSimpleName(), "fillWebView -> onReceivedError 2" +
                            "\n" + ( isSdkAtLeast( Build.VERSION_CODES.LOLLIPOP )
                            ? "request.getMethod() -> " + request.getMethod() : "" ) +
                            ( isSdkAtLeast( Build.VERSION_CODES.M ) ? "error.getErrorCode() -> " + error
                                    .getErrorCode() : "" ) +
                            ( isSdkAtLeast( Build.VERSION_CODES.M ) ? "error.getDescription() -> " + error
                                    .getDescription() : "" ) +
                            "error.toString() -> " + error.toString()
                    );
                    // On error, the overlay is hidden and the retry dialog shown; the WebView is
                    // then cleared and detached, so the next fillWebView sets it up again with
                    // fresh clients.
                    showStatus( R.string.loading_contents_failed );
                    setLoadingVisible( false );
                    showLoadErrorDialog();
                    resetWebView();
                    setLoadingVisible( false );
                }

                @RequiresApi( api = Build.VERSION_CODES.LOLLIPOP )
                @Override
                public WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest
                        request ) {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        Log.d( getClass().getSimpleName(), "fillWebView -> shouldInterceptRequest" +
                                "\nrequest.getUrl -> " + request.getUrl().toString() );
                    }
                    return super.shouldInterceptRequest( view, request );
                }
            } );
            Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 6" );
        }
        // An empty pendingUrl, including the null from loadHomePage, loads R.string.viber_url.
        webView.loadUrl( TextUtils.isEmpty( pendingUrl ) ? getString( R.string.viber_url ) :
                pendingUrl );
        Log.d( MainActivity.class.getSimpleName(), "fillWebView -> 7" );
    }

    private boolean isSdkAtLeast( int apiLevel ) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    private void resetWebView() {
        // Looks the view up again because the field may already be null. The plain WebViewClient
        // takes the error handling above off the view, and nulling the field makes fillWebView
        // rebuild its setup.
        webView = findViewById( R.id.content_webView );
        webView.setWebViewClient( new WebViewClient() );
        webView.loadUrl( "about:blank" );
        webView = null;
    }

    private void resetProgressBar() {
        ProgressBar progressBar = findViewById( R.id.loading_h_progressBar );
        // A maximum of 100 matches the WebView progress range; the bar stays hidden until
        // setLoadingProgress shows it.
        progressBar.setProgress( 0 );
        progressBar.setMax( 100 );
        progressBar.setVisibility( View.GONE );
    }

    private void loadHomePage() {
        fillWebView( null );
    }

    //endregion WEBVIEW

    //region WiFi

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 125 is the one checkWifi passes to requestPermissions; other codes fall
        // through the switch untouched.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        Log.d( logTag, "onRequestPermissionsResult" );
        switch ( requestCode ) {
            case 125:
                Log.d( logTag, "onRequestPermissionsResult -> PERMISSIONS_REQUEST_LOCATION" );
                // Se la richiesta è cancellata, gli array sono vuoti.
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    Log.d( logTag, "onRequestPermissionsResult -> searchNetworks" );
                    searchNetworks();
                } else {
                    // La richiesta è stata negata
                    Log.d( logTag, "onRequestPermissionsResult -> fillWebView" );
                    // Without the permission no scan runs, and the default page loads over
                    // whatever network is connected.
                    locationPermissionDenied = true;
                    loadHomePage();
                }
                return;
        }
    }

    private void checkWifi() {
        Log.d( logTag, "[1] checkWifi -> WiFi enabled -> " +
                WifiUtils.isWifiEnabled( this ) );
        showStatus( R.string.checking_wifi );

        if ( wifiWasOn == null ) {
            wifiWasOn = WifiUtils.isWifiEnabled( this );
        }

        if ( WifiUtils.isWifiEnabled( this ) ) {
            Log.d( MainActivity.class.getSimpleName(), "[2] checkWifi -> WiFi is ON" );
            showStatus( R.string.wifi_on );

            // getSsid strips quotes, so the connected name compares equal to the plain string
            // resource.
            SugoiWifiInfo wifiInfo = WifiUtils.getWifiInfo( this );

            Log.d( logTag, "SSID is ViBeR --> " +
                    wifiInfo.getSsid().equals( getString( R.string.viber_ssid ) ) );
            Log.d( logTag, "SSID is ViBeR --> " +
                    wifiInfo.getSsid() );
            // On the target network, the page loads after a three-second pause during which the
            // connected status stays on screen.
            if ( wifiInfo.getSsid().equals( getString( R.string.viber_ssid ) ) ) {
                Log.d( MainActivity.class.getSimpleName(), "[3] checkWifi -> found ViBeR" );
                showStatus( R.string.conected_to_viber_network );
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        loadHomePage();
                    }
                }, 3000 );
            } else {
                Log.d( MainActivity.class.getSimpleName(), "[4] checkWifi -> found another network" );

                // Check permission:
                if ( ContextCompat.checkSelfPermission( this, Manifest.permission
                        .ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                    // Once denied, it is not asked again: the home page loads as after the denial.
                    if ( locationPermissionDenied ) {
                        loadHomePage();
                        return;
                    }
                    // Permission not yet granted. Use requestPermissions(),
                    //passing in a request code of your choosing.
                    ActivityCompat.requestPermissions( this,
                            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                            125
                    );
                    // The request code is used by the app to correlate
                    //the request and response. This is similar
                    //to how startActivityForResult() works but doesn't
                    //send the user to another activity.
                    // When the response is returned, the same request code is used by the callback
                    //onRequestPermissionsResult().
                } else {
                    // Permission already granted.
                    searchNetworks();
                }
            }

        } else {
            // The monitor is registered before enableWifi, so the connection change that follows
            // reaches it. Its callback calls checkWifi again, which then takes the enabled branch.
            Log.d( MainActivity.class.getSimpleName(), "[5] checkWifi -> WiFi is OFF" );
            showStatus( R.string.wifi_off );

            // CONNESSIONE AD UN AP:
            startWifiMonitor();
            WifiUtils.enableWifi( this );
        }
    }

    private void startWifiMonitor() {
        // Each call builds and registers a new receiver. Its callback sends every connection
        // result back into checkWifi, either directly or after an IP address is obtained.
        CallbackReceiver viberWifiReceiver = WifiUtils.createSupplicantReceiver(
                new WifiUtils.ConnectionStateCallback() {
                    @Override
                    public void onConnectionResult( boolean connected ) {
                        Log.d( MainActivity.class.getSimpleName(), "[6] checkWifi -> onChanged -> " +
                                "connected: " + connected );
                        if ( connected ) {
                            // C'è da dare il tempo al device di ottenere indirizzamento IP da
                            //DHCP
                            final String ipAddress = WifiUtils.getWifiInfo( MainActivity.this ).
                                    getIpAddress();
                            Log.d( MainActivity.class.getSimpleName(), "[1] ipAddress -> " +
                                    ipAddress );
                            showStatus( R.string.waiting_ip_address );
                            if ( TextUtils.isEmpty( ipAddress ) || ipAddress.equals( "0.0.0.0" ) ) {
                                WifiUtils.requestIpAddress( MainActivity.this,
                                        new WifiUtils.IpAddressCallback() {
                                            @Override
                                            public void onIpAddressObtained( final String
                                                                                     ipAddress ) {
                                                Log.d( MainActivity.class.getSimpleName(),
                                                        "[2] ipAddress -> " +
                                                        ipAddress );
                                                showStatus( R.string.ip_address_obtained );
                                                new Handler().postDelayed( new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.d( MainActivity.class.getSimpleName(),
                                                                "[3] ipAddress -> " +
                                                                ipAddress );
                                                        checkWifi();
                                                    }
                                                }, 2000 );
                                            }
                                        }
                                );
                            } else {
                                // The address is already there, so the check goes on at once.
                                checkWifi();
                            }
                        } else {
                            // A failed or lost connection goes straight back to checkWifi, which
                            // reads the Wi-Fi state again.
                            checkWifi();
                        }
                    }
                }, true );
        WifiUtils.registerConnectionReceiver( this, viberWifiReceiver );
    }

    private void searchNetworks() {
        Log.d( MainActivity.class.getSimpleName(), "searchNetworks" );
        showStatus( R.string.checking_requirements );

        // Scanning runs only with location services on. Otherwise, a dialog offers the system
        // location settings, and its negative button leaves the flow stopped until the next
        // onResume.
        if ( LocationHelper.isLocationEnabled( this ) ) {
            showStatus( R.string.looking_for_viber_network );
            WifiUtils.startWifiScan( this, new WifiUtils.ScanResultsCallback() {
                @Override
                public void onScanResults( List<ScanResult> scanResults ) {
                    Log.d( MainActivity.class.getSimpleName(), "[1] searchNetworks -> onDone" );
                    Log.d( MainActivity.class.getSimpleName(), "[2] searchNetworks -> onDone -> " +
                            "found " + scanResults.size() + " networks" );
                    boolean foundViberNetwork = false;
                    showStatus( R.string.looking_for_viber_network );
                    for ( ScanResult scanResult : scanResults ) {
                        Log.d( MainActivity.class.getSimpleName(), "[3] searchNetworks -> onDone -> " +
                                "SSID: " + scanResult.SSID +
                                " (" + scanResult.BSSID + ") [" +
                                ( isSdkAtLeast( Build.VERSION_CODES.M ) ? scanResult.venueName + "] " : "" ) +
                                scanResult.capabilities );
                        // Scan SSIDs are compared with quotes removed, as in getSsid; the loop
                        // breaks at the first match, so only one connection attempt starts.
                        if ( scanResult.SSID.replaceAll( "\"", "" )
                                .equals( getString( R.string.viber_ssid ) ) ) {
                            foundViberNetwork = true;
                            Log.d( MainActivity.class.getSimpleName(), "[4] searchNetworks -> " +
                                    "onDone -> found" );
                            showStatus( R.string.viber_network_found );

                            // The monitor is registered before connectNetwork so the resulting
                            // connection change reaches it and reruns checkWifi, which then finds
                            // the target network and loads the page.
                            startWifiMonitor();
                            WifiUtils.connectNetwork( MainActivity.this, getString( R.string
                                    .viber_ssid ), getString( R.string.viber_password ) );
                            break;
                        }
                    }

                    // With no match, the retry dialog appears and the WebView is cleared, as after
                    // a page error.
                    if ( !foundViberNetwork ) {
                        Log.d( MainActivity.class.getSimpleName(), "[5] searchNetworks -> " +
                                "onDone -> NOT found" );
                        showStatus( R.string.viber_network_not_found );
                        showLoadErrorDialog();
                        resetWebView();
                        setLoadingVisible( false );
                    }
                }
            } );
        } else {
            // The status line is cleared because the dialog now carries the message.
            hideBottomMessage();
            showDialog(
                    R.string.gps_dialog_message, R.string.gps_dialog_positive, R.string
                            .gps_dialog_negative,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity( new Intent( android.provider.Settings
                                    .ACTION_LOCATION_SOURCE_SETTINGS ) );
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }
            );
        }
    }

    //endregion WiFi

    //region OVERRIDE
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        // The title combines the app name with this package's versionName; if the package lookup
        // fails, the default title is kept.
        try {
            setTitle( getString(
                    R.string.name_and_version_template, getString( R.string.app_name ),
                    getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName ) );
        } catch ( PackageManager.NameNotFoundException e ) {
            //ignored
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d( logTag, "WiFi already on --> " + wifiWasOn );
        // Every pause removes the saved configuration for the target network, and Wi-Fi is
        // switched off only if the first check found it off.
        WifiUtils.removeNetwork( this, getString( R.string.viber_ssid ) );
        if ( !wifiWasOn ) {
            WifiUtils.disableWifi( this );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the whole check, so coming back from the location settings runs it
        // again.
        checkWifi();

    }

    //endregion OVERRIDE

}
