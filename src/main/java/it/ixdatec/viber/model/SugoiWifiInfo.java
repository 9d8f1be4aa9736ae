/*
 * Holds a snapshot of the current Wi-Fi connection and carries it between Android components as a
 * Parcelable. loadFromWifiInfo fills the name, BSSID, MAC and a dotted IPv4 string from a platform
 * WifiInfo. The getters return that IP string and the name with its quotes removed. writeToParcel
 * and the Parcel constructor must write and read the same fields in the same order, because a
 * parcel carries no field names.
 */
package it.ixdatec.viber.model;

import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class SugoiWifiInfo implements Parcelable {
    /**
     * Boxed so the parcel can tell an absent id from zero; null is written as a single 0 byte with
     * no int after it.
     */
    private Integer networkId;
    private String bssid;
    private String ssid; //Service Set Identifier, the network name of the Access Point.
    private String macAddress;
    private boolean hidden;
    private boolean saved;
    private String ipAddress;
    private Long lastSeenTime;
    private Long firstSeenTime;
    private Long expiryTime;

    public SugoiWifiInfo() {

    }

    public void loadFromWifiInfo( WifiInfo wifiInfo ) {
        this.ssid = wifiInfo.getSSID();
        this.bssid = wifiInfo.getBSSID();
        this.macAddress = wifiInfo.getMacAddress();
        int ip = wifiInfo.getIpAddress();
        this.ipAddress = String.format( "%d.%d.%d.%d",
                ip & 0xff,
                ip >> 8 & 0xff,
                ip >> 16 & 0xff,
                ip >> 24 & 0xff );

    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSsid() {
        // Every double quote is removed so the result compares equal to a plain name. ssid must be
        // set first, by loadFromWifiInfo or a parcel, or replaceAll is called on null and throws a
        // NullPointerException.
        return ssid.replaceAll( "\"", "" );
    }


    // region PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Each nullable field is preceded by a flag byte: 1 means the value follows, 0 means
        // nothing follows. ipAddress is not part of this layout.
        if ( networkId == null ) {
            dest.writeByte( ( byte ) 0 );
        } else {
            dest.writeByte( ( byte ) 1 );
            dest.writeInt( networkId );
        }
        dest.writeString( this.bssid );
        dest.writeString( this.ssid );
        dest.writeString( this.macAddress );
        dest.writeByte( this.hidden ? ( byte ) 1 : ( byte ) 0 );
        dest.writeByte( this.saved ? ( byte ) 1 : ( byte ) 0 );
        if ( this.lastSeenTime == null ) {
            dest.writeByte( ( byte ) 0 );
        } else {
            dest.writeByte( ( byte ) 1 );
            dest.writeLong( this.lastSeenTime );
        }
        if ( firstSeenTime == null ) {
            dest.writeByte( ( byte ) 0 );
        } else {
            dest.writeByte( ( byte ) 1 );
            dest.writeLong( this.firstSeenTime );
        }
        if ( this.expiryTime == null ) {
            dest.writeByte( ( byte ) 0 );
        } else {
            dest.writeByte( ( byte ) 1 );
            dest.writeLong( this.expiryTime );
        }
    }

    protected SugoiWifiInfo( Parcel in ) {
        // Reads in exactly the order writeToParcel wrote; a flag byte of 0 leaves the field null
        // without consuming a value.
        this.networkId = in.readByte() == 0 ? null : in.readInt();
        this.bssid = in.readString();
        this.ssid = in.readString();
        this.macAddress = in.readString();
        this.hidden = in.readByte() != 0;
        this.saved = in.readByte() != 0;
        this.lastSeenTime = in.readByte() == 0 ? null : in.readLong();
        this.firstSeenTime = in.readByte() == 0 ? null : in.readLong();
        this.expiryTime = in.readByte() == 0 ? null : in.readLong();
    }

    public static final Parcelable.Creator<SugoiWifiInfo> CREATOR =
            new Parcelable.Creator<SugoiWifiInfo>() {
                @Override
                public SugoiWifiInfo createFromParcel( Parcel source ) {
                    return new SugoiWifiInfo( source );
                }

                @Override
                public SugoiWifiInfo[] newArray( int size ) {
                    return new SugoiWifiInfo[ size ];
                }
            };

    // endregion PARCELABLE
}
