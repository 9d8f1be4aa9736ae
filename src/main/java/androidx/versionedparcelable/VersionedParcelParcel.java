/*
 * Implements the versioned-parcel format over one android Parcel. Each write goes straight to the
 * parcel: setOutputField opens a field by writing a size placeholder and the id, and closeField
 * later patches the size in. Reads walk the same headers forward from j, jumping whole fields by
 * their stored size until readField finds the wanted id, so ids must be requested in the order
 * they were written and a skipped field cannot be revisited. Sub-parcels share the Parcel and the
 * method caches, with their read range cut to the enclosing field. Null byte arrays travel as a
 * length of -1.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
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
class VersionedParcelParcel extends VersionedParcel {
    private final int g;
    private int k;
    private int j;
    private final Parcel e;
    private int i;
    private final String h;
    private final SparseIntArray d;
    private final int f;

    /**
     * Covers the parcel from its current position to its data size at construction, with an empty
     * prefix and fresh caches; g is fixed here, so bytes appended later lie outside the read
     * range.
     */
    VersionedParcelParcel(Parcel parcel2) {
        this(parcel2, parcel2.dataPosition(), parcel2.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    @Override
    public void writeByteArray(byte[] bArr) {
        // The length goes first so readByteArray can size its array before reading, and -1 is kept
        // free to mean null.
        if (bArr != null) {
            this.e.writeInt(bArr.length);
            this.e.writeByteArray(bArr);
            return;
        }
        this.e.writeInt(-1);
    }

    @Override
    protected void writeCharSequence(CharSequence charSequence) {
        // Pairs with readCharSequence, which reads the same TextUtils layout back through
        // CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override
    public void writeInt(int i) {
        this.e.writeInt(i);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.e.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String str) {
        this.e.writeString(str);
    }

    /**
     * j is the read cursor starting at f, k is the id of the last header read (-1 before any), i
     * is the open write field (-1 when none), and d maps a field id to its header position.
     */
    private VersionedParcelParcel(Parcel parcel2, int i, int i2, String str, ArrayMap<String, Method> cache, ArrayMap<String, Method> cache2, ArrayMap<String, Class> cache3) {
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
    public void closeField() {
        // Writes into the open field's size slot the bytes from its header to now, header
        // included. Example: header at 100, one int written, position now 112, so 12 is stored at
        // 100.
        if (this.i >= 0) {
            // i is not reset here, so a later call re-patches the same field with the then larger
            // distance to the current position.
            int i2 = this.d.get(this.i);
            int dataPosition = this.e.dataPosition();
            this.e.setDataPosition(i2);
            this.e.writeInt(dataPosition - i2);
            this.e.setDataPosition(dataPosition);
        }
    }

    @Override
    protected VersionedParcel createSubParcel() {
        int dataPosition = this.e.dataPosition();
        // The child starts at the current position and ends at j, or at g when nothing has been
        // read yet; its prefix gains two spaces per level.
        int i = this.j;
        if (i == this.f) {
            i = this.g;
        }
        return new VersionedParcelParcel(this.e, dataPosition, i, this.h + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true; writeBoolean writes only 1 or 0.
        return this.e.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // A length of -1 stands for null, as writeByteArray writes it.
        int readInt = this.e.readInt();
        if (readInt < 0) {
            return null;
        }
        byte[] bArr = new byte[readInt];
        this.e.readByteArray(bArr);
        return bArr;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    @Override
    public boolean readField(int i) {
        while (true) {
            // Skips whole fields by their size until the current header's id is i, leaving the
            // parcel just past that header so data reads follow. Returns false at g, or once the
            // current id sorts after i as text.
            if (this.j >= this.g) {
                if (this.k == i) {
                    return true;
                }
                return false;
            }
            if (this.k == i) {
                return true;
            }
            // Example of the text order: with k at 10 and i at 9, "10" sorts before "9", so the
            // scan goes on; with k at -1 before any header, "-1" sorts before any non-negative id.
            if (String.valueOf(this.k).compareTo(String.valueOf(i)) > 0) {
                return false;
            }
            // Jumps to the next header; after its two ints the parcel sits at that field's data,
            // and adding the field's size moves j to the header after it.
            this.e.setDataPosition(this.j);
            int readInt = this.e.readInt();
            this.k = this.e.readInt();
            this.j += readInt;
        }
    }

    @Override
    public int readInt() {
        return this.e.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Uses this class's loader to resolve the Parcelable's class; readBundle does the same.
        return this.e.readParcelable(VersionedParcelParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.e.readString();
    }

    @Override
    public void setOutputField(int i) {
        // Closes the previous field first, so its size is patched before the new header is written
        // after it.
        closeField();
        this.i = i;
        // Remembers where the header starts so closeField can go back to it; reusing an id
        // overwrites the earlier position.
        this.d.put(i, this.e.dataPosition());
        // Size placeholder, filled in by closeField() when the next field starts.
        writeInt(0);
        writeInt(i);
    }

    @Override
    public void writeBoolean(boolean z) {
        this.e.writeInt(z ? 1 : 0);
    }

    @Override
    protected void writeByteArray(byte[] bArr, int i, int i2) {
        if (bArr != null) {
            // Only the i2 bytes from offset i are stored, with that count as length, so the reader
            // gets an array of exactly that slice.
            this.e.writeInt(i2);
            this.e.writeByteArray(bArr, i, i2);
            return;
        }
        this.e.writeInt(-1);
    }

    @Override
    protected void writeLong(long j) {
        this.e.writeLong(j);
    }

    @Override
    protected void writeFloat(float f) {
        this.e.writeFloat(f);
    }

    @Override
    protected void writeDouble(double d) {
        this.e.writeDouble(d);
    }

    @Override
    protected void writeStrongBinder(IBinder iBinder) {
        this.e.writeStrongBinder(iBinder);
    }

    @Override
    protected void writeStrongInterface(IInterface iInterface) {
        this.e.writeStrongInterface(iInterface);
    }

    @Override
    protected void writeBundle(Bundle bundle) {
        this.e.writeBundle(bundle);
    }

    @Override
    protected long readLong() {
        return this.e.readLong();
    }

    @Override
    protected float readFloat() {
        return this.e.readFloat();
    }

    @Override
    protected double readDouble() {
        return this.e.readDouble();
    }

    @Override
    protected IBinder readStrongBinder() {
        return this.e.readStrongBinder();
    }

    @Override
    protected Bundle readBundle() {
        return this.e.readBundle(VersionedParcelParcel.class.getClassLoader());
    }
}
