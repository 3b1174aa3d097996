/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves: a
 * CDC-ACM serial link over Android's USB host API. Line settings go to the device as CDC
 * SET_LINE_CODING and SET_CONTROL_LINE_STATE requests; reads run on a thread of their own.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int TIMEOUT = 5000;
    // One byte a request, so that a request never waits for more than the device has sent.
    private static final int READ_CHUNK = 1;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;
    private UsbRequest request;
    private volatile boolean reading;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface, UsbEndpoint inEndpoint) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
    }

    /**
     * Returns a link on the device's first interface with a bulk IN endpoint, or null when it has
     * none.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Any device with a bulk IN endpoint gets a link in this stub, whereas the real library
        // returns null unless it has a driver for the device's vendor and product IDs or finds a
        // CDC interface.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    return new UsbSerialDevice(connection, usbInterface, endpoint);
                }
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        return connection != null && connection.claimInterface(dataInterface, true);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * With no flow control DTR and RTS are simply raised.
     */
    @Override
    public void setFlowControl(int flowControl) {
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS,
                dataInterface.getId(), null, 0, TIMEOUT);
    }

    private void setLineCoding() {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, dataInterface.getId(),
                lineCoding, lineCoding.length, TIMEOUT);
    }

    /**
     * Hands each chunk read from the bulk IN endpoint to callback, on a thread of its own, until
     * close().
     */
    @Override
    public void read(final UsbReadCallback callback) {
        request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            return;
        }
        reading = true;
        new Thread() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(READ_CHUNK);
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    if (buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
            }
        }.start();
    }

    @Override
    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        connection.releaseInterface(dataInterface);
    }
}
