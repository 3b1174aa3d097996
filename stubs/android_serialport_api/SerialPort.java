/*
 * Stand-in for the native serial port library (android_serialport_api), whose JNI part cannot load
 * on the JVM. It opens the existing device node for reading and writing on one descriptor and hands
 * out its streams; line settings (baud rate, flags) belong to the device and are left out.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile file;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists() || !device.canRead() || !device.canWrite()) {
            throw new SecurityException("Cannot read and write " + device);
        }
        // "rw" neither creates (the node exists) nor truncates.
        file = new RandomAccessFile(device, "rw");
        FileDescriptor fd = file.getFD();
        inputStream = new FileInputStream(fd);
        outputStream = new FileOutputStream(fd);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** Closes the descriptor, and with it both streams. */
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }
}
