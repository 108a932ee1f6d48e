package com.telsavan.bluetoothremotecontrol;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds one RFCOMM connection to the remote device. It connects and reads on a background thread
 * and reports to MainActivity's handler with the Constants message types.
 */
public class BluetoothRemoteService {

    // Serial Port Profile, the service that Bluetooth serial modules offer
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connection states, as MainActivity's handler reads them from arg1.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final Context mContext;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private ConnectionThread mConnectionThread;

    public BluetoothRemoteService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any earlier connection and connects to the device in the background.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (mConnectionThread != null) {
            mConnectionThread.cancel();
        }
        mConnectionThread = new ConnectionThread(device, readDelimiter());
        setState(STATE_CONNECTING);
        mConnectionThread.start();
    }

    /**
     * The delimiter that the button mapping saved in MainActivity's preferences, or the default.
     */
    private byte readDelimiter() {
        String delimiter = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE).getString(
                mContext.getString(R.string.read_delimiter_key),
                mContext.getString(R.string.read_delimiter));
        return delimiter.getBytes()[0];
    }

    public void write(byte[] out) {
        ConnectionThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            thread = mConnectionThread;
        }
        thread.write(out);
    }

    public synchronized void stop() {
        if (mConnectionThread != null) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }
        setState(STATE_NONE);
    }

    private synchronized boolean connected(ConnectionThread thread, String deviceName) {
        if (thread != mConnectionThread) {
            return false;
        }
        // The name goes first: the handler builds the "connected" text from it.
        sendText(Constants.MESSAGE_DEVICE_NAME, Constants.DEVICE_NAME, deviceName);
        setState(STATE_CONNECTED);
        return true;
    }

    /**
     * A connection that could not be made or was lost; nothing is said for one already stopped
     * or replaced.
     */
    private synchronized void failed(ConnectionThread thread, int messageId) {
        if (thread != mConnectionThread) {
            return;
        }
        mConnectionThread = null;
        sendText(Constants.MESSAGE_SNACKBAR, Constants.SNACKBAR, mContext.getString(messageId));
        setState(STATE_NONE);
    }

    private void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectionThread extends Thread {
        private final BluetoothDevice mDevice;
        private final byte mDelimiter;
        private volatile BluetoothSocket mSocket;
        private OutputStream mOutStream;

        ConnectionThread(BluetoothDevice device, byte delimiter) {
            mDevice = device;
            mDelimiter = delimiter;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                in = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();
            } catch (IOException e) {
                failed(this, R.string.connection_failed);
                return;
            }
            if (!connected(this, mDevice.getName())) {
                cancel();
                return;
            }

            // Each run of bytes before a delimiter is one message.
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    for (int i = 0; i < count; i++) {
                        if (buffer[i] == mDelimiter) {
                            byte[] bytes = message.toByteArray();
                            mHandler.obtainMessage(Constants.MESSAGE_READ, 0, bytes.length, bytes)
                                    .sendToTarget();
                            message.reset();
                        } else {
                            message.write(buffer[i]);
                        }
                    }
                }
            } catch (IOException e) {
                // the connection is lost as when the stream ends
            }
            failed(this, R.string.connection_lost);
        }

        void write(byte[] out) {
            try {
                mOutStream.write(out);
                mHandler.obtainMessage(Constants.MESSAGE_WRITE, out).sendToTarget();
            } catch (IOException e) {
                // the reading side reports the lost connection
            }
        }

        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
