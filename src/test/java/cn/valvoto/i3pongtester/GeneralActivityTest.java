/*
 * Exercises GeneralActivity without its lifecycle: it is created with new, and each test sets its
 * fields and calls its socket, command-queue, address and heartbeat methods directly. Results that
 * arrive later are polled with the shared waitFor. Socket tests use a freshly freed local port,
 * and the @After step ends the threads and closes the sockets before the next test.
 */
package cn.valvoto.i3pongtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.valvoto.service.ActivityServiceTest.waitFor;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralActivityTest {
    private final GeneralActivity activity = new GeneralActivity();

    @After
    public void stop() throws IOException {
        // Clears running before the sockets close, and closes the server socket only when
        // startSockServer created one.
        activity.running = false;
        activity.closeSocket();
        if (activity.serverSocket != null) {
            activity.serverSocket.close();
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then releases it so the activity can bind or
     * connect to that number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void serverAcceptsAClient() throws Exception {
        activity.SERVER_PORT = freePort();
        activity.startSockServer();
        try (Socket client = new Socket("127.0.0.1", activity.SERVER_PORT)) {
            // The accept completes asynchronously, so the test polls until the activity holds the
            // accepted socket.
            waitFor(() -> activity.socket != null);
            assertTrue(activity.sockRecvSendRunning);
        }
    }

    @Test
    public void clientPostsConnectedOrFailed() throws Exception {
        final List<Integer> states = new ArrayList<>();
        // Records arg1 of each message the connection thread posts, in arrival order.
        activity.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.arg1);
            }
        };
        activity.SERVER_IP = "127.0.0.1";
        activity.SERVER_PORT = freePort();
        activity.startconnThread();
        waitFor(() -> !states.isEmpty());
        // Nothing listens on the freed port, so the first posted state is 4.
        assertEquals(Integer.valueOf(4), states.get(0));

        GeneralActivity connected = new GeneralActivity();
        connected.uiHandler = activity.uiHandler;
        connected.SERVER_IP = "127.0.0.1";
        try (ServerSocket server = new ServerSocket(0)) {
            connected.SERVER_PORT = server.getLocalPort();
            states.clear();
            connected.startconnThread();
            waitFor(() -> !states.isEmpty());
            // With a server socket listening, the first posted state is 6 instead.
            assertEquals(Integer.valueOf(6), states.get(0));
        } finally {
            connected.running = false;
            connected.closeSocket();
        }
    }

    @Test
    public void getIpReadsTheSettingFileAndInterfaces() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + "/i3pong/ip.cfg");
        // Without the file, getIP returns an empty string and, as the next assertion shows, leaves
        // the file created.
        assertEquals("", activity.getIP());
        assertTrue(file.exists());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("10.0.0.5".getBytes());
        }
        assertEquals("10.0.0.5", activity.getIP());
        // Asked for the lo interface, getIP returns null.
        assertNull(activity.getIP("lo"));
    }

    @Test
    public void commandQueueAndHeartbeat() {
        activity.addCmd("first");
        activity.addCmd("second");
        // Commands come out first in, first out, and getCmd returns null once the queue is empty.
        assertEquals("first", activity.getCmd());
        assertEquals("second", activity.getCmd());
        assertNull(activity.getCmd());

        long now = System.currentTimeMillis();
        activity.lastHeartBeat = new Date(now);
        // A heartbeat from just now is not yet due; at 3 seconds old it is due but not timed out,
        // and at 11 seconds old it has timed out.
        assertFalse(activity.isHBInterval());
        activity.lastHeartBeat = new Date(now - 3000);
        assertTrue(activity.isHBInterval());
        assertFalse(activity.isHBTimeout());
        activity.lastHeartBeat = new Date(now - 11000);
        assertTrue(activity.isHBTimeout());
    }
}
