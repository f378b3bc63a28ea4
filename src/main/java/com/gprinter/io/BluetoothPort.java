/*
 * Connects to a Bluetooth printer over an RFCOMM socket, sends raw command bytes to it and
 * collects its replies. openPort must run first: it opens the socket, takes its streams and starts
 * an IoReader thread. That thread appends every incoming chunk to byteArrayOutputStream under lock
 * and wakes any waiters. The query methods (status, key, UUID, power, model) each clear that
 * buffer, write a request, then wait on lock until a timeout for the reader to fill it, and poll
 * the input stream instead when no reader is running. The print methods turn bitmaps or PDF pages
 * into command bytes and push them through writeDataImmediately, and a failed write closes the
 * port.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterState;
import com.gprinter.utils.SDKUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class BluetoothPort extends PortManager {
    private static final String TAG = BluetoothPort.class.getSimpleName();
    /**
     * Service UUID passed to both the secure and the insecure RFCOMM socket calls in openPort.
     */
    private static final UUID SERIAL_PORT_SERVICE_CLASS_UUID = UUID
            .fromString("");
    private BluetoothSocket mSocket;
    private BluetoothDevice device;
    private BluetoothAdapter mAdapter = null;
    /**
     * Byte count of the last read; IoReader and readData both overwrite it, so it reflects
     * whichever read ran last.
     */
    private int len = -1;
    /**
     * Listeners registered through addCallBackListener; being an ArrayList, it accepts the same
     * listener twice, and each remove drops only one entry.
     */
    private List<CallbackListener> callbackListenerList = new ArrayList<CallbackListener>();
    /**
     * Command set reported in onSuccess; taken from the devices object, replaced by
     * setSuccessListen and setCommand, and cleared to null by closePort.
     */
    private Command command = null;
    /**
     * Receive buffer for IoReader, so each read delivers at most 128 bytes; the reader copies out
     * the used part before handing it on.
     */
    private byte[] buffer = new byte[128];
    private boolean isConn = false;
    /**
     * Chooses between the authenticated and the insecure RFCOMM socket in openPort.
     */
    private boolean isSafety = false;
    /**
     * Background receive thread, non-null only between a successful openPort and closePort; the
     * query methods check it to choose between waiting on lock and polling inputStream.
     */
    private IoReader reader = null;
    /**
     * IoReader calls notifyAll on it after appending each chunk, and the query methods wait on it
     * in 500 ms or 1000 ms slices until their deadline.
     */
    private final Object lock = new Object(); // 受到应答的条件变量
    private PrinterDevices mPrinterDevices = null;
    /**
     * Reply accumulator shared by IoReader and the query methods; every query resets it under lock
     * before writing its request, so a reply holds only bytes received after that point.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    private String macAddress;


    /**
     * Copies the target address, the inherited callbackListener, the command set and the secure
     * flag from printerDevices; with null, every field keeps its default.
     */
    public BluetoothPort(PrinterDevices printerDevices) {
        super();
        if (printerDevices != null) {
            mPrinterDevices = printerDevices;
            macAddress = printerDevices.getMacAddress();
            callbackListener = mPrinterDevices.getCallbackListener();
            command = mPrinterDevices.getCommand();
            isSafety = mPrinterDevices.isSafety();
        }
    }

    @Override
    public boolean getConnectStatus() {
        return isConn;
    }

    public void addCallBackListener(CallbackListener callbackListener) {
        callbackListenerList.add(callbackListener);
    }

    public void removeCallBackListener(CallbackListener callbackListener) {
        callbackListenerList.remove(callbackListener);
    }

    @Override
    public boolean openPort() {
        LogUtils.e(TAG, "try to open connect printer");
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null)
            throw new RuntimeException("The device does not support Bluetooth！");
        // Discovery is cancelled before connecting because an ongoing scan competes with the
        // connection attempt on the same radio.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        if (!mAdapter.isEnabled()) {
            LogUtils.e(TAG, "Bluetooth is not turned on...");
            onFailure(mPrinterDevices);
            return false;
        }

        try {
            onConnecting(mPrinterDevices);

            // Only a validly formatted address reaches the connect step; any other address falls
            // through to the onFailure call and false return after the try block.
            if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                device = mAdapter.getRemoteDevice(macAddress);
                mPrinterDevices.setBlueName(device.getName());
                if (isSafety) {
                    mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE_CLASS_UUID);
                } else {
                    mSocket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE_CLASS_UUID);
                }
                // connect blocks until the link is up or throws IOException, which the catch below
                // handles.
                mSocket.connect();
                inputStream = mSocket.getInputStream();
                outputStream = mSocket.getOutputStream();

                // isConn and onSuccess are set before the reader starts, so the success callback
                // fires before any reply can be delivered through onReceive.
                isConn = true;
                setSuccessListen(command);

                reader = new IoReader();
                reader.start();
                return true;
            } else {
                new RuntimeException("Bluetooth address is invalid");
            }
        } catch (IOException e) {
            // onFailure runs before closePort because closePort clears mPrinterDevices and
            // macAddress, so afterwards this instance no longer holds its target.
            onFailure(mPrinterDevices);
            closePort();
            return false;
        }

        onFailure(mPrinterDevices);
        return false;
    }

    /**
     * Probes the command sets in the order ESC, CPCL, TSC, ZPL and reports the first one whose
     * status is not -1 through setSuccessListen; if none answers, onFailure is raised. Each probe
     * can take up to 2 s, and a ZPL probe with the reader running always waits the full 2 s, so a
     * printer answering only to ZPL takes about 8 s.
     */
    private void checkPrinterCommand() throws IOException {
        if (getPrinterStatus(Command.ESC) == -1) {
            if (getPrinterStatus(Command.CPCL) == -1) {
                if (getPrinterStatus(Command.TSC) == -1) {
                    if (getPrinterStatus(Command.ZPL) != -1) {
                        setSuccessListen(Command.ZPL);
                    } else {
                        onFailure(mPrinterDevices);
                    }
                } else {
                    setSuccessListen(Command.TSC);
                }
            } else {
                setSuccessListen(Command.CPCL);
            }
        } else {
            setSuccessListen(Command.ESC);
        }
    }

    /**
     * Stores the detected command both here and in mPrinterDevices before onSuccess, so listeners
     * reading the devices object see the new value.
     */
    private void setSuccessListen(final Command command) {
        this.command = command;
        mPrinterDevices.setCommand(command);
        onSuccess(mPrinterDevices);
    }

    @Override
    public boolean writeDataImmediately(byte[] bs) throws IOException {
        if (mSocket == null || outputStream == null) {
            return false;
        }

        if (bs == null) {
            return false;
        }

        try {
            outputStream.write(bs, 0, bs.length);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Exception occur while sending data immediately: ", e);
            isConn = false;
            onDisconnect(mPrinterDevices);
            closePort();
            throw e;
        }
        return true;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> vector) throws IOException {
        if (mSocket == null || outputStream == null) {
            return false;
        }

        if (vector == null) {
            return false;
        }
        try {
            // The whole vector is logged as hex before sending, and then converted a second time
            // for the write itself.
            Log.e(TAG, "send\r\n" + vector.size() + "\t" + SDKUtils.bytesToHexString(SDKUtils.convertVectorByteToBytes(vector)));
            outputStream.write(SDKUtils.convertVectorByteToBytes(vector), 0, vector.size());
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Exception occur while sending data to printer: ", e);
            isConn = false;
            onDisconnect(mPrinterDevices);
            closePort();
            throw e;
        } finally {
            vector.clear();
        }
        return true;
    }

    @Override
    public int getPrinterStatus(Command command) throws IOException {
        if (command == null) {
            return -1;
        }
        // Clearing under lock keeps an earlier reply, or a chunk IoReader is appending, from being
        // read as this reply.
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0)
                byteArrayOutputStream.reset();
        }

        // Each command set gets its own request bytes. When not connected the write just returns
        // false and the method still waits out its 2 s before returning -1; a write error rethrows
        // and ends the query.
        switch (command) {
            case ESC:
                writeDataImmediately(new byte[]{});
                break;
            case TSC:
                writeDataImmediately(new byte[]{});
                break;
            case CPCL:
                writeDataImmediately(new byte[]{});
                break;
            case ZPL:
                writeDataImmediately("".getBytes());
                break;
        }

        byte[] response = null;
        int readCount = 0;
        long timeoutTime = SystemClock.elapsedRealtime() + 2000L;
        // Without a reader the stream is polled every 100 ms; the array is sized by the first
        // available count, and the loop stops at the first read that returns data.
        if (reader == null) {
            do {
                if (inputStream != null && inputStream.available() > 0) {
                    if (response == null) {
                        response = new byte[inputStream.available()];
                    }
                    readCount = inputStream.read(response);
                }

                if (readCount > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeoutTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                // For ZPL the wait always runs the full 2 s, so a reply arriving in several chunks
                // is gathered; other commands stop as soon as the first chunk is in the buffer.
                if (command == Command.ZPL) {
                    while (timeoutTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(1000L);
                        } catch (InterruptedException e) {

                        }
                    }
                } else {
                    while (byteArrayOutputStream.size() == 0 && timeoutTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(500L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The snapshot is taken while still holding lock, so IoReader cannot append
                // between the size check and toByteArray.
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    readCount = byteArrayOutputStream.size();
                    response = byteArrayOutputStream.toByteArray();
                }
            }
        }
        if (readCount > 0) {
            return PrinterState.resolveData(response, command);
        }
        return -1;
    }

    @Override
    public byte[] getKey() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0)
                byteArrayOutputStream.reset();
        }
        writeDataImmediately("READ_INFO ID\r\n".getBytes(""));
        long timeoutTime = SystemClock.elapsedRealtime() + 3000L;
        if (reader == null) {
            int readCount = 0;
            byte[] buffer = null;
            do {
                if (inputStream != null && inputStream.available() > 0) {
                    buffer = new byte[inputStream.available()];
                    readCount = inputStream.read(buffer);
                }
                if (readCount > 0) {
                    return buffer;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeoutTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && timeoutTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500L);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    return byteArrayOutputStream.toByteArray();
                }
            }
        }
        return null;
    }

    @Override
    public byte[] getUuid() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0)
                byteArrayOutputStream.reset();
        }
        writeDataImmediately(new byte[]{});
        long timeoutTime = SystemClock.elapsedRealtime() + 2000L;
        if (reader == null) {
            int readCount = 0;
            byte[] buffer = null;
            do {
                if (inputStream != null && inputStream.available() > 0) {
                    buffer = new byte[inputStream.available()];
                    readCount = inputStream.read(buffer);
                }
                if (readCount > 0) {
                    return buffer;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeoutTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && timeoutTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500L);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    return byteArrayOutputStream.toByteArray();
                }
            }
        }
        return null;
    }

    @Override
    public int getPower() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0)
                byteArrayOutputStream.reset();
        }
        writeDataImmediately(new byte[]{});
        long timeoutTime = SystemClock.elapsedRealtime() + 2000L;
        byte[] response = null;
        if (reader == null) {
            do {
                if (inputStream != null && inputStream.available() > 0) {
                    if (response == null) {
                        response = new byte[inputStream.available()];
                    }
                    inputStream.read(response);
                }
                // Here success is judged by the array existing, and the array is created as soon
                // as any bytes are available.
                if (response != null && response.length > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeoutTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && timeoutTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500L);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    response = byteArrayOutputStream.toByteArray();
                }
            }
        }
        if (response != null && response.length > 0) {
            if (response[0] == 0x30) {
                return 0;
            } else if (response[0] == 0x31) {
                return 1;
            } else if (response[0] == 0x32) {
                return 2;
            } else if (response[0] == 0x33) {
                return 3;
            } else if (response[0] == 0x34) {
                return 4;
            } else if (response[0] == 0x35) {
                return 5;
            } else {
                return response[0] & 0xFF;
            }
        }

        return -1;
    }

    @Override
    public String getPrinterModel(Command command) throws IOException {
        if (command == null) {
            return "";
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0)
                byteArrayOutputStream.reset();
        }

        switch (command) {
            case ESC:
                writeDataImmediately(new byte[]{});
                break;
            case TSC:
                writeDataImmediately(new byte[]{});
                break;
            case CPCL:
                writeDataImmediately(new byte[]{});
                break;
            case ZPL:
                break;
        }
        // Both paths always spend the full 2 s, so a model string split over several chunks comes
        // back whole.
        long timeoutTime = SystemClock.elapsedRealtime() + 2000L;
        if (reader != null) {
            synchronized (lock) {
                while (timeoutTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } else {
            byte[] response = null;
            do {
                if (inputStream != null && inputStream.available() > 0) {
                    if (response == null) {
                        response = new byte[inputStream.available()];
                    }

                    // In polling mode, chunks are appended straight to the shared buffer, and each
                    // read is limited to the size of the first available count.
                    byteArrayOutputStream.write(response, 0, inputStream.read(response));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (timeoutTime > SystemClock.elapsedRealtime());
        }

        if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
            LogUtils.e("model length" +byteArrayOutputStream.size());
            return byteArrayOutputStream.toString();
        }

        return null;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    /**
     * Returns a full-width strip of cutHeight rows starting at row y; Bitmap.createBitmap throws
     * IllegalArgumentException if y + cutHeight exceeds the bitmap height, so callers must keep
     * strips inside it.
     */
    public static Bitmap cutBitmap(Bitmap bitmap, int y, int cutHeight) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        Log.e(String.valueOf(w), String.valueOf(h));
        return Bitmap.createBitmap(bitmap, 0, y, w, cutHeight, null,
                false);
    }

    @Override
    public boolean writePDFToEsc(File data, int printerWidth) throws Exception {
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(data, printerWidth);
        if (bitmaps == null) {
            return false;
        }

        for (int i = 0; i < bitmaps.length; i++) {
            writeDataImmediately(PDFUtils.drawEscPDF(bitmaps[i]));

            if (i == bitmaps.length - 1) {
                return true;
            }
        }

        writeDataImmediately(new byte[]{});
        return false;
    }

    @Override
    public boolean writePDFToTsc(File data, int printerWidth, int gap, boolean bar, boolean dpi200, boolean compression, int cutHeight) throws Exception {
        if (data == null) {
            throw new Exception("File cannot be empty");
        }

        if (TextUtils.isEmpty(String.valueOf(printerWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(gap))) {
            throw new Exception("gap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }

        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(data, printerWidth);
        if (bitmaps == null) {
            return false;
        }

        // The single | evaluates both sides. For example, gap 3 with cutHeight 200 sends whole
        // pages, while gap 0 with cutHeight 200 sends strips.
        if (gap > 0 | cutHeight == 0) {
            for (int i = 0; i < bitmaps.length; i++) {
                // The SIZE values are the bitmap width and height divided by 8 when dpi200 is set
                // and by 12 otherwise; a page 384 dots wide gives 48 or 32.
                writeDataImmediately(("\r\nSIZE " + bitmaps[i].getWidth() / (dpi200 ? 8 : 12) + "" + bitmaps[i].getHeight() / (dpi200 ? 8 : 12) + "").getBytes(""));
                String strGap = "GAP " + gap + "";
                // With bar set, the cutter is switched on only for the final page, so the whole
                // job prints before a single cut.
                if (bar && (i == bitmaps.length - 1)) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                }

                writeDataImmediately(strGap.getBytes(""));
                writeDataImmediately("".getBytes(""));

                // compression selects PDFUtils.drawTscPDFLib instead of the plain drawTscPDF
                // encoding of the bitmap.
                if (compression) {
                    writeDataImmediately(PDFUtils.drawTscPDFLib(bitmaps[i]));
                } else {
                    writeDataImmediately(PDFUtils.drawTscPDF(bitmaps[i]));
                }
                writeDataImmediately("".getBytes(""));

                if (i == bitmaps.length - 1) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < bitmaps.length; i++) {
                // A page of 250 rows with cutHeight 100 becomes strips of 100, 100 and 50 rows.
                List<Bitmap> bitmapList = ImageCrop(bitmaps[i], cutHeight);

                for (int j = 0; j < bitmapList.size(); j++) {
                    writeDataImmediately(("\r\nSIZE " + bitmapList.get(j).getWidth() / (dpi200 ? 8 : 12) + "" + bitmapList.get(j).getHeight() / (dpi200 ? 8 : 12) + "").getBytes(""));

                    // The cutter turns on only for the last strip of the last page.
                    if (bar && (j == bitmapList.size() - 1) && (i == bitmaps.length - 1)) {
                        writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                    } else {
                        writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                    }

                    writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes(""));
                    writeDataImmediately("".getBytes(""));
                    if (compression) {
                        writeDataImmediately(PDFUtils.drawTscPDFLib(bitmapList.get(j)));
                    } else {
                        writeDataImmediately(PDFUtils.drawTscPDF(bitmapList.get(j)));
                    }
                    writeDataImmediately("".getBytes(""));
                }

                if (i == bitmaps.length - 1) {
                    bitmapList.clear();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean writeBitmapToTsc(Bitmap bitmap, int printerWidth, boolean bar, boolean dpi200, boolean compression, int cutHeight) throws Exception {
        if (bitmap == null) {
            throw new Exception("Bitmap cannot be empty");
        }

        if (TextUtils.isEmpty(String.valueOf(printerWidth))) {
            throw new Exception("printWidth cannot be empty");
        }

        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }

        if (bitmap != null) {

            // Width is rounded up to a multiple of 8 so each row fills whole bytes: printerWidth
            // 380 becomes 387 / 8 * 8 = 384. Height keeps the aspect ratio with integer division,
            // so a 760 x 1000 bitmap becomes 384 x 505.
            int width = (printerWidth + 7) / 8 * 8;
            int height = width * bitmap.getHeight() / bitmap.getWidth();

            Log.d("BMP", "bmp.getWidth() " + bitmap.getWidth());
            Bitmap tempBitmap = GpUtils.resizeImage(bitmap, width, height);
            // A cutHeight of 0 is handled here by sending the scaled image as one label, because
            // ImageCrop divides by its height argument.
            List<Bitmap> bitmapList = cutHeight == 0 ? Collections.singletonList(tempBitmap) : ImageCrop(tempBitmap, cutHeight);

            for (int i = 0; i < bitmapList.size(); i++) {
                writeDataImmediately(("\r\nSIZE " + bitmapList.get(i).getWidth() / (dpi200 ? 8 : 12) + "" + bitmapList.get(i).getHeight() / (dpi200 ? 8 : 12) + "").getBytes(""));
                writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes(""));
                // The cutter is enabled only for the last strip.
                if (bar && (i == bitmapList.size() - 1)) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                }
                writeDataImmediately("".getBytes(""));
                if (compression) {
                    writeDataImmediately(PDFUtils.drawTscPDFLib(bitmapList.get(i)));
                } else {
                    writeDataImmediately(PDFUtils.drawTscPDF(bitmapList.get(i)));
                }
                writeDataImmediately("".getBytes(""));

                if (i == bitmapList.size() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the bitmap from top to bottom into strips of photoheight rows, plus one shorter strip
     * for any remainder. For height 250 and photoheight 100 the loop cuts at rows 0 and 100, and
     * the remainder of 50 yields a final strip from row 200. A photoheight of 0 throws
     * ArithmeticException at the first modulo.
     */
    public static List<Bitmap> ImageCrop(Bitmap bitmap, int photoheight) {
        List<Bitmap> bitmapList = new ArrayList<>();
        int i = bitmap.getHeight() % photoheight;//图片高度除以裁剪高度的余数
        int j = 0;//循环计数
        while (j < bitmap.getHeight() - bitmap.getHeight() % photoheight) {
            bitmapList.add(cutBitmap(bitmap, j, photoheight));
            j = j + photoheight;
        }
        if (i > 0) {
            bitmapList.add(cutBitmap(bitmap, bitmap.getHeight() - bitmap.getHeight() % photoheight, bitmap.getHeight() %
                    photoheight));
        }
        return bitmapList;
    }

    @Override
    public int readData(byte[] buffer) throws IOException {

        len = -1;
        if (mSocket == null || inputStream == null) {
            throw new IOException();
        }
        try {
            if (inputStream != null && inputStream.available() > 0) {
                len = inputStream.read(buffer);
                LogUtils.e(TAG, "printer data return : \t" + SDKUtils.bytesToHexString(buffer));
            }
        } catch (IOException e) {
            Log.e(TAG, "BlueDevice connection device is lost");
            isConn = false;
            throw e;
        }
        return len;
    }

    @Override
    public synchronized boolean closePort() {
        try {
            mPrinterDevices = null;
            isConn = false;
            command = null;
            if (mAdapter != null) {
                mAdapter = null;
            }
            // reader is nulled here, so when the reader thread's own failure handling calls
            // closePort again, it skips this step.
            if (reader != null) {
                reader.cancel();
                reader.interrupt();
                reader = null;
            }
            // Closing the socket makes the reader's blocking read throw, which ends its loop even
            // while it is waiting for data.
            if (mSocket != null) {
                mSocket.close();
            }

            if (device != null) {
                device = null;
            }
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (byteArrayOutputStream != null){
                byteArrayOutputStream.close();
            }

            macAddress = null;
            LogUtils.e(TAG, "close success");
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "close error" + e);
        }
        return false;
    }

    /**
     * Receives replies for the whole connection: each chunk is copied out of the shared buffer,
     * appended to byteArrayOutputStream, and announced both to waiters and to onReceive. Any
     * exception, including the one a closed socket causes, ends the thread and runs the disconnect
     * path.
     */
    class IoReader extends Thread {
        private boolean isRun = true;

        public IoReader() {
        }

        public void cancel() {
            // Takes effect only once the current blocking read returns, which is why closePort
            // also interrupts the thread and closes the socket.
            isRun = false;
        }

        public void run() {
            try {

                while (isRun) {
                    LogUtils.e(TAG, "");
                    len = inputStream.read(buffer);
                    LogUtils.e(TAG, "len..." + len);
                    if (len > 0) {
                        synchronized (lock) {
                            byte[] data = SDKUtils.subBytes(buffer, 0, len);
                            byteArrayOutputStream.write(data);
                            lock.notifyAll();
                            // The sleep and onReceive run while lock is held, so a woken waiter
                            // resumes only after the listener callback returns.
                            Thread.sleep(10);
                            onReceive(mPrinterDevices, data);
                        }
                    }
                }
            } catch (Exception e) {
                // Marks the port down, reports onDisconnect and releases the socket; closePort is
                // synchronized, so this call waits if a caller is already closing the port.
                isConn = false;
                onDisconnect(mPrinterDevices);
                closePort();
            }
        }
    }
}
