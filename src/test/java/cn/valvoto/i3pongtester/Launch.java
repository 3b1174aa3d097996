/*
 * Runs the app on Robolectric as a manual session. The chosen system properties are written to the
 * stored settings before the settings screen is built, and every tag-read broadcast is printed.
 * The services that screen starts are created and started by hand. After a screenshot, the
 * read-tag menu opens the reader screen, the main looper runs for the requested seconds so reads
 * reach it, and a second screenshot is saved.
 */
package cn.valvoto.i3pongtester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import cn.valvoto.service.ActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its Android host: `mvn -B test -Dtest=Launch`. Options:
 * -Dconnection, -Dport, -Dmode, -Dbaudrate (stored as the settings first) and -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private ServiceController<ActivityService> service;

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UserPreference preference = new UserPreference();
        preference.init(application);
        // Each pair maps a system property to the settings key it is stored under; an unset
        // property leaves that setting as stored.
        String[][] options = {{"connection", "session_connection"}, {"port", "session_port"},
                {"mode", "session_productmode"}, {"baudrate", "session_baudrate"}};
        for (String[] option : options) {
            if (System.getProperty(option[0]) != null) {
                preference.putString(option[1], System.getProperty(option[0]));
            }
        }
        // Prints each read broadcast to the console, alongside the reader screen that lists it.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast DATA=" + intent.getStringExtra("DATA")
                        + " ENTITY=" + intent.getStringExtra("ENTITY"));
            }
        }, new IntentFilter("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData"));

        // setup brings the screen to resumed; Robolectric only records the services it starts,
        // hence startServices.
        NFCActivity settings = Robolectric.buildActivity(NFCActivity.class).setup().get();
        startServices(settings);
        save(settings, "target/settings.png");

        shadowOf(settings).clickMenuItem(R.id.read_tag);
        Intent readTag = shadowOf(settings).getNextStartedActivity();
        Activity reader = Robolectric.buildActivity(ReaderActivity.class, readTag).setup().get();
        // The seconds property defaults to 10; a non-numeric value makes parseInt throw.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
        while (System.currentTimeMillis() < end) {
            // Idling the main looper every 20 ms delivers broadcasts and posted work to the reader
            // screen while the service runs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        save(reader, "target/reader.png");
    }

    /** Creates the service on its first start and hands it each start, as Android does. */
    private void startServices(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            // Later starts reuse the one created service, so onCreate runs once and onStartCommand
            // runs once per intent.
            if (service == null) {
                service = Robolectric.buildService(ActivityService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private static void save(Activity activity, String path) throws IOException {
        // Runs pending main-thread work so the view is laid out and up to date before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
