/*
 * Stand-in for the USB serial library (com.felhr.usbserial), which no registry here serves: the
 * calls the app makes on a serial link. The constants are the values that the CDC line coding
 * carries.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    void read(UsbReadCallback callback);

    void close();

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
