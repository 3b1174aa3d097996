/*
 * Reads NFC reader reports from either a USB serial adapter or a native serial port, and passes
 * the tag events on as broadcast intents. onCreate loads the connection settings, with
 * ResetSetting filling in defaults, and then picks a path. The USB path asks for permission, opens
 * each permitted device and splits incoming chunks into lines that are handled on the main thread.
 * The serial path runs a polling thread that resends command bytes until they are acknowledged,
 * and parses the remaining text as JSON. Active mode turns a reader going absent into an "NFC-0n"
 * broadcast; Passive mode broadcasts each tag value inside a JSON entity.
 */
package cn.valvoto.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import cn.valvoto.i3pongtester.UserPreference;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs with no binding and stays alive through START_STICKY; the volatile running flag is the only
 * stop signal shared with the polling thread, and onDestroy sets it.
 */
public class ActivityService extends Service {

    /**
     * The field name hides the class name, so every UserPreference.x call in this class goes
     * through this instance; init(context) in onCreate must run before any getStringShared call.
     */
    public UserPreference UserPreference = new UserPreference();
    private static final String LOG_TAG = "ActivityService";
    Context context;

    private android_serialport_api.SerialPort serialPort;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Written by onDestroy on the main thread and read on each pass of the polling loop; volatile
     * makes the stop visible to that thread without locking.
     */
    private volatile boolean running = true;
    /**
     * Command bytes that are still waiting for an acknowledgement; the polling thread writes every
     * entry on each pass, and a matching acknowledgement byte removes all copies.
     */
    private ArrayList<Integer> cmdList = new ArrayList<Integer>();
    /**
     * Only the length, 11, is used here: it sets how many commands are queued after each open.
     */
    private int readerIndex[] = { 0xa, 0x8, 0x9, 0x5, 0x6, 0x7, 0x1, 0x2, 0x3, 0x4, 0xb };

    /**
     * Last-seen presence for each reader in Active mode; starting at true means that the first
     * report lacking a reader counts as that reader going away.
     */
    private boolean hasDataNFC1 = true;
    private boolean hasDataNFC2 = true;
    private boolean hasDataNFC3 = true;
    private boolean hasDataNFC4 = true;
    private boolean hasDataNFC5 = true;
    private boolean hasDataNFC6 = true;
    private boolean hasDataNFC7 = true;
    private boolean hasDataNFC8 = true;
    private boolean hasDataNFC9 = true;
    private boolean hasDataNFC10 = true;
    private boolean hasDataNFC11 = true;

    /**
     * Pending "reader went away" events that parseDataActive sets and ActiveProduct clears after
     * sending one broadcast for each.
     */
    private boolean upNFC1 = false;
    private boolean upNFC2 = false;
    private boolean upNFC3 = false;
    private boolean upNFC4 = false;
    private boolean upNFC5 = false;
    private boolean upNFC6 = false;
    private boolean upNFC7 = false;
    private boolean upNFC8 = false;
    private boolean upNFC9 = false;
    private boolean upNFC10 = false;
    private boolean upNFC11 = false;

    /**
     * Copies of the stored preferences; session_baudrate goes through Integer.parseInt when a port
     * opens, and session_port gets a leading "/" in openDevice.
     */
    String session_connection;
    String session_baudrate;
    String session_port;
    String session_productmode;
    /**
     * Product name to device, rebuilt by each GetUSBDevices call; two devices that report the same
     * name leave only the later one in the map.
     */
    private static HashMap<String, UsbDevice> mdevices;
    private static PendingIntent mPermissionIntent;
    /**
     * The same action string builds both the permission PendingIntent and the IntentFilter, so the
     * system's reply reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialDevice;
    private Toast toast;
    /**
     * Holds the part of a line that is still unfinished between USB read callbacks.
     */
    private String buffer = "";

    /**
     * Handles the system's reply to requestPermission: a grant opens a serial link for that device
     * right away, and a denial is only logged.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.i("usb", "permission granted for device " + device);
                            startSerialConnection(device);
                        }
                    } else {
                        Log.i("usb", "permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Called by the USB serial library with each chunk it reads. The chunk is appended to buffer
     * and each newline-terminated line is cut off, so "ab\ncd" posts "ab" and keeps "cd" for the
     * next chunk.
     */
    private UsbSerialInterface.UsbReadCallback callback = new UsbSerialInterface.UsbReadCallback(){
        @Override
        public void onReceivedData(byte[] data) {
            try {
                final String dataStr = new String(data, "UTF-8");
                buffer = buffer + dataStr;
                int index;
                // Hand every complete line to the main thread
                while ( (index = buffer.indexOf('\n')) != -1) {
                    // The substring keeps the newline, and trim then removes it along with any
                    // carriage return or padding.
                    final String line = buffer.substring(0, index + 1).trim();
                    buffer = (buffer.length() == index) ? "" : buffer.substring(index + 1);
                    // Parsing and broadcasting run on the main thread; line is final so each
                    // Runnable keeps its own line.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onSerialDataReceived(line);
                        }
                    } );
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "Error receiving USB data", e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // permitAll lets disk and network calls on this thread go through without StrictMode
        // penalties.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        context = this;
        UserPreference.init(context);
        inputStream = null;
        outputStream = null;
        // Set before the branch below because both GetUSBDevices and startUsbConnection read
        // usbManager.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Log.d(LOG_TAG,"session_productmode = " + UserPreference.getStringShared("session_productmode"));
        session_connection = UserPreference.getStringShared("session_connection");
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_port = UserPreference.getStringShared("session_port");
        session_productmode = UserPreference.getStringShared("session_productmode");
        // Fills empty preferences with defaults and reloads the session fields, so
        // session_connection below is not empty.
        ResetSetting();
        // "Serial Port" selects the native polling thread; "USB" and every other value take the
        // USB path.
        if (session_connection.equals("USB")) {
            GetUSBDevices(context);
            startUsbConnection();
        }
        else if (session_connection.equals("Serial Port")) {
            startRecvThreadSerialPort();
        }
        else {
            GetUSBDevices(context);
            startUsbConnection();
        }
    }

    /**
     * For each of the four settings whose stored text is empty, writes a default and then rereads
     * all four. For example, an empty port becomes "dev/ttyS3", which openDevice turns into
     * "/dev/ttyS3".
     */
    public void ResetSetting() {
        if( UserPreference.getStringShared("session_connection").length() < 1)
        {
            UserPreference.putString("session_connection", "USB");
            session_connection = "USB";
        }
        if( UserPreference.getStringShared("session_baudrate").length() < 1)
        {
            UserPreference.putString("session_baudrate", "115200");
            session_baudrate = "115200";
        }
        if( UserPreference.getStringShared("session_productmode").length() < 1)
        {
            UserPreference.putString("session_productmode", "Passive");
            session_productmode = "Passive";
        }
        if( UserPreference.getStringShared("session_port").length() < 1)
        {
            UserPreference.putString("session_port", "dev/ttyS3");
            session_port = "dev/ttyS3";
        }
        session_connection = UserPreference.getStringShared("session_connection");
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_port = UserPreference.getStringShared("session_port");
        session_productmode = UserPreference.getStringShared("session_productmode");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    private void PostNotification(String device_name, String msg, String alarm_code, String alarm_date) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll thread closes the serial port itself once it sees running is false.
        running = false;
        stopUsbConnection();
        // Only the USB path calls GetUSBDevices, which registers the receiver, and unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (!session_connection.equals("Serial Port")) {
            unregisterReceiver(mUsbReceiver);
        }
    }

    private void startRecvThreadSerialPort() {
        // Polls about every 10 ms: it opens the port when needed, reads the bytes available,
        // strips acknowledgements, parses what is left and resends the pending commands. An
        // IOException closes the port so that the next pass reopens it.
        new Thread() {
            @Override
            public void run() {
                while (running) {
                    try {
                        if (inputStream == null || outputStream == null) {
                            // If the open fails the streams stay null, and the loop tries again on
                            // the next pass.
                            openDevice();
                            // Queues commands 1, 3, ..., 21 once per successful open; a reopen
                            // after a read or write failure appends another copy.
                            if (outputStream != null) {
                                // With 11 readers this adds the commands 1, 3, 5 and so on up to
                                // 21.
                                for (int a = 0; a < readerIndex.length; a++) {
                                    cmdList.add(a * 2 + 1);
                                }
                            }
                        }
                        if (inputStream != null) {
                            // Checking available() first means read does not block, so the loop
                            // keeps resending commands even when the device is silent.
                            int len = inputStream.available();
                            if (len > 0) {
                                byte buffer[] = new byte[len];
                                int size = inputStream.read(buffer);
                                // Receives only the bytes that are not acknowledgements, packed
                                // from index 0; newIndex counts how many were kept.
                                byte tmpBuffer[] = new byte[size];
                                if (size > 0) {
                                    int newIndex = 0;
                                    for (int i = 0; i < size; i++) {
                                        int respCmd = buffer[i] & 0xff;
                                        // Bytes 129..172 acknowledge command (byte - 128); drop it from the pending list
                                        if (respCmd >= 129 && respCmd <= 172) {
                                            int cmd = respCmd - 128;
                                            // Runs backwards so that remove(j) does not shift
                                            // entries still to be checked, which removes every
                                            // duplicate copy; for example byte 0x83 (131) clears
                                            // command 3.
                                            for (int j = cmdList.size() - 1; j >= 0; j--) {
                                                if (cmdList.get(j).intValue() == cmd)
                                                    cmdList.remove(j);
                                            }
                                        } else {
                                            tmpBuffer[newIndex] = buffer[i];
                                            newIndex++;
                                        }
                                    }
                                    if (newIndex > 0) {
                                        // Only text of 31 to 109 characters, counted after
                                        // removing whitespace, is parsed; any other read is
                                        // ignored.
                                        String message = bytesToAscii(tmpBuffer, 0, newIndex).replaceAll("\\s", "");
                                        if (message.length() > 30 && message.length() < 110) {
                                            // Reads the mode from preferences on every message,
                                            // unlike the USB path, which uses the
                                            // session_productmode copy taken in onCreate.
                                            String current_mode = UserPreference.getStringShared("session_productmode");
                                            if (current_mode.length()>0)
                                            {
                                                if (current_mode.equals("Active")) {
                                                    Log.d(LOG_TAG, "Active Data => " + message);
                                                    parseDataActive(message);
                                                }
                                                else if (current_mode.equals("Passive")) {
                                                    Log.d(LOG_TAG, "Passive Data => " + message);
                                                    parseDataPassive(message);
                                                }
                                            }
                                        }
                                    } else {
                                        running = true;
                                    }
                                }
                            }
                        }
                        if (outputStream != null) {
                            for (int i = 0; i < cmdList.size(); i++) {
                                int cmd = cmdList.get(i).intValue();
                                // write(int) sends only the low 8 bits, so each command goes out
                                // as one byte.
                                outputStream.write(cmd);
                                outputStream.flush();
                            }
                        }
                        try {
                            // The short sleep sets the polling rate and how often unacknowledged
                            // commands are resent.
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Clearing the streams makes the next pass call openDevice again.
                        closeDevice();
                    }
                }
                // Runs once the running flag is false, so the port is closed on the polling thread
                // itself.
                closeDevice();
            }
        }.start();
    }

    /**
     * Opens "/" + session_port at session_baudrate, with flags 0. On SecurityException or
     * IOException the streams stay null, and the polling loop retries.
     */
    private void openDevice() {
        try {
            serialPort = new android_serialport_api.SerialPort(new File("/" + session_port), Integer.parseInt(session_baudrate), 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls inputStream, outputStream and serialPort, which is the state the polling loop uses to
     * decide to reopen.
     */
    private void closeDevice() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            inputStream = null;
        }
        // Both streams share the port's descriptor, which closing the port releases.
        outputStream = null;
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    /**
     * Returns null for a null or empty array, a negative offset, a non-positive length, or a range
     * past the end. ISO8859-1 maps each byte to one char, so the result length equals dataLen.
     */
    public static String bytesToAscii(byte[] bytes, int offset, int dataLen) {
        if ((bytes == null) || (bytes.length == 0) || (offset < 0) || (dataLen <= 0)) {
            return null;
        }
        if ((offset >= bytes.length) || (bytes.length - offset < dataLen)) {
            return null;
        }

        String asciiStr = null;
        byte[] data = new byte[dataLen];
        System.arraycopy(bytes, offset, data, 0, dataLen);
        try {
            asciiStr = new String (data, "ISO8859-1");
        } catch (UnsupportedEncodingException e) {}
        return asciiStr;
    }

    /**
     * After 5 seconds, clears both stream references and starts a new polling thread; the ticks
     * each second do nothing.
     */
    public void onRestart() {
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                inputStream = null;
                outputStream = null;
                startRecvThreadSerialPort();
            }
        }.start();
    }

    /**
     * Requests permission for each attached USB device that lacks it and indexes the devices it
     * can open by product name. The receiver stays registered until onDestroy, so a device that
     * the user permits later gets its serial link then.
     */
    public ArrayList<String> GetUSBDevices(Context context) {
        // Registers mUsbReceiver before asking for any permission, so replies to the requests
        // below are not missed.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mdevices = new HashMap<>();
        ArrayList<String> deviceList = new ArrayList<>();
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, mPermissionIntent);
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // Null until the user grants permission
            if (connection == null) {
                continue;
            }
            byte[] rawBuf = new byte[255];
            // GET_DESCRIPTOR request for string descriptor 2 (product name), en-US
            int len = connection.controlTransfer(0x80, 0x06, 0x0302, 0x0409, rawBuf, 0xff, 60);
            connection.close();
            // A failed read (len below 2) leaves the name empty.
            rawBuf = Arrays.copyOfRange(rawBuf, 2, Math.max(len, 2));
            // A string descriptor is UTF-16LE.
            String deviceName = new String(rawBuf, StandardCharsets.UTF_16LE);
            // The first two descriptor bytes (length and type) were dropped above, so a reply of
            // 12 bytes yields 10 bytes, which is 5 characters.
            deviceList.add(deviceName);
            mdevices.put(deviceName, device);
        }
        return deviceList;
    }

    /**
     * Opens every attached device that already has permission; devices still waiting for
     * permission are opened later from mUsbReceiver. The connection and serialDevice fields keep
     * only the device opened last.
     */
    private void startUsbConnection() {
        Map<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                UsbDevice device = entry.getValue();
                Log.d(LOG_TAG, "vendor id = " + device.getVendorId());
                Log.d(LOG_TAG, "product id = " + device.getProductId());
                if (usbManager.hasPermission(device)) {
                    startSerialConnection(device);
                } else {
                    Log.e(LOG_TAG, "Permission denied");
                }
            }
        }
    }

    private void startSerialConnection(UsbDevice device) {
        Log.i(LOG_TAG, "Ready to open USB device connection");
        // Returns null if permission is missing, and createUsbSerialDevice then receives that null
        // connection.
        connection = usbManager.openDevice(device);
        // A null result means the library has no driver for this device, and the link is skipped.
        serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serialDevice != null) {
            if (serialDevice.open()) {
                serialDevice.setBaudRate(Integer.parseInt(session_baudrate));
                serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // Settings are applied only after open succeeds: 8 data bits, 1 stop bit, no
                // parity and no flow control. read registers callback, which then receives every
                // incoming chunk.
                serialDevice.read(callback);
                Log.i(LOG_TAG, "Serial connection opened");
            } else {
                Log.w(LOG_TAG, "Cannot open serial connection");
            }
        }
    }

    /**
     * The finally block clears both fields even if a close call throws, so a later start does not
     * reuse a closed device.
     */
    private void stopUsbConnection() {
        try {
            if (serialDevice != null) {
                serialDevice.close();
            }
            if (connection != null) {
                connection.close();
            }
        } finally {
            serialDevice = null;
            connection = null;
        }
    }

    /**
     * Runs on the main thread for each line from the USB callback. Lines of 11 to 109 characters
     * are accepted, and the tag is the text between the first and second colons after whitespace
     * is removed.
     */
    private void onSerialDataReceived(final String message) {
        if (message.length() > 10 && message.length() < 110) {
            String [] parts = message.trim().replaceAll("\\s","").split(":");
            // A line without a colon gives an empty tag, which Passive mode then ignores.
            String nfc_tag = parts.length > 1 ? parts[1] : "";

            if (session_productmode.length()>0)
            {
                if (session_productmode.equals("Active")) {
                    Log.d(LOG_TAG, "Active Data => " + nfc_tag);
                    // Active mode passes the whole raw line, not the tag, to the JSON parser.
                    parseDataActive(message);
                }
                else if (session_productmode.equals("Passive")) {
                    if (nfc_tag.length()>5) {
                        // The length check above runs before cleanup. For example,
                        // TAG:["04A1B2C3"] yields ["04A1B2C3"], then [04A1B2C3] once the quotes
                        // go, then 04A1B2C3 once the bracket punctuation goes.
                        nfc_tag = nfc_tag.replaceAll("\"","").replaceAll("[\\p{Ps}\\p{Pe}]","");
                        Log.d(LOG_TAG, "Passive Data => " + nfc_tag);
                        toast(nfc_tag);
                        sendBroadcastNFC_TAG(nfc_tag);
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "onSerialDataReceived Null!");
        }
    }

    /**
     * Posted to the main looper because Toast must be shown from a looper thread.
     */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    // Cancelling the previous toast makes rapid tags replace each other instead of
                    // queueing.
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Wraps the text in brackets so that one object or several comma-separated objects parse as an
     * array, then looks only at the first element. Only the keys reader1 to reader4 are checked.
     */
    public void parseDataActive(String data) {
        String s = data.replaceAll("\\s","");
        Log.d(LOG_TAG, "active data =>" + s);
        if (s.contains("{") && s.contains("}")) {
            try {
                JSONArray dataJSONArray = new JSONArray("[" + s + "]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        if ( i == 0 ) {
                            Log.d(LOG_TAG, "|------------------|");
                            JSONObject object = dataJSONArray.getJSONObject(i);
                            // Present: marks the reader as seen and cancels any pending removal
                            // event for it.
                            if (object.has("reader1")) {
                                upNFC1 = false;
                                hasDataNFC1 = true;
                                Log.d(LOG_TAG, "reader1 => YES");
                            } else {
                                // Absent: raises an event only on the change from present to
                                // absent. For example, reports without reader2 following one that
                                // had it give a single NFC-02, and further such reports give
                                // nothing until reader2 returns.
                                if (hasDataNFC1) {
                                    Log.d(LOG_TAG, "reader1 => NO");
                                    hasDataNFC1 = false;
                                    upNFC1 = true;
                                }
                            }
                            if (object.has("reader2")) {
                                upNFC2 = false;
                                hasDataNFC2 = true;
                                Log.d(LOG_TAG, "reader2 => YES");
                            } else {
                                if (hasDataNFC2) {
                                    Log.d(LOG_TAG, "reader2 => NO");
                                    hasDataNFC2 = false;
                                    upNFC2 = true;
                                }
                            }
                            if (object.has("reader3")) {
                                upNFC3 = false;
                                hasDataNFC3 = true;
                                Log.d(LOG_TAG, "reader3 => YES");
                            } else {
                                if (hasDataNFC3) {
                                    Log.d(LOG_TAG, "reader3 => NO");
                                    hasDataNFC3 = false;
                                    upNFC3 = true;
                                }
                            }
                            if (object.has("reader4")) {
                                upNFC4 = false;
                                hasDataNFC4 = true;
                                Log.d(LOG_TAG, "reader4 => YES");
                            } else {
                                if (hasDataNFC4) {
                                    Log.d(LOG_TAG, "reader4 => NO");
                                    hasDataNFC4 = false;
                                    upNFC4 = true;
                                }
                            }
                            // Called once after all four readers are checked, so one report can
                            // produce several broadcasts.
                            ActiveProduct();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception => " + e.getMessage());
                // A parse failure is logged and the running flag is set to true.
                running = true;
            }
        } else {
            Log.d(LOG_TAG, "JSON Format Error!");
        }
    }
    /**
     * Sends one broadcast for each pending event, in reader order 1 to 4, and clears each flag so
     * that the event is not sent again.
     */
    public void ActiveProduct(){
        if (upNFC1) {
            upNFC1 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC1");
            sendBroadcastActive("01");
        }
        if (upNFC2) {
            upNFC2 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC2");
            sendBroadcastActive("02");
        }
        if (upNFC3) {
            upNFC3 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC3");
            sendBroadcastActive("03");
        }
        if (upNFC4) {
            upNFC4 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC4");
            sendBroadcastActive("04");
        }
    }

    /**
     * DATA is "NFC-" plus the id, for example "NFC-03"; the intent names no target package, so any
     * receiver registered for the action gets it.
     */
    public void sendBroadcastActive(String id)
    {
        String data = "NFC-" + id;
        Intent i = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.setAction("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.putExtra("ACTION", "COMMAND");
        i.putExtra("DATA", data);
        getApplicationContext().sendBroadcast(i);
    }

    /**
     * Wraps the text in brackets and reads the first object; each key from reader1 to reader11
     * that is present yields one tag broadcast, in key order. A parse error is logged and stops
     * any further keys.
     */
    public void parseDataPassive(String data) {
        String s = data.replaceAll("\\s","");
        if (s.contains("{") && s.contains("}")) {
            try {
                JSONArray dataJSONArray = new JSONArray("[" + s + "]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        if (i == 0) {
                            Log.d(LOG_TAG, "|------------------|");
                            JSONObject object = dataJSONArray.getJSONObject(i);
                            if (object.has("reader1")) {
                                // Android's getString turns a non-string value into text, so an
                                // array value ["04A1"] arrives as that JSON text. The brackets are
                                // removed, the quotes become spaces, and removing whitespace
                                // leaves 04A1.
                                String val = dataJSONArray.getJSONObject(i).getString("reader1").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU1 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader2")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader2").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU2 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader3")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader3").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU3 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader4")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader4").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU4 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader5")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader5").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU5 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader6")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader6").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU6 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader7")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader7").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU7 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader8")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader8").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU8 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader9")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader9").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU9 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader10")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader10").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU10 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                            if (object.has("reader11")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader11").replaceAll("\\[", "").replaceAll("\\]", "");
                                val = val.replace('"', ' ');
                                val = val.replaceAll("\\s", "");
                                Log.d(LOG_TAG, "SKU11 => " + val);
                                sendBroadcastNFC_TAG(val);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception => " + e.getMessage());
            }
        }
    }

    /**
     * ENTITY carries the tag in a JSON object, for example {"nfc_tag_id":"04A1"}, while DATA stays
     * fixed for every passive tag.
     */
    public void sendBroadcastNFC_TAG(String val) {
        String sku = "{\"nfc_tag_id\":\"" + val.trim() + "\"}";
        Intent i = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.setAction("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.putExtra("ACTION", "COMMAND");
        i.putExtra("DATA", "PASSIVE_SHOWCASE_01");
        i.putExtra("ENTITY", sku.trim());
        getApplicationContext().sendBroadcast(i);
    }
}
