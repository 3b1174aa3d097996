/*
 * Sends one Passive-style read, carrying DATA and a JSON ENTITY, and one Active-style read with
 * DATA only. It checks that the list shows the ENTITY tag for the first and the DATA text for the
 * second.
 */
package cn.valvoto.i3pongtester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    @Test
    public void listsEachReadBroadcastWhileShown() {
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        Intent passive = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        passive.putExtra("DATA", "PASSIVE_SHOWCASE_01");
        passive.putExtra("ENTITY", "{\"nfc_tag_id\":\"04A1B2C3\"}");
        activity.getApplicationContext().sendBroadcast(passive);
        Intent active = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        active.putExtra("DATA", "NFC-02");
        activity.getApplicationContext().sendBroadcast(active);
        // Broadcasts are delivered on the main looper, so it is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView tagList = (TextView) activity.findViewById(R.id.tag_list);
        assertEquals("04A1B2C3\nNFC-02\n", tagList.getText().toString());
    }
}
