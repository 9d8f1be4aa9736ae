/*
 * Loads SugoiWifiInfo from a WifiInfo with a quoted SSID and an address, checks that it keeps the
 * SSID without quotes and the address as dotted text, then round-trips it through a Parcel.
 */
package it.ixdatec.viber.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.os.Parcel;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SugoiWifiInfoTest {
    @Test
    public void readsWifiInfoAndTravelsInParcelWithoutAddress() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"ViBeR\"");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, (byte) 200}));
        SugoiWifiInfo info = new SugoiWifiInfo();
        info.loadFromWifiInfo(wifiInfo);
        assertEquals("192.168.1.200", info.getIpAddress());
        assertEquals("ViBeR", info.getSsid());

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SugoiWifiInfo copy = SugoiWifiInfo.CREATOR.createFromParcel(parcel);
        // Position equal to size means the reader consumed exactly the bytes written, no more and
        // no less.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertEquals("ViBeR", copy.getSsid());
        assertNull(copy.getIpAddress());
    }
}
