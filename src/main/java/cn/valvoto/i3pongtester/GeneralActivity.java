/*
 * Provides shared networking plumbing for activities: a TCP server loop, a reconnecting TCP client
 * loop, heartbeat age checks, a thread-safe command queue and IP lookup helpers. startSockServer
 * and startconnThread each run a background thread that keeps the shared socket field filled and
 * then calls startSockRecvSendThread to begin data exchange. Both loops stop once onDestroy clears
 * running. The client loop reports its state to uiHandler through Message.arg1 values.
 * lastHeartBeat is reset on each client connection and read by isHBInterval and isHBTimeout.
 */
package cn.valvoto.i3pongtester;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class GeneralActivity extends AppCompatActivity {


    /**
     * Host and port for the client loop; the same port is also where startSockServer listens.
     */
    protected String SERVER_IP = "192.168.9.136";
    protected int SERVER_PORT = 55555;
    /**
     * Written by the accept loop, the connect loop and closeSocket from different threads, so it
     * is volatile; null means the client loop should try to connect again.
     */
    protected volatile Socket socket = null;
    /**
     * Toggled by both loops before each startSockRecvSendThread call; it is also cleared in
     * onDestroy.
     */
    protected volatile boolean sockRecvSendRunning = false;
    protected boolean isServer = false;
    protected ServerSocket serverSocket;
    /**
     * Loop condition for both background threads; onDestroy sets it false.
     */
    protected volatile boolean running = true;
    /**
     * Optional; when it is null, status messages from the client loop are dropped.
     */
    protected Handler uiHandler = null;
    /**
     * Starts at construction time and is reset on each successful client connect; the heartbeat
     * checks compare against it.
     */
    protected Date lastHeartBeat = new Date();

    /**
     * FIFO command queue; every access locks on the list itself, because producers and consumers
     * may run on different threads.
     */
    protected ArrayList<String> cmdList = new ArrayList<String>();

    public GeneralActivity() {
    }

    /**
     * Binds the listening socket on the calling thread, then accepts clients on a new thread until
     * running is false. If binding throws, the exception is only printed and no accept thread
     * starts.
     */
    public void startSockServer() {
        try {
            serverSocket = new ServerSocket(SERVER_PORT);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 每接受一个客户端socket对象都将其交给一个子线程来处理客户端数据的交换
                    while (running) {
                        try {
                            // Blocks until a client connects; each accepted connection replaces
                            // the shared socket field.
                            socket = serverSocket.accept();
                            // If an exchange is already flagged as running, the flag is cleared
                            // and the thread waits 3 s; in that branch the flag is still false
                            // when startSockRecvSendThread is called. Otherwise the flag is set.
                            if(sockRecvSendRunning){
                                sockRecvSendRunning = false;
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{
                                sockRecvSendRunning = true;
                            }
                            startSockRecvSendThread();

                        } catch (IOException e) {
                            // After onDestroy closes serverSocket, the blocked accept throws and
                            // lands here; the loop then sees running false and ends.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Client loop: on each pass it tries to connect if socket is null, otherwise it reports the
     * existing connection. Each pass ends with a 3 s sleep.
     */
    public void startconnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                while (running) {
                    if (socket == null) {
                        try {
                            socket = new Socket();
                            // The connect attempt waits at most 3000 ms, so a failed pass can take
                            // up to 3 s plus the 3 s sleep.
                            socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT), 3000);
                            if (socket.isConnected()) {

                                // 如果连接成功更新界面状态
                                Message msg = new Message();
                                // arg1 6 is sent on a new connection and again on every pass while
                                // the socket is still set.
                                msg.arg1 = 6;
                                if (uiHandler != null) {
                                    uiHandler.sendMessage(msg);
                                }

                                // Uses the same toggle as the server loop, but with a 1 s wait.
                                if(sockRecvSendRunning){
                                    sockRecvSendRunning = false;
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    sockRecvSendRunning = true;
                                }
                                // Restarts heartbeat timing from the moment of connection, so
                                // isHBTimeout does not report a stale value right away.
                                lastHeartBeat = new Date();
                                startSockRecvSendThread();
                            } else {
                                socket = null;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }

                        } catch (IOException e) {
                            // Resets socket to null so the next pass tries to connect again, then
                            // reports arg1 4.
                            closeSocket();

                            // 如果连接失败更新界面状态
                            Message msg = new Message();
                            msg.arg1 = 4;
                            if (uiHandler != null) {
                                uiHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        Message msg = new Message();
                        msg.arg1 = 6;
                        if (uiHandler != null) {
                            uiHandler.sendMessage(msg);
                        }
                    }

                    try {
                        // Sets the pass period, and with it how often the arg1 6 status repeats.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }

    /**
     * Has an empty body here, so both loops only manage the socket and the flag.
     */
    public void startSockRecvSendThread() {
    }



    /**
     * Closing errors are printed and ignored; the field is nulled either way, which makes the
     * client loop reconnect.
     */
    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            socket = null;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops both loops. Closing serverSocket unblocks accept. The client socket is not closed
        // here.
        running = false;
        sockRecvSendRunning = false;
        if(serverSocket !=null){
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取制定网卡的Ip地址
     *
     * @param name 网卡名称
     * @return ip地址
     */
    public String getIP(String name) {
        // Only the interface name is lowercased before the comparison, so name must be given in
        // lowercase to match; the first non-loopback IPv4 address on that interface is returned.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().toLowerCase().equals(name)) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Reached when no interface matches, when the match has no IPv4 address, or on
        // SocketException.
        return null;
    }

    /**
     * Reads the whole ip.cfg file under the i3pong folder on external storage and returns its text
     * untrimmed. It creates the folder if missing. If the file is missing, it creates an empty one
     * and returns an empty string.
     */
    public String getIP() {
        FileOutputStream out = null;
        FileInputStream in = null;
        String ip = "";
        String filePath = Environment.getExternalStorageDirectory() + "/i3pong";
        File path = new File(filePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(filePath + "/ip.cfg");
        if (!file.exists()) {
            String send = "";
            try {
                out = new FileOutputStream(file);
                out.write(send.getBytes());
                out.flush();
                out.close();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
            return ip;
        }
        try {
            in = new FileInputStream(file);
            // Reads in 1024-byte chunks, appending each decoded chunk; a read error stops reading
            // and keeps whatever text was gathered so far.
            byte[] b = new byte[1024];
            int len = in.read(b);
            while (len != -1) {
                ip += bytesToAscii(b, 0, len);
                len = in.read(b);
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return ip;
    }

    /**
     * Copies dataLen bytes from offset and decodes them as ISO-8859-1, which maps each byte to one
     * char. It returns null on bad arguments.
     */
    public static String bytesToAscii(byte[] bytes, int offset, int dataLen) {
        if ((bytes == null) || (bytes.length == 0) || (offset < 0) || (dataLen <= 0)) {
            return null;
        }
        // Range check, for example: length 10, offset 8, dataLen 3 gives 10 - 8 = 2 < 3, so null.
        if ((offset >= bytes.length) || (bytes.length - offset < dataLen)) {
            return null;
        }

        String asciiStr = null;
        byte[] data = new byte[dataLen];
        System.arraycopy(bytes, offset, data, 0, dataLen);
        try {
            asciiStr = new String(data, "ISO8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        return asciiStr;
    }

    /**
     * True when the last heartbeat is more than 2 s old; for example, heartbeat at t=0 and a check
     * at t=2.5 s gives a cutoff of 0.5 s, and 0 is before it.
     */
    public boolean isHBInterval() {
        Date date = new Date(System.currentTimeMillis() - 2 * 1000);
        if (lastHeartBeat.before(date)) {
            return true;
        }
        return false;
    }

    /**
     * Same test with a 10 s window: a heartbeat at t=0 times out only for checks after t=10 s.
     */
    public boolean isHBTimeout() {
        Date date = new Date(System.currentTimeMillis() - 10 * 1000);
        if (lastHeartBeat.before(date)) {
            return true;
        }
        return false;
    }

    public void addCmd(String cmd) {
        synchronized (cmdList) {
            cmdList.add(cmd);
        }
    }

    /**
     * Removes and returns the oldest command, or null when the queue is empty.
     */
    public String getCmd() {
        synchronized (cmdList) {
            if (cmdList.size() > 0) {
                String cmd = cmdList.get(0);
                cmdList.remove(0);
                return cmd;
            }
            return null;
        }
    }

}
