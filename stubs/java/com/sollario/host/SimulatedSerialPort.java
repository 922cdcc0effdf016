package com.sollario.host;

import android.hardware.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Device stand-in: the serial port to the simulated presence hub. Like the device's port it
 * writes the first length bytes of the buffer and reads into the buffer from index 0, leaving
 * its position alone; a read with nothing waiting returns 0 at once. Like a UART's receive FIFO,
 * a read takes at most 16 bytes, so longer replies and reports arrive over several reads.
 */
public class SimulatedSerialPort extends SerialPort {
    private static final int FIFO_SIZE = 16;
    private final PresenceHub mHub;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private boolean mClosed = false;

    SimulatedSerialPort(String name, PresenceHub hub) {
        super(name);
        mHub = hub;
        hub.attach(this);
    }

    synchronized void receive(String text) {
        mPending.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void write(ByteBuffer buffer, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(i);
        }
        checkOpen();
        receive(mHub.answer(new String(bytes, StandardCharsets.US_ASCII)));
    }

    @Override
    public synchronized int read(ByteBuffer buffer) throws IOException {
        checkOpen();
        byte[] pending = mPending.toByteArray();
        int count = Math.min(Math.min(pending.length, buffer.capacity()), FIFO_SIZE);
        for (int i = 0; i < count; i++) {
            buffer.put(i, pending[i]);
        }
        mPending.reset();
        mPending.write(pending, count, pending.length - count);
        return count;
    }

    @Override
    public synchronized void close() {
        mClosed = true;
        mHub.detach(this);
    }

    private synchronized void checkOpen() throws IOException {
        if (mClosed) {
            throw new IOException("Serial port " + getName() + " is closed");
        }
    }
}
