package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Fields are stored in one Parcel as blocks of [size int][id int][data]; f to g is the byte range
 * this instance scans when reading.
 */
class b extends VersionedParcel {
    private final int g;
    private int k;
    private int j;
    private final Parcel e;
    private int i;
    private final String h;
    private final SparseIntArray d;
    private final int f;

    b(Parcel parcel2) {
        this(parcel2, parcel2.dataPosition(), parcel2.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    @Override
    public void A(byte[] bArr) {
        if (bArr != null) {
            this.e.writeInt(bArr.length);
            this.e.writeByteArray(bArr);
            return;
        }
        this.e.writeInt(-1);
    }

    @Override
    protected void C(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override
    public void E(int i) {
        this.e.writeInt(i);
    }

    @Override
    public void G(Parcelable parcelable) {
        this.e.writeParcelable(parcelable, 0);
    }

    @Override
    public void I(String str) {
        this.e.writeString(str);
    }

    /**
     * j is the read cursor starting at f, k is the id of the last header read (-1 before any), i
     * is the open write field (-1 when none), and d maps a field id to its header position.
     */
    private b(Parcel parcel2, int i, int i2, String str, ArrayMap<String, Method> cache, ArrayMap<String, Method> cache2, ArrayMap<String, Class> cache3) {
        super(cache, cache2, cache3);
        this.d = new SparseIntArray();
        this.i = -1;
        this.j = 0;
        this.k = -1;
        this.e = parcel2;
        this.f = i;
        this.g = i2;
        this.j = i;
        this.h = str;
    }

    @Override
    public void a() {
        // Writes into the open field's size slot the bytes from its header to now, header
        // included. Example: header at 100, one int written, position now 112, so 12 is stored at
        // 100.
        int i = this.i;
        if (i >= 0) {
            int i2 = this.d.get(i);
            int dataPosition = this.e.dataPosition();
            this.e.setDataPosition(i2);
            this.e.writeInt(dataPosition - i2);
            this.e.setDataPosition(dataPosition);
        }
    }

    @Override
    protected VersionedParcel b() {
        Parcel parcel2 = this.e;
        int dataPosition = parcel2.dataPosition();
        // The child starts at the current position and ends at j, or at g when nothing has been
        // read yet; its prefix gains two spaces per level.
        int i = this.j;
        if (i == this.f) {
            i = this.g;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.h);
        sb.append("  ");
        return new b(parcel2, dataPosition, i, sb.toString(), this.a, this.b, this.c);
    }

    @Override
    public boolean g() {
        // Any nonzero int reads as true; y writes only 1 or 0.
        return this.e.readInt() != 0;
    }

    @Override
    public byte[] i() {
        // A length of -1 stands for null, as A writes it.
        int readInt = this.e.readInt();
        if (readInt < 0) {
            return null;
        }
        byte[] bArr = new byte[readInt];
        this.e.readByteArray(bArr);
        return bArr;
    }

    @Override
    protected CharSequence k() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    @Override
    public boolean m(int i) {
        while (true) {
            // Skips whole fields by their size until the current header's id is i, leaving the
            // parcel just past that header so data reads follow. Returns false at g, or once the
            // current id sorts after i as text.
            int i2 = this.j;
            if (i2 >= this.g) {
                int i3 = this.k;
                if (i3 == i) {
                    return true;
                }
                return false;
            }
            int i4 = this.k;
            if (i4 == i) {
                return true;
            }
            if (String.valueOf(i4).compareTo(String.valueOf(i)) > 0) {
                return false;
            }
            this.e.setDataPosition(this.j);
            int readInt = this.e.readInt();
            this.k = this.e.readInt();
            this.j += readInt;
        }
    }

    @Override
    public int o() {
        return this.e.readInt();
    }

    @Override
    public <T extends Parcelable> T q() {
        return this.e.readParcelable(b.class.getClassLoader());
    }

    @Override
    public String s() {
        return this.e.readString();
    }

    @Override
    public void w(int i) {
        a();
        this.i = i;
        this.d.put(i, this.e.dataPosition());
        // Size placeholder, filled in by a() when the next field starts.
        E(0);
        E(i);
    }

    @Override
    public void y(boolean z) {
        this.e.writeInt(z ? 1 : 0);
    }
}
