package it.ixdatec.viber;

import static org.junit.Assert.assertEquals;

import it.ixdatec.viber.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void titleIsNameAndVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("ViBeR 1.0", activity.getTitle().toString());
        assertEquals("ViBeR 1.0", activity.getSupportActionBar().getTitle().toString());
    }
}
