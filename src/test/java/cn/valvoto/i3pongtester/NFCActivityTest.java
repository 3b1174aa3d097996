/*
 * Drives the settings screen built by Robolectric. It checks the defaults stored and shown on a
 * first launch, and that each list writes its choice to the settings. It checks that both save and
 * exit start ActivityService and finish the screen about two seconds later. It also checks that
 * the read-tag menu opens ReaderActivity.
 */
package cn.valvoto.i3pongtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import cn.valvoto.service.ActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {

    @Test
    public void firstLaunchStoresAndShowsDefaultsAndEachListStoresItsChoice() {
        NFCActivity activity = Robolectric.buildActivity(NFCActivity.class).setup().get();
        // The store is read through the activity's own field, so the checks see what the screen
        // wrote.
        UserPreference preference = activity.UserPreference;
        assertEquals("USB", preference.getStringShared("session_connection"));
        assertEquals("115200", preference.getStringShared("session_baudrate"));
        assertEquals("Passive", preference.getStringShared("session_productmode"));
        assertEquals("dev/ttyS3", preference.getStringShared("session_port"));
        assertEquals("USB", activity.spr_connection.getSelectedItem());
        assertEquals("dev/ttyS3", activity.spr_port.getSelectedItem());
        // With USB chosen, the port list is hidden and the none view stands in its place.
        assertTrue(activity.spr_port.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, activity.none.getVisibility());

        activity.spr_connection.setSelection(1);
        activity.spr_baudrate.setSelection(1);
        activity.spr_port.setSelection(1);
        activity.spr_productmode.setSelection(1);
        // Selection listeners run through the main looper, so it is idled before the stored values
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Serial Port", preference.getStringShared("session_connection"));
        assertEquals("9600", preference.getStringShared("session_baudrate"));
        assertEquals("dev/ttyGS3", preference.getStringShared("session_port"));
        assertEquals("Active", preference.getStringShared("session_productmode"));
        // Choosing Serial Port shows the port list and hides none.
        assertEquals(View.VISIBLE, activity.spr_port.getVisibility());
        assertEquals(View.GONE, activity.none.getVisibility());
    }

    @Test
    public void saveAndExitRestartTheServiceAndCloseAfterTwoSeconds() {
        for (int button : new int[] {R.id.btn_save, R.id.exit}) {
            NFCActivity activity = Robolectric.buildActivity(NFCActivity.class).setup().get();
            // Drains the services started during setup, so the next started service can only come
            // from the click.
            while (shadowOf(activity).getNextStartedService() != null) {
            }
            if (button == R.id.btn_save) {
                activity.findViewById(R.id.btn_save).performClick();
            } else {
                shadowOf(activity).clickMenuItem(R.id.exit);
            }
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(ActivityService.class.getName(), started.getComponent().getClassName());
            // Not finished after 1.5 s but finished by 2.1 s: the screen closes about two seconds
            // after the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void readTagOpensTheReaderScreen() {
        NFCActivity activity = Robolectric.buildActivity(NFCActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.read_tag);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
    }
}
