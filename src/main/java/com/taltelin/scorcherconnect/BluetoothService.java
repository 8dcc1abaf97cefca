/*
 * Runs a Bluetooth serial link to one device and passes data both ways. connect starts a
 * ListenerThread that opens an RFCOMM socket, reads it in a loop and broadcasts each chunk of
 * bytes as ACTION_DATA_AVAILABLE, along with connect and disconnect events, to registered
 * receivers such as BTScorcherFragment. Outgoing commands are built as small byte packets by
 * switchToMode, changeDataFlow, requestTune, sendTune and sendMap, then framed by sendPacket. The
 * socket and the connection state are shared between the caller's thread and the listener thread.
 * initialize must succeed before connect, because connect needs the adapter it stores.
 */
package com.taltelin.scorcherconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothService extends Service {
    public final static String ACTION_BT_DISCONNECTED =
            "ACTION_BT_DISCONNECTED";
    public final static String ACTION_BT_CONNECTED =
            "ACTION_BT_CONNECTED";
    public final static String ACTION_DATA_AVAILABLE =
            "ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "EXTRA_DATA";
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    private static final String TAG = "FOO";
    ListenerThread socketListener;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written by the listener thread as it connects and finishes; connect only starts a new
     * connection while this is STATE_DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Set by openSocket and set back to null when the connect fails or the read loop ends;
     * sendPacket sends only while it is non-null.
     */
    private BluetoothSocket sock;
    private final UUID sppUUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private IBinder mBinder = new LocalBinder();

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Called when service is first bound
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        close();
        super.onDestroy();
    }

    /**
     * Fetches the manager and adapter once and keeps them, so later calls return true without
     * asking again. False means there is no adapter, and connect will then refuse to run.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true once the listener thread is started, not once connected; the outcome arrives
     * later as ACTION_BT_CONNECTED or ACTION_BT_DISCONNECTED. Returns false when a connection is
     * already in progress or up, the adapter is missing or address is null.
     */
    public boolean connect(final String address) {
        if (mConnectionState != STATE_DISCONNECTED)
            return false;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        mBluetoothAdapter.cancelDiscovery();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Open the socket and read from it on a separate thread
        socketListener = new ListenerThread(device);
        socketListener.start();
        return true;
    }

    /**
     * The '.' bytes are placeholders: byte 1 becomes the mode, 1 to 4 from the radio buttons, and
     * byte 2 is set to 2. For example, mode 3 gives the bytes '~', 3, 2.
     */
    public void switchToMode(int mode) {
        final byte[] packet = "~..".getBytes();
        packet[1] = (byte) mode;
        packet[2] = 2;

        sendPacket(packet);
    }

    public void changeDataFlow(boolean on) {
        Log.d(TAG, "Change Data Flow: " + on);
        final byte[] packet = "&.".getBytes();
        packet[1] = on ? (byte) 1 : 0;
        sendPacket(packet);
    }

    public void requestTune() {

        Log.i("GAUGE", "Requesting Tune...");


        // A single command byte, so sendPacket writes a length of 0 and a checksum over no bytes.
        byte[] packet = "C".getBytes();
        sendPacket(packet);
    }

    /**
     * The rows are copied in order, row by row, into the nine bytes after '%'. Slots past the end
     * of tune keep their '.' byte, and tune must hold at most nine bytes in all.
     */
    public void sendTune(byte[][] tune) {
        Log.i("GAUGE", "Sending Tune...");
        byte[] packet = "%.........".getBytes();

        int j = 1;
        for (int y = 0; y < tune.length; ++y) {
            for (int x = 0; x < tune[y].length; ++x) {
                packet[j++] = tune[y][x];
            }
        }

        sendPacket(packet);
    }

    public void sendMap(byte[] load) {
        Log.i("GAUGE", "Sending map...");
        // A fixed 97-byte packet: '#' followed by load starting at index 1. Bytes past load's
        // length stay 0, and load must be at most 96 bytes long.
        byte packet[] = new byte[1 + 16 * 6];
        packet[0] = '#';

        System.arraycopy(load, 0, packet, 1, load.length);
        sendPacket(packet);
    }

    /**
     * Frames a packet as '@@', a length byte equal to packet.length - 1, the packet, a checksum
     * byte and 13. The checksum is 256 minus the byte sum of packet[1..], so those bytes plus the
     * checksum add to 0 mod 256. For example, '~', 3, 2 sums to 5 and goes out as '@', '@', 2,
     * '~', 3, 2, 251, 13. With no socket it does nothing, and write errors are only logged.
     */
    public void sendPacket(byte[] packet) {
        // ListenerThread may set the field to null at any time
        final BluetoothSocket sock = this.sock;
        if (sock == null) return;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        try {
            // Held in a byte, so the sum wraps, and write(int) keeps only the low 8 bits of 256 -
            // b. For example, a sum of 200 is stored as -56, and the 312 written comes out as 56.
            byte b = 0;

            temp.write("@@".getBytes());
            temp.write(packet.length - 1);
            temp.write(packet);
            for (int i = 1; i < packet.length; ++i)
                b += packet[i];
            temp.write(256 - b);
            temp.write(13);

            byte[] tempPacket = temp.toByteArray();
            OutputStream out = sock.getOutputStream();
            out.write(tempPacket);
        } catch (IOException e) {
            Log.e("GAUGE", "Error in sendPacket");
        }
    }

    /**
     * Closing the socket makes the listener's blocked read throw, which ends its loop; the
     * listener then clears sock and broadcasts ACTION_BT_DISCONNECTED.
     */
    public void disconnect() {
        if (sock == null) return;
        try {
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void close() {
        if (sock == null) return;
        try {
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses sendBroadcast, so only receivers registered with a filter for the action get it, as
     * BTScorcherFragment registers in onResume.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Owns the connect and read loop for one connection, and broadcasts the disconnect when the
     * connect fails or the loop ends.
     */
    private class ListenerThread extends Thread {
        public static final int BYTE_SIZE = 20;
        BluetoothDevice device;

        ListenerThread(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * Sets STATE_CONNECTING itself, then either fails in openSocket or reads until the link
         * ends. Both paths end in broadcastDisconnection, which returns the state to
         * STATE_DISCONNECTED so that connect can run again.
         */
        public void run() {
            mConnectionState = STATE_CONNECTING;
            if (!openSocket()) {
                broadcastDisconnection();
                return;
            }
            InputStream in = getInputStream();

            processInput(in);
            broadcastDisconnection();
        }

        private void broadcastDisconnection() {
            mConnectionState = STATE_DISCONNECTED;
            Log.i(TAG, "Disconnected from Bluetooth.");
            broadcastUpdate(ACTION_BT_DISCONNECTED);
        }

        /**
         * The loop stops when read throws, usually once disconnect or close shuts the socket, or
         * when the stream ends. After that the socket is closed and set to null, so sendPacket
         * stops sending.
         */
        private void processInput(InputStream in) {
            // Each read fills at most 20 bytes with whatever has arrived, so one broadcast need
            // not match one device packet.
            byte[] buff = new byte[BYTE_SIZE];
            boolean reading = true;
            while (reading) {
                try {
                    int bytesRead = in.read(buff);
                    Log.d(TAG, bytesRead + " bytes Read");
                    // -1 is the end of the stream: the device closed the link
                    reading = bytesRead >= 0;
                    // Only the bytes read are broadcast, and receivers read fixed offsets in them.
                    if (reading) broadcastUpdate(ACTION_DATA_AVAILABLE, Arrays.copyOf(buff, bytesRead));
                } catch (IOException e) {
                    Log.e("Foo", "Read error " + e);
                    reading = false;
                }

            }
            // if we're finished with the loop
            try {
                // Setting sock to null is what makes later sendPacket, disconnect and close calls
                // return at once.
                sock.close();
                sock = null;
            } catch (IOException e) {
                Log.e(TAG, "Could not close socket");
            }
        }

        @Nullable
        private InputStream getInputStream() {
            InputStream in = null;
            try {
                in = sock.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Could not open bluetooth input stream");
            }
            return in;
        }

        /**
         * On failure the socket is closed and cleared, so sendPacket sends nothing and run
         * broadcasts the disconnect.
         */
        private boolean openSocket() {
            try {
                // Get Socket to Bluetooth device

                mBluetoothAdapter.cancelDiscovery();
                sock =
                        device.createRfcommSocketToServiceRecord(sppUUID);
                sock.connect();
                // successful connection
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_BT_CONNECTED);
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                close();
                sock = null;
                return false;
            }
        }
    }
}
