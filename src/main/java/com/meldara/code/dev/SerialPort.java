/*
 * Writes bytes to a device node opened for appending and flushes after every write, so each chunk
 * goes out at once; the class never reads from the node.
 */
package com.meldara.code.dev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The receiver's serial port, opened as its device node. The line speed is the device driver's to
 * set, so baudrate and flags are not used here.
 */
public class SerialPort {
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // A missing file also fails canRead, so it is refused here rather than being created by
        // the FileOutputStream below.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        mFileOutputStream.write(buffer, offset, length);
        mFileOutputStream.flush();
    }

    public void close() {
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            // A failed close is only printed; callers never see it.
            e.printStackTrace();
        }
    }
}
