/*
 * Settings screen for the reader link: four spinners choose connection type, baud rate, serial
 * port and product mode, and each choice is stored through UserPreference as soon as it is
 * selected. On every resume, empty stored values get defaults, the fields are reloaded,
 * ActivityService is restarted, and the spinners are rebuilt. The save button and the exit menu
 * item both restart ActivityService and close the screen after 2 s. The read_tag menu item opens
 * ReaderActivity.
 */
package cn.valvoto.i3pongtester;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import cn.valvoto.service.ActivityService;

public class NFCActivity extends AppCompatActivity {
    private static final String LOG_TAG = "NFCActivity";
    private CheckBox checkBoxA;
    private CheckBox checkBoxB;

    /**
     * Current values of the four settings; ResetSetting reloads them from storage.
     */
    String session_port;
    String session_connection;
    String session_baudrate;
    String session_productmode;

    Spinner spr_connection;
    Spinner spr_baudrate;
    Spinner spr_port;
    Spinner spr_productmode;
    TextView none;

    /**
     * The field shares its type's name; in expressions such as UserPreference.init(this), Java
     * resolves the name to this field, so those calls are instance calls.
     */
    public UserPreference UserPreference = new UserPreference();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_layout);

        // Allows disk and network access on the main thread without StrictMode flagging it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        UserPreference.init(this);
        spr_connection = findViewById(R.id.spr_connection);
        spr_baudrate = findViewById(R.id.spr_baudrate);
        spr_port = findViewById(R.id.spr_port);
        spr_productmode = findViewById(R.id.spr_product_mode);
        none = findViewById(R.id.none);

        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings are already stored on each selection, so saving only restarts the
                // service and closes the screen.
                run();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.header_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.read_tag:
                toReaderActivity();
                return true;
            case R.id.exit:
                // Exit behaves like the save button.
                run();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void toReaderActivity() {
        Intent to = new Intent(this, ReaderActivity.class);
        startActivity(to);

    }

    /**
     * Stops ActivityService if it is running, starts it again, then finishes the activity after
     * 2000 ms; the 1000 ms ticks do nothing.
     */
    public void run() {
        if (isMyServiceRunning(ActivityService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            stopService(new Intent(this, ActivityService.class));
        }
        startService(new Intent(this, ActivityService.class));
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Scans every running service for one whose class name equals the given class's name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on each return to the screen, so the service is restarted
        // every time.
        ResetSetting();
    }

    /**
     * Writes a default for each key whose stored string is empty, then reads all four back, so the
     * fields always match storage. Example: nothing stored for baud rate gives "115200".
     */
    public void ResetSetting() {

        if (UserPreference.getStringShared("session_connection").length() < 1) {
            UserPreference.putString("session_connection", "USB");
            session_connection = "USB";
        }
        if (UserPreference.getStringShared("session_baudrate").length() < 1) {
            UserPreference.putString("session_baudrate", "115200");
            session_baudrate = "115200";
        }
        if (UserPreference.getStringShared("session_productmode").length() < 1) {
            UserPreference.putString("session_productmode", "Passive");
            session_productmode = "Passive";
        }
        if (UserPreference.getStringShared("session_port").length() < 1) {
            UserPreference.putString("session_port", "dev/ttyS3");
            session_port = "dev/ttyS3";
        }

        session_connection = UserPreference.getStringShared("session_connection");
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_port = UserPreference.getStringShared("session_port");
        session_productmode = UserPreference.getStringShared("session_productmode");

        // Restarts the service before the spinners are built.
        if (isMyServiceRunning(ActivityService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            stopService(new Intent(this, ActivityService.class));
        }
        startService(new Intent(this, ActivityService.class));
        initLayout();
    }

    /**
     * Builds the spinners. The first entry of each array is the current stored value, so position
     * 0 shows it; the same value may appear again later. For example, a stored "115200" appears at
     * positions 0 and 5.
     */
    public void initLayout() {

        final String[] connection = {session_connection, "Serial Port", "USB"};
        final String[] baudrate = {session_baudrate, "9600", "19200", "38400", "57600", "115200", "230400", "460800", "500000", "576000", "921600"};
        final String[] productmode = {session_productmode, "Active", "Passive"};
        final String[] port = {session_port, "dev/ttyGS3", "dev/ttyGS2", "dev/ttyGS1", "dev/ttyGS0", "dev/ttyS4", "dev/ttyS3", "dev/ttyS2", "dev/ttyS1", "dev/ttyS0", "dev/ttyFIQ0"};

        // The first layout collapses the port spinner for USB; the listener below only hides it,
        // so the space is kept.
        if (session_connection.equals("USB")) {
            spr_port.setVisibility(View.GONE);
            none.setVisibility(View.VISIBLE);
        } else if (session_connection.equals("Serial Port")) {
            spr_port.setVisibility(View.VISIBLE);
            none.setVisibility(View.GONE);
        } else {
            // Any other stored value hides the port spinner and the "none" view.
            spr_port.setVisibility(View.INVISIBLE);
            none.setVisibility(View.GONE);
        }
        ArrayAdapter<String> adapter_connection = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, connection);
        ArrayAdapter<String> adapter_baudrate = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, baudrate);
        ArrayAdapter<String> adapter_port = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, port);
        ArrayAdapter<String> adapter_productmode = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, productmode);

        spr_connection.setAdapter(adapter_connection);
        spr_baudrate.setAdapter(adapter_baudrate);
        spr_port.setAdapter(adapter_port);
        spr_productmode.setAdapter(adapter_productmode);

        OnItemSelectedListener connectionSelectedListener = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                // Saves the entry at the chosen position. If the spinner reports its initial
                // selection, position 0 writes back the value that is already stored.
                UserPreference.putString("session_connection", connection[position]);

                if (connection[position].equals("USB")) {
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.VISIBLE);
                } else if (connection[position].equals("Serial Port")) {
                    spr_port.setVisibility(View.VISIBLE);
                    none.setVisibility(View.GONE);
                } else {
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        };

        OnItemSelectedListener baudrateSelectedListener = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {

                UserPreference.putString("session_baudrate", baudrate[position]);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        };

        // The port is stored even while the spinner is hidden for USB.
        OnItemSelectedListener portSelectedListener = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                UserPreference.putString("session_port", port[position]);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        };

        OnItemSelectedListener productmodeSelectedListener = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                UserPreference.putString("session_productmode", productmode[position]);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        };

        spr_connection.setOnItemSelectedListener(connectionSelectedListener);
        spr_baudrate.setOnItemSelectedListener(baudrateSelectedListener);
        spr_port.setOnItemSelectedListener(portSelectedListener);
        spr_productmode.setOnItemSelectedListener(productmodeSelectedListener);

    }

    @Override
    protected void onDestroy() {

        // Nothing else is released; the service keeps running after this screen closes.
        super.onDestroy();


    }

}
