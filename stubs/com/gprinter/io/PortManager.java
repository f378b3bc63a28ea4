// Stand-in for the printer vendor's SDK (com.gprinter), written from the two ports that extend it:
// the streams and callback they share, the connection hooks they call and the methods they override.
package com.gprinter.io;

import android.graphics.Bitmap;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PortManager {
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected CallbackListener callbackListener;

    protected void onConnecting(PrinterDevices devices) {
        if (callbackListener != null) callbackListener.onConnecting();
    }

    protected void onSuccess(PrinterDevices devices) {
        if (callbackListener != null) callbackListener.onSuccess(devices);
    }

    protected void onFailure(PrinterDevices devices) {
        if (callbackListener != null) callbackListener.onFailure();
    }

    protected void onDisconnect(PrinterDevices devices) {
        if (callbackListener != null) callbackListener.onDisconnect();
    }

    protected void onReceive(PrinterDevices devices, byte[] data) {
        if (callbackListener != null) callbackListener.onReceive(data);
    }

    public abstract boolean openPort();

    public abstract boolean closePort();

    public abstract boolean writeDataImmediately(byte[] data) throws IOException;

    public abstract boolean writeDataImmediately(Vector<Byte> data) throws IOException;

    public abstract boolean writePDFToEsc(File file, int width) throws Exception;

    public abstract boolean writePDFToTsc(File file, int width, int gap, boolean cutter, boolean is200DPI, boolean compress, int cutHeight) throws Exception;

    public abstract boolean writeBitmapToTsc(Bitmap bmp, int width, boolean cutter, boolean is200DPI, boolean compress, int cutHeight) throws Exception;

    public abstract int getPrinterStatus(Command command) throws IOException;

    public abstract int getPower() throws IOException;

    public abstract String getPrinterModel(Command command) throws IOException;

    public abstract byte[] getKey() throws IOException;

    public abstract byte[] getUuid() throws IOException;

    public abstract Command getCommand();

    public abstract void setCommand(Command command);

    public abstract boolean getConnectStatus();

    public abstract PrinterDevices getPrinterDevices();

    public abstract int readData(byte[] buffer) throws IOException;
}
