/*
 * Runs ActivityService under Robolectric against two kinds of board. One is a simulated USB serial
 * device whose shadowed connection records the line coding, answers name requests and takes the
 * bytes the test pushes in. The other is a temporary file used as the serial device node: the
 * service writes its commands into it and reads back the frames the test appends. Each test stores
 * the four settings, creates and starts the service, and collects every tag-read broadcast in
 * order. Log lines tagged ActivityService mark when input has been handled.
 */
package cn.valvoto.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.valvoto.i3pongtester.UserPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityServiceTest.ShadowDescriptorConnection.class, ActivityServiceTest.ShadowPermissionUsbManager.class})
public class ActivityServiceTest {
    // FRAME_1_3 names readers 1 and 3 with one tag each; FRAME_3 names only reader 3, with two
    // tags.
    private static final String FRAME_1_3 = "{\"reader1\":[\"04A1B2C3\"],\"reader3\":[\"0455AA01\"]}";
    private static final String FRAME_3 = "{\"reader3\":[\"0455AA01\",\"0455AA02\"]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<ActivityService> controller;
    private ActivityService service;

    /** As on a device, a device opens only once the user has permitted it. */
    @Implements(UsbManager.class)
    public static class ShadowPermissionUsbManager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    /**
     * Answers a string descriptor request with the product name of the connection's device (fails
     * for a device without one), and keeps the last line coding set.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDescriptorConnection extends ShadowUsbDeviceConnection {
        /**
         * Static and never reset, so it holds the last line coding sent by any connection in this
         * run.
         */
        static byte[] lineCoding;
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // 0x20 is the CDC SET_LINE_CODING request; its buffer is copied so later changes to
            // the caller's array do not alter it.
            if (request == 0x20) {
                lineCoding = buffer.clone();
            }
            // Requests other than 0x06, the standard GET_DESCRIPTOR, report their full length as
            // transferred.
            if (request != 0x06) {
                return length;
            }
            // Answers with the name of the device this connection belongs to, found in the
            // connection's private mDevice field; a device without a product name fails the
            // request with -1.
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            if (device.getProductName() == null) {
                return -1;
            }
            byte[] name = device.getProductName().getBytes(StandardCharsets.UTF_16LE);
            // A string descriptor is its length byte, type 3, then the UTF-16LE text: the 9
            // characters of NFC Board give 18 bytes and a length of 20.
            buffer[0] = (byte) (name.length + 2);
            buffer[1] = 0x03;
            System.arraycopy(name, 0, buffer, 2, name.length);
            return name.length + 2;
        }
    }

    @Before
    public void listen() {
        // Registered before each test, so every broadcast of the tag-read action lands in
        // broadcasts in delivery order.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData"));
    }

    @After
    public void stopSerialThread() {
        if (service != null) {
            // Clears the service's private running flag so work that checks it stops before the
            // next test.
            ReflectionHelpers.setField(service, "running", false);
        }
    }

    // Stores the connection, port and mode with a fixed 115200 baud, then creates and starts the
    // service, which reads these settings.
    private void start(String connection, String port, String mode) {
        UserPreference preference = new UserPreference();
        preference.init(context);
        preference.putString("session_connection", connection);
        preference.putString("session_baudrate", "115200");
        preference.putString("session_port", port);
        preference.putString("session_productmode", mode);
        controller = Robolectric.buildService(ActivityService.class, new Intent(context, ActivityService.class));
        service = controller.create().startCommand(0, 1).get();
    }

    // Polls for up to 10 seconds and idles the main looper before each check so broadcasts and
    // toasts can run. It fails with timed out once the deadline passes.
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // True when any message logged under the ActivityService tag starts with the given text.
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivityService")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    // One value per collected broadcast, in order, with null where the extra is missing.
    private List<String> extras(String name) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            values.add(intent.getStringExtra(name));
        }
        return values;
    }

    private UsbDevice attachDevice(String name, String productName, boolean permitted) {
        // One CDC data interface with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x01 of 64
        // bytes each; permitted sets whether the device is already allowed.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x1a86, 0x7523, 0, 0, 0, null, productName, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private ShadowUsbDeviceConnection usbBoard() {
        // The shadow of the connection the service opened, through which the test pushes incoming
        // bytes.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(service, "connection"));
    }

    private static void append(File board, byte[] data) {
        // Opens in append mode so the bytes already in the file, including the service's commands,
        // are kept.
        try (FileOutputStream out = new FileOutputStream(board, true)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the acknowledgements 129, 131, ..., 149 until the service stops writing commands. */
    private static void acknowledgeAll(final File board) {
        // Each acknowledgement is a command byte from 1, 3, ..., 21 with 128 added, e.g. 1 + 128 =
        // 129.
        final byte[] acks = new byte[11];
        for (int i = 0; i < acks.length; i++) {
            acks[i] = (byte) (128 + i * 2 + 1);
        }
        // The file counts as settled only when it does not grow during 100 ms after an append.
        waitFor(() -> {
            append(board, acks);
            sleep(50);
            long length = board.length();
            sleep(100);
            return board.length() == length;
        });
    }

    @Test
    public void usbPassiveBroadcastsAndShowsEachLine() {
        attachDevice("/dev/bus/usb/001/002", "NFC Board", true);
        start("USB", "dev/ttyS3", "Passive");
        // 115200 baud, little-endian, then 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xc2, 0x01, 0x00, 0, 0, 8}, ShadowDescriptorConnection.lineCoding);
        // The first line ends in \r\n; the second is split across two writes and must be joined
        // before it is parsed.
        usbBoard().writeIncomingData("reader1:[\"04A1B2C3\"]\r\n".getBytes());
        usbBoard().writeIncomingData("reader2:[\"0477".getBytes());
        usbBoard().writeIncomingData("FF10\"]\nreader:1\n".getBytes());
        // reader:1 is the last line sent, so its log message shows that the two lines before it
        // were handled.
        waitFor(() -> logged("onSerialDataReceived Null!"));
        // Each Passive read broadcasts the same DATA with its tag wrapped in ENTITY JSON, and the
        // latest tag is also shown as a toast.
        assertEquals(Arrays.asList("PASSIVE_SHOWCASE_01", "PASSIVE_SHOWCASE_01"), extras("DATA"));
        assertEquals(Arrays.asList("{\"nfc_tag_id\":\"04A1B2C3\"}", "{\"nfc_tag_id\":\"0477FF10\"}"), extras("ENTITY"));
        assertEquals("0477FF10", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbActiveBroadcastsEachReaderThatGoesAbsent() {
        attachDevice("/dev/bus/usb/001/002", "NFC Board", true);
        start("USB", "dev/ttyS3", "Active");
        usbBoard().writeIncomingData((FRAME_1_3 + "\r\n" + FRAME_3 + "\n").getBytes());
        waitFor(() -> broadcasts.size() >= 3);
        // FRAME_1_3 leaves out readers 2 and 4, then FRAME_3 leaves out reader 1, giving NFC-02,
        // NFC-04, NFC-01.
        assertEquals(Arrays.asList("NFC-02", "NFC-04", "NFC-01"), extras("DATA"));
    }

    @Test
    public void getUsbDevicesNamesEachAttachedDevice() {
        attachDevice("/dev/bus/usb/001/002", "Board A", true);
        attachDevice("/dev/bus/usb/001/003", "Board B", true);
        attachDevice("/dev/bus/usb/001/004", null, true);
        attachDevice("/dev/bus/usb/001/005", "Not permitted yet", false);
        start("USB", "dev/ttyS3", "Passive");
        // The nameless device fails its name request and is listed as an empty string; the
        // unpermitted one cannot be opened and is left out.
        List<String> names = service.GetUSBDevices(context);
        Collections.sort(names);
        assertEquals(Arrays.asList("", "Board A", "Board B"), names);
    }

    @Test
    public void usbDevicePermittedAfterStartOpensItsLink() {
        UsbDevice device = attachDevice("/dev/bus/usb/001/002", "NFC Board", false);
        start("USB", "dev/ttyS3", "Passive");
        // The user answers the permission dialog.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // The device is marked permitted before the permission broadcast, so the open the service
        // attempts on receiving it succeeds.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Delivers the broadcast before usbBoard reads the connection the service then opened.
        shadowOf(Looper.getMainLooper()).idle();
        usbBoard().writeIncomingData("reader1:[\"04A1B2C3\"]\n".getBytes());
        waitFor(() -> broadcasts.size() >= 1);
        assertEquals(Arrays.asList("{\"nfc_tag_id\":\"04A1B2C3\"}"), extras("ENTITY"));
    }

    @Test
    public void serialPortPassiveSendsCommandsUntilAcknowledgedAndBroadcastsEachReader() throws IOException {
        final File board = folder.newFile("board");
        // The port setting has no leading slash, like the default dev/ttyS3, so the slash is cut
        // from the absolute file path.
        start("Serial Port", board.getPath().substring(1), "Passive");
        waitFor(() -> board.length() >= 11);
        // The service first writes the commands 1, 3, ..., 21, one byte each, into the board file.
        assertArrayEquals(new byte[] {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21},
                Arrays.copyOf(Files.readAllBytes(board.toPath()), 11));
        acknowledgeAll(board);
        // 30 characters or fewer: dropped
        append(board, "{\"reader2\":[\"0477FF10\"]}".getBytes());
        sleep(100);
        // Gives one broadcast per reader in the frame, reader 1 then reader 3.
        append(board, FRAME_1_3.getBytes());
        waitFor(() -> broadcasts.size() >= 2);
        assertEquals(Arrays.asList("{\"nfc_tag_id\":\"04A1B2C3\"}", "{\"nfc_tag_id\":\"0455AA01\"}"), extras("ENTITY"));
    }

    @Test
    public void serialPortActiveBroadcastsEachReaderThatGoesAbsentOnce() throws IOException {
        File board = folder.newFile("board");
        start("Serial Port", board.getPath().substring(1), "Active");
        acknowledgeAll(board);
        // A reader broadcasts only when it goes absent. Frame 1 gives readers 2 and 4, and frame 2
        // gives reader 1. Frame 3 adds nothing because reader 1 is already absent, and frame 4
        // adds nothing because reader 1 returns. Frame 5 gives reader 1 again.
        String[] frames = {FRAME_1_3, FRAME_3, FRAME_3, FRAME_1_3, FRAME_3};
        for (int i = 0; i < frames.length; i++) {
            append(board, frames[i].getBytes());
            final int count = i + 1;
            // Waiting for one more active data log line per frame keeps each frame handled on its
            // own, not joined with the next.
            waitFor(() -> ShadowLog.getLogsForTag("ActivityService").stream()
                    .filter(item -> item.msg.startsWith("active data =>")).count() == count);
        }
        // A frame that is not JSON; its error log shows it was handled, and it adds no broadcast.
        append(board, "reader1:04A1B2C3,reader3:0455AA01,reader4".getBytes());
        waitFor(() -> logged("JSON Format Error!"));
        // Readers 2 and 4 are absent from the first frame; reader 1 goes absent twice.
        assertEquals(Arrays.asList("NFC-02", "NFC-04", "NFC-01", "NFC-01"), extras("DATA"));
    }

    @Test
    public void unopenablePortKeepsRetryingWithoutQueueingCommands() throws IOException {
        final File board = new File(folder.getRoot(), "board");
        // The board file does not exist yet, so the port cannot be opened.
        start("Serial Port", board.getPath().substring(1), "Passive");
        sleep(200);
        // While the port stays unopened, no commands are queued.
        assertEquals(Collections.emptyList(), ReflectionHelpers.getField(service, "cmdList"));
        assertTrue(board.createNewFile());
        // Once the file exists, the service opens it on a later try and writes its 11 commands,
        // with no broadcast.
        waitFor(() -> board.length() >= 11);
        assertEquals(Collections.emptyList(), broadcasts);
    }

    /** Whether this process still holds a descriptor on file. */
    private static boolean held(File file) {
        // On Linux, each entry of /proc/self/fd is a link to the file that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath())) {
                    return true;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void destroyStopsPollingAndClosesBothLinks() throws IOException {
        final File board = folder.newFile("board").getCanonicalFile();
        start("Serial Port", board.getPath().substring(1), "Passive");
        waitFor(() -> board.length() >= 11);
        // After destroy, the descriptor is released and the file stops growing, so polling has
        // ended.
        controller.destroy();
        waitFor(() -> !held(board));
        long length = board.length();
        sleep(100);
        assertEquals(length, board.length());

        attachDevice("/dev/bus/usb/001/002", "NFC Board", true);
        start("USB", "dev/ttyS3", "Passive");
        ShadowUsbDeviceConnection usbBoard = usbBoard();
        controller.destroy();
        // The read request is closed, so the board has nothing left to hand data to.
        assertThrows(IllegalStateException.class, () -> usbBoard.writeIncomingData("reader1:[\"04A1B2C3\"]\n".getBytes()));
    }
}
