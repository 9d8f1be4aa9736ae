/*
 * Writes six fields into one Parcel, the fifth holding a sub-parcel with two fields of its own,
 * then reads them back in id order while leaving field 2 unread.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {
    @Test
    public void fieldsReadBackByIdPastSkippedOnesWithSubParcel() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.writeInt(7, 1);
        out.writeString("skipped", 2);
        out.writeByteArray(null, 3);
        out.writeCharSequence("chars", 4);
        out.setOutputField(5);
        VersionedParcel sub = out.createSubParcel();
        sub.writeByteArray(new byte[]{1, 2}, 1);
        sub.writeBoolean(true, 2);
        sub.closeField();
        out.writeInt(9, 6);
        out.closeField();

        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        assertEquals(7, in.readInt(0, 1));
        // Field 3 exists and holds a null array, so null comes back instead of the default.
        assertNull(in.readByteArray(new byte[]{0}, 3));
        assertEquals("chars", in.readCharSequence(null, 4).toString());
        assertTrue(in.readField(5));
        VersionedParcel subIn = in.createSubParcel();
        assertTrue(subIn.readBoolean(false, 2));
        // Field 3 is absent inside the sub-parcel: the scan reaches the sub-parcel's end, which is
        // field 6's header, and the default comes back.
        assertNull(subIn.readString(null, 3));
        assertEquals(9, in.readInt(0, 6));
        // No field 8 exists, so the scan runs to the parcel's end and the default -1 is returned.
        assertEquals(-1, in.readInt(-1, 8));
    }
}
