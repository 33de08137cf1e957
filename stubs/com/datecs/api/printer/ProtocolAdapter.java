/*
 * Replacement for the Datecs printer SDK's ProtocolAdapter, written from the app's calls.
 * Framing, the replacement's own: the adapter asks the printer with the DeviceCommand request 'P'
 * whether it works in protocol mode; an answer of 1 switches both sides to frames
 * [channel][length, 2 bytes, high first][payload] in either direction.
 * Channel 0 carries the printer's events [event][value]: 'T' thermal head overheated, 'P' paper,
 * 'B' low battery, 'C' card read (value 1: encrypted), 'R' barcode read.
 * Channels 1 (printer), 13 (RFID), 15 (magnetic stripe reader) and 16 (universal reader) carry
 * their device's bytes; each write to a channel is one frame.
 */
package com.datecs.api.printer;

import com.datecs.api.DeviceCommand;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Asks the printer once, with the DeviceCommand request 'P', whether it works in protocol mode,
 * caches the answer, and on yes starts a thread that reads frames: channel 0 events go to the
 * listener chosen by the event letter, and other payloads are queued byte by byte on their
 * channel, which getChannel creates on first use. When reading fails, every existing channel gets
 * -1, which its input stream then returns on each read. Each channel write becomes one frame, sent
 * under a lock on the shared output. open and close only set the flag that writes check.
 */
public class ProtocolAdapter {
    public interface PrinterListener {
        void onThermalHeadStateChanged(boolean overheated);

        void onPaperStateChanged(boolean hasPaper);

        void onBatteryStateChanged(boolean lowBattery);
    }

    public interface BarcodeListener {
        void onReadBarcode();
    }

    public interface CardListener {
        void onReadCard(boolean encrypted);
    }

    public class Channel {
        private final int mNumber;
        private final LinkedBlockingQueue<Integer> mReceived = new LinkedBlockingQueue<Integer>();
        private boolean mOpen = true;

        private final InputStream mInputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    int b = mReceived.take();
                    if (b < 0) {
                        mReceived.add(b);
                    }
                    return b;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };

        private final OutputStream mOutputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!mOpen) {
                    throw new IOException("Channel " + mNumber + " is closed");
                }
                synchronized (mOut) {
                    mOut.write(new byte[]{(byte) mNumber, (byte) (len >> 8), (byte) len});
                    mOut.write(b, off, len);
                    mOut.flush();
                }
            }
        };

        Channel(int number) {
            mNumber = number;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        public void open() throws IOException {
            mOpen = true;
        }

        public void close() throws IOException {
            mOpen = false;
        }
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final Map<Integer, Channel> mChannels = new HashMap<Integer, Channel>();
    private Boolean mProtocolEnabled;
    private PrinterListener mPrinterListener;
    private BarcodeListener mBarcodeListener;
    private CardListener mCardListener;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
    }

    public synchronized boolean isProtocolEnabled() throws IOException {
        if (mProtocolEnabled == null) {
            byte[] answer = DeviceCommand.send(mIn, mOut, 'P');
            mProtocolEnabled = answer.length == 1 && answer[0] == 1;
            if (mProtocolEnabled) {
                new Thread(new Runnable() {
                    public void run() {
                        receiveFrames();
                    }
                }).start();
            }
        }
        return mProtocolEnabled;
    }

    private void receiveFrames() {
        DataInputStream in = new DataInputStream(mIn);
        try {
            while (true) {
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (channel == 0) {
                    onEvent(payload[0], payload[1] != 0);
                } else {
                    Channel c = getChannel(channel);
                    for (byte b : payload) {
                        c.mReceived.add(b & 0xff);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                for (Channel c : mChannels.values()) {
                    c.mReceived.add(-1);
                }
            }
        }
    }

    private void onEvent(int event, boolean value) {
        switch (event) {
            case 'T':
                mPrinterListener.onThermalHeadStateChanged(value);
                break;
            case 'P':
                mPrinterListener.onPaperStateChanged(value);
                break;
            case 'B':
                mPrinterListener.onBatteryStateChanged(value);
                break;
            case 'C':
                mCardListener.onReadCard(value);
                break;
            case 'R':
                mBarcodeListener.onReadBarcode();
                break;
        }
    }

    public void setPrinterListener(PrinterListener listener) {
        mPrinterListener = listener;
    }

    public void setBarcodeListener(BarcodeListener listener) {
        mBarcodeListener = listener;
    }

    public void setCardListener(CardListener listener) {
        mCardListener = listener;
    }

    public synchronized Channel getChannel(int number) {
        Channel channel = mChannels.get(number);
        if (channel == null) {
            channel = new Channel(number);
            mChannels.put(number, channel);
        }
        return channel;
    }

    public InputStream getRawInputStream() {
        return mIn;
    }

    public OutputStream getRawOutputStream() {
        return mOut;
    }

    public void close() {
        DeviceCommand.closeQuietly(mIn, mOut);
    }
}
