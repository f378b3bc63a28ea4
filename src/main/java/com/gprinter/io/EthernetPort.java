/*
 * Connects to a printer over TCP and implements the PortManager operations on that socket: raw
 * writes, PDF and bitmap printing as ESC or TSC raster data, and status, battery, model, key and
 * UUID queries. openPort must run first; it connects with a 10-second timeout, reports the outcome
 * through the connection callbacks and starts two threads. IoReader copies every incoming chunk
 * into the shared byteArrayOutputStream under lock and wakes any waiter, while PingReader pings
 * the printer's IP each second and closes the port when the host stops answering. Each query
 * resets that shared buffer, sends its request, then waits up to two seconds for reply bytes,
 * either from IoReader or by polling the stream itself when no reader runs. closePort stops both
 * threads, closes streams and socket and drops the device and command.
 */
package com.gprinter.io;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterState;
import com.gprinter.utils.SDKUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * 网口连接工具类
 */

public class EthernetPort extends PortManager {
    private static final String TAG = EthernetPort.class.getSimpleName();
    private String mIp;
    private int mPort;
    /**
     * Null before openPort and after closePort; both write overloads and readData check it before
     * touching the streams.
     */
    private Socket mSocket;
    private InetAddress mInetAddress;
    private SocketAddress mSocketAddress;
    /**
     * Set true only after a successful connect; set false on write or read failure, end of stream
     * and closePort; getConnectStatus returns it.
     */
    private boolean isConn;
    /**
     * Passed to every callback; closePort sets it to null, so callbacks fired after a close
     * receive null.
     */
    private PrinterDevices mPrinterDevices;
    /**
     * Protocol in use: taken from the device at construction, replaced by setSuccessListen or
     * setCommand, cleared by closePort.
     */
    private Command command = null;

    /**
     * With a null device every field keeps its default, so openPort has no address and
     * setSuccessListen has no device to update.
     */
    public EthernetPort(PrinterDevices printerDevices) {
        if (printerDevices != null) {
            mPrinterDevices = printerDevices;
            mIp = printerDevices.getIp();
            mPort = printerDevices.getPort();
            callbackListener = printerDevices.getCallbackListener();
            command = printerDevices.getCommand();
        }
    }

    /**
     * Byte count of IoReader's latest read; written only by that thread.
     */
    int len = 0;
    /**
     * Both thread handles stay null until openPort and become null again in closePort; the query
     * methods pick their read path by whether ioReader is null.
     */
    private PingReader pingReader = null;
    private IoReader ioReader = null;

    @Override
    public boolean openPort() {
        try {
            // Fired before any network work, so the listener sees the connecting state even when
            // resolution or connect fails below.
            onConnecting(mPrinterDevices);
            mSocket = new Socket();
            // Resolves a host name or literal address; an unresolvable host raises
            // UnknownHostException, handled by the first catch.
            mInetAddress = Inet4Address.getByName(mIp);
            mSocketAddress = new InetSocketAddress(mInetAddress, mPort);
            // Blocks for at most 10000 ms; a timeout surfaces as SocketTimeoutException, an
            // IOException, and lands in the second catch.
            mSocket.connect(mSocketAddress, 10000);
            LogUtils.e(TAG, "Socket conn success...");
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
            // Reports success with the command the device already carried; no probe of the
            // printer's protocol is made here.
            setSuccessListen(command);
            isConn = true;

            // IoReader reads inputStream in its loop, so it has to start only after the stream is
            // assigned above.
            ioReader = new IoReader();
            ioReader.start();
            pingReader = new PingReader();
            pingReader.start();
        } catch (UnknownHostException e) {
            LogUtils.e(TAG, "Socket conn fail:" + e.getMessage());
            onFailure(mPrinterDevices);
            return false;
        } catch (IOException e) {
            LogUtils.e(TAG, "Socket conn fail:" + e.getMessage());
            e.printStackTrace();
            onFailure(mPrinterDevices);
            return false;
        }
        return true;
    }

    /**
     * Probes ESC, then CPCL, then TSC, then ZPL, and adopts the first protocol whose status query
     * answers with something other than -1; each probe waits up to two seconds, so a printer
     * answering none costs at least eight seconds before onFailure.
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
     * Stores the protocol on both the port and the device before onSuccess, so the listener reads
     * the chosen command from the device; needs a non-null mPrinterDevices.
     */
    private void setSuccessListen(Command command) {
        this.command = command;
        mPrinterDevices.setCommand(command);
        onSuccess(mPrinterDevices);
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        try {
            // Returns false without writing when there is no connection or the vector is empty;
            // the finally block still clears it.
            if (mSocket == null || outputStream == null || !(data.size() > 0)) {
                return false;
            }
            byte[] bytes = SDKUtils.convertVectorByteToBytes(data);
            // Writes exactly data.size() bytes, the length of the converted array.
            outputStream.write(bytes, 0, data.size());
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "EthernetPort.class writeDataImmediately method error!" + e.getMessage());
            // A failed write marks the port down, notifies the listener and tears the connection
            // down before rethrowing to the caller.
            isConn = false;
            onDisconnect(mPrinterDevices);
            closePort();
            throw e;
        } finally {
            // Empties the caller's vector on every path, including the early return, so callers
            // must not reuse its contents afterwards.
            data.clear();
        }
    }

    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        try {
            // A null or empty array returns false without touching the stream.
            if (mSocket == null || outputStream == null || !(data != null && data.length > 0)) {
                return false;
            }
            outputStream.write(data, 0, data.length);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "EthernetPort.class writeDataImmediately method error!" + e.getMessage());
            isConn = false;
            onDisconnect(mPrinterDevices);
            throw e;
        }
    }

    @Override
    public boolean writePDFToEsc(File file, int nWidth) throws Exception {
        // Renders each PDF page to a bitmap scaled to nWidth; a null result means nothing could be
        // rendered, and false is returned without sending anything.
        Bitmap[] printBitmaps = PDFUtils.PDFToBitmap(file, nWidth);
        if (printBitmaps == null) {
            return false;
        }
        // Each page goes out as ESC raster data through the Vector overload, which also empties
        // the vector; the method returns true right after the last page is written.
        for (int index = 0; index < printBitmaps.length; index++) {
            Vector<Byte> vector = PDFUtils.drawEscPDF(printBitmaps[index]);
            writeDataImmediately(vector);
            if (index == printBitmaps.length - 1) {
                return true;
            }
        }
        // Reached only when the page array is empty.
        writeDataImmediately(new byte[]{});
        return false;
    }

    @Override
    public boolean writePDFToTsc(File file, int nWidth, int gap, boolean cutter, boolean is200DPI, boolean compress, int cutSize) throws Exception {
        if (file == null) {
            throw new Exception("File cannot be empty");
        }

        if (TextUtils.isEmpty(String.valueOf(nWidth))) {
            throw new Exception("printWidth cannot be empty");

        }

        if (TextUtils.isEmpty(String.valueOf(gap))) {
            throw new Exception("gap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutSize))) {
            throw new Exception("cutHeight cannot be empty");
        }

        // Pages are rendered once up front, so every page bitmap is held in memory for the whole
        // job.
        Bitmap[] printBitmaps = PDFUtils.PDFToBitmap(file, nWidth);
        if (printBitmaps == null) {
            return false;
        }

        // Picks the layout: a positive gap or a cutSize of 0 prints each page as one label,
        // otherwise each page is sliced into cutSize-tall strips. Example: gap 0 and cutSize 400
        // take the slicing branch; gap 3 takes the whole-page branch whatever cutSize is.
        if (gap > 0 | cutSize == 0) {
            for (int index = 0; index < printBitmaps.length; index++) {
                // Label size is the bitmap's pixel width and height divided by 8 when is200DPI is
                // set, 12 otherwise; a 576 x 800 page at 200 DPI gives 72 and 100.
                String size = "\r\nSIZE " + (printBitmaps[index].getWidth() / (is200DPI ? 8 : 12)) + "" + (printBitmaps[index].getHeight() / (is200DPI ? 8 : 12)) + "";
                String gapCmd = "GAP " + gap + "";
                writeDataImmediately(size.getBytes(""));
                // Only the final page enables the cutter, so the whole job is cut once at its end.
                if (cutter && index == printBitmaps.length - 1) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                }
                writeDataImmediately(gapCmd.getBytes(""));
                writeDataImmediately("".getBytes(""));

                // compress chooses between the two TSC bitmap encoders; both return a Vector that
                // the write call empties.
                if (compress) {
                    Vector<Byte> vector = PDFUtils.drawTscPDFLib(printBitmaps[index]);
                    writeDataImmediately(vector);
                } else {
                    Vector<Byte> vector = PDFUtils.drawTscPDF(printBitmaps[index]);
                    writeDataImmediately(vector);
                }

                writeDataImmediately("".getBytes(""));
                // Returns true after the last page; an empty page array skips the loop and falls
                // through to false.
                if (index == printBitmaps.length - 1) {
                    return true;
                }
            }
        } else {
            for (int index = 0; index < printBitmaps.length; index++) {
                // cutSize is nonzero here because the whole-page branch takes cutSize 0, so the
                // modulo inside ImageCrop cannot divide by zero.
                List<Bitmap> bitmapList = ImageCrop(printBitmaps[index], cutSize);
                for (int sort = 0; sort < bitmapList.size(); sort++) {
                    String size = "\r\nSIZE " + (bitmapList.get(sort).getWidth() / (is200DPI ? 8 : 12)) + "" + (bitmapList.get(sort).getHeight() / (is200DPI ? 8 : 12)) + "";
                    writeDataImmediately(size.getBytes(""));
                    // The cutter is enabled only for the last strip of the last page; every
                    // earlier strip prints with the cutter off.
                    if (cutter && sort == bitmapList.size() - 1 && index == printBitmaps.length - 1) {
                        writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                    } else {
                        writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                    }
                    // Zero gap so consecutive strips feed back to back as one continuous image.
                    writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes(""));
                    writeDataImmediately("".getBytes(""));

                    if (compress) {
                        Vector<Byte> vector = PDFUtils.drawTscPDFLib(bitmapList.get(sort));
                        writeDataImmediately(vector);
                    } else {
                        Vector<Byte> vector = PDFUtils.drawTscPDF(bitmapList.get(sort));
                        writeDataImmediately(vector);
                    }
                    writeDataImmediately("".getBytes(""));
                }
                if (index == printBitmaps.length - 1) {
                    // Clears the strip list of the final page before reporting success.
                    bitmapList.clear();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean writeBitmapToTsc(Bitmap bmp, int nWidth, boolean cutter, boolean is200DPI, boolean compress, int cutSize) throws Exception {
        if (bmp == null) {
            throw new Exception("Bitmap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(nWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutSize))) {
            throw new Exception("cutHeight cannot be empty");
        }


        if (bmp != null) {
            // Rounds the target width up to a multiple of 8: 570 becomes (577 / 8) * 8 = 576,
            // while 576 stays 576.
            nWidth = (nWidth + 7) / 8 * 8;
            // Keeps the aspect ratio with integer math, multiplying before dividing to avoid early
            // truncation: a 400 x 800 source at width 576 gives 576 * 800 / 400 = 1152.
            int h = nWidth * bmp.getHeight() / bmp.getWidth();
            LogUtils.d("BMP", "bmp.getWidth() " + bmp.getWidth());
            bmp = GpUtils.resizeImage(bmp, nWidth, h);

            // cutSize 0 sends the resized bitmap as one piece and keeps ImageCrop away from a
            // modulo by zero.
            List<Bitmap> bitmapList = cutSize == 0 ? Collections.singletonList(bmp) : ImageCrop(bmp, cutSize);
            for (int i = 0; i < bitmapList.size(); i++) {
                // Same size rule as writePDFToTsc: pixel dimensions divided by 8 at 200 DPI, else
                // by 12.
                String size = "\r\nSIZE " + (bitmapList.get(i).getWidth() / (is200DPI ? 8 : 12)) + "" + (bitmapList.get(i).getHeight() / (is200DPI ? 8 : 12)) + "";
                writeDataImmediately(size.getBytes(""));
                // Gap is always zero here, since this method takes no gap parameter.
                writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes(""));
                if (cutter && i == bitmapList.size() - 1) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes(""));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes(""));
                }
                writeDataImmediately("".getBytes(""));
                if (compress) {
                    Vector<Byte> vector = PDFUtils.drawTscPDFLib(bitmapList.get(i));
                    writeDataImmediately(vector);
                } else {
                    Vector<Byte> vector = PDFUtils.drawTscPDF(bitmapList.get(i));
                    writeDataImmediately(vector);
                }
                writeDataImmediately("".getBytes(""));
                // Returns true after the final piece; the cutter was enabled only on that piece.
                if (i == bitmapList.size() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the bitmap into full-width strips of cutHeight rows plus one shorter remainder strip.
     * Example: height 1000, cutHeight 300 gives strips starting at 0, 300 and 600, then a 100-row
     * strip at 900. A cutHeight of 0 throws ArithmeticException from the modulo.
     */
    public static List<Bitmap> ImageCrop(Bitmap bitmap, int cutHeight) {
        List<Bitmap> arrayList = new ArrayList<>();
        int num = bitmap.getHeight() % cutHeight;// 不能整除部分求余
        // 能够整除的图片切割
        for (int i = 0; i < bitmap.getHeight() - bitmap.getHeight() % cutHeight; i += cutHeight) {
            arrayList.add(cutBitmap(bitmap, i, cutHeight));
        }
        //不能整除的图片切割
        if (num > 0) {
            // The leftover rows start where the full strips end and are num rows tall.
            arrayList.add(cutBitmap(bitmap, bitmap.getHeight() - bitmap.getHeight() % cutHeight, bitmap.getHeight() % cutHeight));
        }
        return arrayList;
    }

    /**
     * Copies rows y to y + cutHeight - 1 at full width; Bitmap.createBitmap throws
     * IllegalArgumentException if that range passes the bottom edge.
     */
    public static Bitmap cutBitmap(Bitmap bitmap, int y,
                                   int cutHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        LogUtils.e(TAG, "" + width + "" + height);
        return Bitmap.createBitmap(bitmap, 0, y,
                width, cutHeight, null, false);
    }

    /**
     * Reply buffer shared with IoReader, which appends every chunk; the query methods reset it
     * before sending and read it after waiting, under lock everywhere except the polling path of
     * getPrinterModel.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * Each IoReader read takes at most 128 bytes, so a longer reply arrives as several appended
     * chunks.
     */
    private final byte[] buffer = new byte[128];
    /**
     * Guards byteArrayOutputStream and doubles as the monitor that IoReader notifies and the
     * queries wait on.
     */
    private final Object lock = new Object();

    @Override
    public int getPrinterStatus(Command cmd) throws IOException {
        if (cmd == null) {
            return -1;
        }

        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        // Drops bytes left over from earlier traffic so only the reply to this request is
        // examined.
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        switch (cmd) {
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

        // Deadline on elapsedRealtime, which is monotonic, so wall-clock changes cannot stretch or
        // cut the wait.
        long endTime = SystemClock.elapsedRealtime() + 2000L;
        byte[] readBytes = null;
        int num = 0;
        // Without a reader thread the stream is polled directly until the deadline; the loop keeps
        // going after data arrives.
        if (ioReader == null) {
            do {
                if (inputStream.available() > 0) {
                    if (readBytes == null) {
                        // The array is sized once, to the first available count; later reads reuse
                        // it, so it holds the latest chunk, up to that size.
                        readBytes = new byte[inputStream.available()];
                    }
                    num = inputStream.read(readBytes);
                }
                // Sleeps 100 ms only while nothing has been read yet.
                if (num <= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

            } while (endTime > SystemClock.elapsedRealtime());

        } else {
            synchronized (lock) {
                // ZPL always waits out the full two seconds, waking each second, so a reply
                // arriving in several chunks is gathered whole.
                if (cmd == Command.ZPL) {
                    while (endTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(1000L);
                        } catch (InterruptedException e) {
                            LogUtils.e(TAG, "getPrinterStatus InterruptedException:" + e.getMessage());
                        }
                    }
                    if (byteArrayOutputStream != null && (byteArrayOutputStream.size() > 0)) {
                        num = byteArrayOutputStream.size();
                        readBytes = byteArrayOutputStream.toByteArray();
                    }
                } else {
                    // Other protocols stop at the first chunk; wait releases lock so IoReader can
                    // append and notify.
                    while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException e) {
                            LogUtils.e(TAG, "getPrinterStatus wait InterruptedException:" + e.getMessage());
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        num = byteArrayOutputStream.size();
                        readBytes = byteArrayOutputStream.toByteArray();
                    }
                }
            }
        }

        // An empty reply and a failed query both yield -1, so callers cannot tell them apart.
        if (num > 0) {
            return PrinterState.resolveData(readBytes, cmd);
        }
        return -1;
    }

    @Override
    public int getPower() throws IOException {
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        writeDataImmediately(new byte[]{});

        long endTime = SystemClock.elapsedRealtime() + 2000L;
        byte[] readBytes = null;
        int num = 0;
        if (ioReader == null) {
            do {
                if (inputStream.available() > 0) {
                    if (readBytes == null) {
                        readBytes = new byte[inputStream.available()];
                    }
                    num = inputStream.read(readBytes);
                }
                // Unlike getPrinterStatus, polling stops at the first chunk.
                if (num > 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (endTime > SystemClock.elapsedRealtime());
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && (byteArrayOutputStream.size() > 0)) {
                    num = byteArrayOutputStream.size();
                    readBytes = byteArrayOutputStream.toByteArray();
                } else {
                    num = 0;
                }
            }
            // readBytes is non-null only when a reply was buffered, so the log line is skipped on
            // timeout.
            if (readBytes != null) {
                LogUtils.e(TAG, "model length" + num + "\thex:\t" + HexUtils.byte2HexStr(readBytes));
            }
        }

        if (num > 0) {
            // Example: a reply starting with 0x33, the character '3', returns 3.
            if (readBytes[0] == 0x31) {
                return 1;
            } else if (readBytes[0] == 0x32) {
                return 2;
            } else if (readBytes[0] == 0x33) {
                return 3;
            } else if (readBytes[0] == 0x34) {
                return 4;
            } else if (readBytes[0] == 0x35) {
                return 5;
            } else {
                return -1;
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
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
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
        }

        long endTime = SystemClock.elapsedRealtime() + 2000L;
        byte[] readBytes = null;
        if (ioReader == null) {
            do {
                if (inputStream.available() > 0) {
                    if (readBytes == null) {
                        readBytes = new byte[inputStream.available()];
                    }
                    // The polling path appends straight into the shared buffer, so all chunks
                    // received before the deadline are kept.
                    byteArrayOutputStream.write(readBytes, 0, inputStream.read(readBytes));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            } while (endTime > SystemClock.elapsedRealtime());

        } else {
            synchronized (lock) {
                // Always waits the full two seconds rather than stopping at the first chunk, so a
                // model string split over several reads is collected.
                while (endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        if (byteArrayOutputStream != null && (byteArrayOutputStream.size() > 0)) {
            LogUtils.e(TAG, "model length" + byteArrayOutputStream.size());
            // toString decodes the bytes with the platform default charset.
            return byteArrayOutputStream.toString();
        }
        return null;

    }

    @Override
    public byte[] getKey() throws IOException {
        if (inputStream == null) {
            throw new IOException("Please connect Printer first...");
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        String cmd = "READ_INFO ID\r\n";
        writeDataImmediately(cmd.getBytes(""));

        long endTime = SystemClock.elapsedRealtime() + 2000L;
        byte[] readBytes = null;
        int num = 0;
        if (ioReader == null) {
            do {
                if (inputStream.available() > 0) {
                    if (readBytes == null) {
                        readBytes = new byte[inputStream.available()];
                    }
                    num = inputStream.read(readBytes);
                }
                // The polling path returns the first chunk read, which may be only part of a
                // longer reply.
                if (num > 0) {
                    return readBytes;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            } while (endTime > SystemClock.elapsedRealtime());

            return null;
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                // With the reader thread, everything buffered by the time the wait ends is
                // returned.
                if (byteArrayOutputStream != null && (byteArrayOutputStream.size() > 0)) {
                    num = byteArrayOutputStream.size();
                    readBytes = byteArrayOutputStream.toByteArray();
                } else {
                    readBytes = null;
                }
            }
            if (readBytes != null) {
                LogUtils.e(TAG, "model length" + num + "\thex:\t" + HexUtils.byte2HexStr(readBytes));
                return readBytes;
            } else {
                return null;
            }
        }
    }

    @Override
    public byte[] getUuid() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        writeDataImmediately(new byte[]{});

        long endTime = SystemClock.elapsedRealtime() + 2000L;
        int num = 0;
        byte[] readBytes = null;
        if (ioReader == null) {
            do {
                if (inputStream.available() > 0) {
                    // Here a fresh array is allocated on each poll that finds data, and the first
                    // successful read is returned.
                    readBytes = new byte[inputStream.available()];
                    num = inputStream.read(readBytes);
                }
                if (num > 0) {
                    return readBytes;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            } while (endTime > SystemClock.elapsedRealtime());

            return null;
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0 && endTime > SystemClock.elapsedRealtime()) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (byteArrayOutputStream != null && (byteArrayOutputStream.size() > 0)) {
                    // Returns everything buffered when the wait ends, which may already include
                    // more than one chunk.
                    return byteArrayOutputStream.toByteArray();
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public boolean getConnectStatus() {
        return isConn;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    public class IoReader extends Thread {
        /**
         * cancel clears this flag; the loop only checks it between reads, so a read that is
         * blocking ends only when the stream closes or fails.
         */
        private boolean isRun = true;

        public void cancel() {
            this.isRun = false;
        }

        @Override
        public void run() {
            while (isRun) {
                try {
                    LogUtils.e(TAG, "IoReader thread run...");
                    // Blocks until data arrives, the peer closes the connection (-1) or the socket
                    // fails.
                    len = inputStream.read(buffer);
                    if (len > 0) {
                        LogUtils.e(TAG, "rend " + len + " bytes");
                        synchronized (lock) {
                            // Copies just the bytes read, because buffer is overwritten by the
                            // next read.
                            byte[] buf = SDKUtils.subBytes(buffer, 0, len);
                            byteArrayOutputStream.write(buf);
                            // Wakes every query waiting on lock; they resume only after this
                            // block, including the 10 ms pause and onReceive, releases the lock.
                            lock.notifyAll();
                            Thread.sleep(10);
                            onReceive(mPrinterDevices, buf);
                        }
                    } else if (len == -1) {
                        isConn = false;
                        onDisconnect(mPrinterDevices);
                        closePort();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "socket Disconnect:" + e.getMessage());
                    e.printStackTrace();
                    onDisconnect(mPrinterDevices);
                    closePort();
                    break;
                }
            }
        }
    }

    /**
     * 检测网络是否断开
     */
    public class PingReader extends Thread {
        /**
         * Cleared by cancel; an interrupt from closePort breaks the sleep, and the loop then exits
         * because the flag is false.
         */
        private boolean isRun = true;
        Process process;

        public void cancel() {
            this.isRun = false;
        }

        @Override
        public void run() {
            while (isRun) {
                try {
                    // Waits a second before each probe, so the first ping runs one second after
                    // the port opens.
                    sleep(1000);
                    LogUtils.e(TAG, "PingReader thread run...");
                    // Runs the system ping with two echo requests and a two-second deadline, so
                    // each round takes about three seconds.
                    process = Runtime.getRuntime().exec("ping -c 2 -w 2 " + mIp);
                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer stringBuffer = new StringBuffer();

                    String content = "";
                    while ((content = bufferedReader.readLine()) != null) {
                        stringBuffer.append(content);
                    }
                    inputStream.close();
                    bufferedReader.close();
                    String s = stringBuffer.toString();
                    // Output containing 100%, as in total packet loss, or no output at all is
                    // treated as a lost printer and closes the port.
                    if (s.contains("100%") || "".equals(s)) {
                        onDisconnect(mPrinterDevices);
                        closePort();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "PingReader error!" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Destroys the ping process every round, even when reading its output failed.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        }
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        if (mSocket == null) {
            throw new IOException();
        }
        if (inputStream == null) {
            throw new IOException();
        }
        try {
            int len = 0;
            if (inputStream.available() > 0) {
                len = inputStream.read(buffer);
            }
            LogUtils.e(TAG, "printer data return : \t" + SDKUtils.bytesToHexString(buffer));
            return len;
        } catch (IOException e) {
            LogUtils.e(TAG, "Device connection device is lost:" + e.getMessage());
            isConn = false;
            onDisconnect(mPrinterDevices);
            closePort();
            throw e;
        }
    }

    @Override
    public synchronized boolean closePort() {
        try {
            // Cleared first, so any callback fired after this point, such as from the reader
            // thread's exit, receives null.
            mPrinterDevices = null;
            isConn = false;
            command = null;
            if (pingReader != null) {
                pingReader.cancel();
                // Interrupting breaks PingReader's sleep; IoReader's blocking read is ended by
                // closing the socket below, not by the interrupt.
                if (!pingReader.isInterrupted()) {
                    pingReader.interrupt();
                }
                pingReader = null;
            }
            if (ioReader != null) {
                ioReader.cancel();
                if (!ioReader.isInterrupted()) {
                    ioReader.interrupt();
                }
                ioReader = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            if (mSocket != null) {
                // Closing the socket makes a blocked IoReader read throw, which ends that thread.
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Close port error!" + e.getMessage());
            return false;
        }
        return true;
    }

}
