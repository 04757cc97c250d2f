/*
 * Background service that owns the Bluetooth serial link to the meter. It listens for the local
 * broadcasts ApiService sends (connect, disconnect and outgoing command bytes) and for the
 * disconnected notice that BtStreamManager posts when its read loop ends. connect() starts a
 * worker thread that keeps dialing the saved address every second until a socket connects, then
 * hands the socket's streams to a BtStreamManager running on its own thread. setState is the only
 * writer of the state: it mirrors it into ApiService and announces it. autoReconnect, set by
 * connect and cleared by disconnect, decides whether a dropped link is redialed.
 */
package galsaren.s600.api.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s600.api.consts.ConnectionState;
import galsaren.s600.api.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BtMeterService extends Service {

	/**
	 * The standard Serial Port Profile service UUID used to open the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Null on a device without Bluetooth; onCreate and connect() test for that before using it.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BtStreamManager streamManager;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Holds ConnectionState values and is changed only through setState, which may run on the
     * connect thread.
     */
    private int state;
    private Thread connectThread;
    private Thread streamThread;

    private final IBinder binder = new LocalBinder();
    /**
     * volatile because the connect thread's loop reads it while disconnect, on another thread,
     * clears it.
     */
    private volatile boolean autoReconnect = true;

    /**
     * Handles ApiService.connect. The address in the intent is used here only to look up the
     * device and warn when it is not bonded.
     */
    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BtMeterService", "Received Connect to Meter intent");
            String deviceAddress = intent.getStringExtra("deviceAddress");
            // connect() reports a missing adapter or a missing or malformed address.
            if (bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "Initiating pairing request", Toast.LENGTH_LONG).show();
                }
            }
            // Only an idle service dials, so a request that arrives while CONNECTING or CONNECTED
            // is ignored.
            if (getState() == ConnectionState.NONE) {
            	// We're not connected;
                connect();
            }
        }
    };

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect();
        }
    };

    /**
     * Posted by BtStreamManager when its read loop ends on an I/O error or an interrupt.
     */
    private final BroadcastReceiver disconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Disconnected
            setState(ConnectionState.NONE);

        	// Reconnect unless a disconnect was requested
        	if (autoReconnect) {
        		connect();
        	}
        }
    };

    private final BroadcastReceiver sendCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCommandIntent(intent);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then redials a saved meter.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The four receivers are registered before any dialing so that commands and disconnect
        // notices are caught from the start; onDestroy unregisters the same four.
        registerLocalReceiver(connectReceiver, new IntentFilter("galsaren.connect"));
        registerLocalReceiver(disconnectReceiver, new IntentFilter("galsaren.disconnect"));
        registerLocalReceiver(disconnectedReceiver, new IntentFilter("galsaren.disconnected"));
        registerLocalReceiver(sendCommandReceiver, new IntentFilter("galsaren.sendCommand"));

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available!", Toast.LENGTH_LONG).show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // enable() returns before the adapter is on, so the isEnabled check in the
                // connect() call just below can still fail and fall back to NONE.
                bluetoothAdapter.enable();
            }

            // Redials only when a non-empty address is saved and the meter is not already marked
            // connected.
            if (!ApiService.isMeterConnected() && !Utils.isEmpty(ApiService.getMeterAddress())) {
                connect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // disconnect clears autoReconnect, so the connect thread's loop ends instead of redialing.
        disconnect();
        unregisterLocalReceiver(connectReceiver);
        unregisterLocalReceiver(disconnectReceiver);
        unregisterLocalReceiver(disconnectedReceiver);
        unregisterLocalReceiver(sendCommandReceiver);

        super.onDestroy();
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Queue bytes on the stream manager while connected
     *
     * @param out The bytes to write
     * @see BtStreamManager#write(byte[])
     */
    private void writeCommand(byte[] out) {
        // Commands sent while not CONNECTED are dropped, not held for later.
        if (getState() == ConnectionState.CONNECTED && out != null) {
            if (streamManager != null) {
                streamManager.write(out);
            }
        }
    }

    /**
     * Start a thread that connects to the saved meter address.
     *
     */
    public void connect() {
        // Ensure that we're disconnected!
        disconnect();

        // Set after the disconnect() call above, which clears it, so the new thread's loop runs.
        this.autoReconnect = true;

        Log.i("BtMeterService", "Attempting to connect...");
        // CONNECTING keeps connectReceiver from starting a second attempt while this one runs.
        setState(ConnectionState.CONNECTING);

        if (bluetoothAdapter == null
                || !bluetoothAdapter.isEnabled()) {
            // Back to 0, so a connect request once Bluetooth is on gets through the state check.
            setState(ConnectionState.NONE);

            Toast.makeText(this, "Unable to enable Bluetooth!", Toast.LENGTH_LONG).show();
        } else {
            // Read from preferences, so ApiService.setMeterAddress must run before the connect
            // request.
            final String address = ApiService.getMeterAddress();

            if (Utils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
                setState(ConnectionState.NONE);

                if (Utils.isEmpty(address)) {
                    // A meter has not been chosen yet
                    Toast.makeText(this, "No Bluetooth Meter Selected", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Invalid Bluetooth Address!", Toast.LENGTH_LONG).show();
                }

            } else {
                // We have a valid bluetooth address
                connectThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            runConnectionLoop();
                            // The loop ended because disconnect cleared autoReconnect, so any
                            // remaining socket is released.
                            if (!autoReconnect && socket != null) {
                                try {
                                    socket.close();
                                } finally {
                                    socket = null;
                                }
                            }
                        } catch (IOException e) {
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (IOException closeException) {
                                // Even on this early return the finally block still runs, clearing
                                // the socket and resetting the state to NONE.
                                return;
                            } finally {
                                socket = null;
                                // The attempt is over, so a later connect request gets through.
                                setState(ConnectionState.NONE);
                            }
                        } catch (InterruptedException e) {
                            // Interrupted while sleeping between attempts: the last attempt's
                            // socket is closed and the reference dropped.
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (IOException closeException) {
                                return;
                            } finally {
                                socket = null;
                            }
                        }
                    }
                });

                connectThread.start();
            }
        }
    }

    /**
     * Runs on the connect thread. Each pass looks up the device, cancels discovery, closes any
     * earlier socket and tries a fresh RFCOMM connect, and a failed try waits 1000 ms before the
     * next pass. The loop ends on success, when the meter is already marked connected, or when
     * disconnect clears autoReconnect.
     */
    private void runConnectionLoop() throws IOException, InterruptedException {

        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is not enabled!", Toast.LENGTH_LONG).show();
        }

        boolean connected = false;
        final String address = ApiService.getMeterAddress();

        while (!connected && !ApiService.isMeterConnected() && autoReconnect) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Discovery slows RFCOMM connects, so it is cancelled before each attempt.
            bluetoothAdapter.cancelDiscovery();

            if (socket != null) {
                socket.close();
                socket = null;
            }

            // disconnect() may set the field to null meanwhile, so the attempt keeps its own socket.
            BluetoothSocket attempt = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = attempt;
            try {
                attempt.connect();
                connected = attempt.isConnected();
            } catch (IOException e) {
                Log.e("BtMeterService", "Connection attempt failed...", e);
                // If the thread is interrupted, sleep throws InterruptedException, which ends the
                // loop and is handled by the thread in connect().
                Thread.sleep(1000);
            }
        }

        if (connected) {
            onConnected();
        }

        // The loop was ended by disconnect, so the state returns to NONE and the next request
        // passes connectReceiver's check.
        if (!autoReconnect) {
            setState(ConnectionState.NONE);
        }
    }

    private void onCommandIntent(Intent intent) {
        byte[] message = intent.getByteArrayExtra("MSG");
        if (message != null && message.length > 0 && message[0] == 2) {
            writeCommand(message);
        }
    }

    private void onConnected() throws IOException {
        Log.i("BtMeterService", "Connected to meter");

        // The state reads CONNECTED before the stream manager exists, which is why writeCommand
        // also checks streamManager for null.
        setState(ConnectionState.CONNECTED);

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // The manager uses this service as the context for its broadcasts. Its run() starts the
        // writer and then reads until the stream fails.
        streamManager = new BtStreamManager(this, inputStream, outputStream);

        streamThread = new Thread(streamManager);
        streamThread.start();
    }

    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Set the current state of the connection
     *
     * @param newState An integer defining the current connection state
     */
    private void setState(int newState) {
        Log.d("BtMeterService", "setState() " + state + " -> " + newState);
        this.state = newState;

        // ApiService is updated before the broadcast, so receivers of connectionChanged that query
        // ApiService see the new values.
        ApiService.setConnectionState(state);
        ApiService.setMeterConnected(state == ConnectionState.CONNECTED);

        Intent i = new Intent("galsaren.connectionChanged");
        i.putExtra("CONNECTION_STATE", state);
        broadcastIntent(i);
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Stop reconnecting and close the socket
     */
    public synchronized void disconnect() {
        // Cleared first, so the connect loop and disconnectedReceiver stop redialing even when one
        // of the returns below is taken.
        this.autoReconnect = false;
        if (getState() == ConnectionState.NONE) {
            return;
        }

        // No attempt was started, or its socket is already released, so there is nothing to close.
        if (connectThread == null || socket == null) {
            return;
        }

        // Still CONNECTING: closing the socket makes the blocked connect() in runConnectionLoop
        // throw, and with autoReconnect false that loop then ends.
        if (getState() != ConnectionState.CONNECTED) {
            try {
                socket.close();
                socket = null;
                return;
            } catch (IOException e) {
            }
        }

        // Only a fully connected link reaches this point. With the saved address cleared, onCreate
        // will not redial this meter.
        ApiService.setMeterAddress("");
        ApiService.setMeterName("");

        try {
            socket.close();
            socket = null;

            // Closing the socket makes the stream thread's read throw, and it then posts
            // galsaren.disconnected; with autoReconnect false, that receiver sets NONE without
            // redialing.
            streamThread.interrupt();
        } catch (IOException e) {
        }
    }

    /**
     * Returned by onBind so that a caller bound in the same process can reach the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public BtMeterService getService() {
            return BtMeterService.this;
        }
    }
}
