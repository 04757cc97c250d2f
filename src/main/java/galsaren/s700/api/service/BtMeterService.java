/*
 * Android service that owns the RFCOMM link to the meter. ApiService broadcasts connect,
 * disconnect and send-command intents; the receivers registered in onCreate route them to connect,
 * disconnect and writeBytes. connect tears down any old link, checks the stored address and starts
 * a thread that runs connectLoop until a socket connects. startStreams then hands the socket's
 * streams to a BtStreamManager on its own thread. Every state change goes through setState, which
 * updates ApiService's fields and broadcasts connectionChanged. A "disconnected" broadcast resets
 * the state to 0 and dials again while running is true; disconnect clears running, which stops
 * both that redial and the retry loop.
 */
package galsaren.s700.api.service;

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

import galsaren.s700.api.util.Utils;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/*
 * Bluetooth Service connects to the Meter, manages the connection
 */
public class BtMeterService extends Service {

    private static final String TAG = BtMeterService.class.getName();

    /**
     * The standard Serial Port Profile UUID, used to open an RFCOMM socket to the meter.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null on devices without Bluetooth; onCreate and connectReceiver return early in that case.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice remoteDevice;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Volatile because connectLoop compares it with the current thread to notice that a later
     * connect() has replaced it; a stale read would keep an old loop alive.
     */
    private volatile Thread connectThread;
    private Thread ioThread;

    private BtStreamManager streamManager;

    // Connection state: 0 none, 1 connecting, 2 connected
    private int state;

    private final IBinder binder = new LocalBinder();

    /**
     * Volatile because disconnect writes it from the receiver thread while the connect thread
     * reads it on each loop pass.
     */
    private volatile boolean running = true;

    public class LocalBinder extends Binder {
        public BtMeterService getService() {
            return BtMeterService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is not used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidThreeTen.init(this);

        // Registered before the adapter check, so the intents are still received without
        // Bluetooth; connectReceiver then returns at once.
        registerLocalReceiver(connectReceiver, new IntentFilter("galsaren.connect.s700"));
        registerLocalReceiver(disconnectReceiver, new IntentFilter("galsaren.disconnect.s700"));
        registerLocalReceiver(disconnectedReceiver, new IntentFilter("galsaren.disconnected.s700"));
        registerLocalReceiver(sendCommandReceiver, new IntentFilter("galsaren.sendCommand.s700"));

        // No Bluetooth adapter on this device
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth is not available!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!adapter.isEnabled()) {
            // Enabling is asynchronous, so connectLoop sleeps in one-second steps until the
            // adapter reports STATE_ON.
            adapter.enable();
        }

    }

    @Override
    public void onDestroy() {
        disconnect();
        unregisterLocalReceiver(connectReceiver);
        unregisterLocalReceiver(disconnectReceiver);
        unregisterLocalReceiver(disconnectedReceiver);
        unregisterLocalReceiver(sendCommandReceiver);
        super.onDestroy();
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(BtMeterService.this).registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(BtMeterService.this).unregisterReceiver(receiver);
    }

    private void writeBytes(byte[] message) {

        // Writes only in state 2. Commands that arrive while connecting or disconnected are
        // dropped, not queued.
        if (getState() == 2 && message != null) {

            if (streamManager != null) {
                streamManager.write(message);
            }

        }

    }

    /**
     * The extra address is used only for the pairing hint; connect() dials the address stored in
     * preferences and reports a missing or malformed one. Without an adapter nothing connects.
     */
    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received Connect to Meter intent");
            String deviceAddress = intent.getStringExtra("deviceAddress");
            if (adapter == null) {
                return;
            }
            if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

                if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "Initiating pairing request", Toast.LENGTH_LONG).show();
                }
            }

            connect();
        }
    };

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            disconnect();
        }
    };

    private final BroadcastReceiver disconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The state goes to 0 first, so listeners see the loss before the redial moves it to
            // 1.
            setState(0);

            // After an explicit disconnect, running is false, so no redial happens.
            if (running) {
                connect();
            }

        }
    };

    private final BroadcastReceiver sendCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleSendCommand(intent);
        }
    };

    public void connect() {

        // Clearing running closes the old socket and makes an older connect thread stop. running
        // is set back to true at once, so the replaced connectThread field is what ends that older
        // loop.
        disconnect();

        running = true;

        Log.i(TAG, "Connecting to meter...");

        // State 1 is broadcast before the address is checked, so a bad address produces the
        // sequence 1 then 0.
        setState(1);

        final String btAddress = ApiService.getMeterAddress();

        if (Utils.isEmpty(btAddress) || !BluetoothAdapter.checkBluetoothAddress(btAddress)) {

            setState(0);

            if (Utils.isEmpty(btAddress)) {
                Toast.makeText(this, "No Bluetooth Meter Selected", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Invalid Bluetooth Address!", Toast.LENGTH_LONG).show();
            }

        } else {

            connectThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        connectLoop();

                        // disconnect may have cleared running while the loop ran; the socket it
                        // left open is closed here.
                        if (!running && socket != null) {
                            try {
                                socket.close();
                            } finally {
                                socket = null;
                            }
                        }

                    } catch (final IOException e) {

                        // An IOException from connecting, opening the streams or closing leaves
                        // the socket closed and null, and the state 0, so a later connect dials.
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (IOException closeException) {
                            // ignored, the socket is dropped anyway
                        } finally {
                            socket = null;
                            setState(0);
                        }

                    } catch (final InterruptedException e) {

                        // An interrupt during a retry sleep drops the socket but leaves the state
                        // as it was.
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (IOException closeException) {
                            // ignored, the socket is dropped anyway
                        } finally {
                            socket = null;
                        }

                    }
                }

            });
            connectThread.start();

        }

    }

    /**
     * Retries every second until the socket connects, ApiService already reports the meter
     * connected, running is cleared, or a later connect() has started another thread. Interrupts
     * during the adapter wait are swallowed, so only these end that wait.
     */
    private void connectLoop() throws IOException, InterruptedException {

        String btAddress = ApiService.getMeterAddress();

        boolean connected = false;

        // Loop and cancel discovery, attempt connect, sleep
        while (!connected && !ApiService.isMeterConnected() && running
                && connectThread == Thread.currentThread()) {

            // The adapter's state is polled without counting tries, so this waits for as long as
            // Bluetooth stays off.
            if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
                try {
                    Log.i(TAG, "Waiting for bluetooth adapter to turn on, taking nap.");
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // Do Nothing
                }
                continue;
            }

            remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);

            // Cancelled on every pass because a running discovery slows the connection attempt.
            adapter.cancelDiscovery();

            // Closes the socket from the previous failed attempt before a new one is created.
            if (socket != null) {
                socket.close();
                socket = null;
            }

            // disconnect() may set the field to null meanwhile, so the attempt keeps its own socket.
            BluetoothSocket attempt;
            try {
                attempt = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                socket = attempt;
            } catch (IOException e) {
                Log.e(TAG, "Create RFCOMM failed...");
                // The sleep sits outside a catch, so an interrupt here leaves connectLoop and
                // reaches the run method's InterruptedException handler.
                Thread.sleep(1000L);
                continue;
            }

            try {

                attempt.connect();
                // If connect returns without an exception but isConnected is false, the loop
                // retries at once, with no pause.
                connected = attempt.isConnected();

            } catch (IOException e) {
                Log.e(TAG, "Connection attempt failed...");
                Thread.sleep(1000L);
            }

        }

        if (connected) {
            startStreams();
        }

        // disconnect does not reset the state itself, so a loop that was stopped reports 0 here.
        if (!running) {
            setState(0);
        }

    }

    private void handleSendCommand(Intent intent) {

        byte[] message = intent.getByteArrayExtra("MSG");

        // Only non-empty messages whose first byte is 0x02 are forwarded; null, empty or other
        // messages are dropped.
        if (message != null && message.length > 0 && message[0] == 0x02) {
            writeBytes(message);
        }

    }

    private void startStreams() throws IOException {

        Log.i(TAG, "Connected to meter");

        // State 2 is set before the streams are opened; if opening them throws, the run method's
        // IOException handler closes the socket and sets 0.
        setState(2);

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // Runs as a Runnable on ioThread; writeBytes later calls its write from the receiver
        // thread.
        streamManager = new BtStreamManager(this, inputStream, outputStream);
        ioThread = new Thread(streamManager);
        ioThread.start();

    }

    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(BtMeterService.this).sendBroadcast(intent);
    }

    private void setState(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
        ApiService.setConnectionState(state);
        // Only state 2 counts as connected; that makes ApiService.connect a no-op and ends any
        // connectLoop still running.
        ApiService.setMeterConnected(state == 2);
        Intent intent = new Intent("galsaren.connectionChanged.s700");
        intent.putExtra("CONNECTION_STATE", state);
        broadcastIntent(intent);
    }

    /**
     * Return the current connection state.
     */
    public int getState() {
        return state;
    }

    public void disconnect() {

        Log.i(TAG, "Disconnecting from meter...");

        // Cleared first, so the retry loop and the disconnected receiver both stop dialing.
        running = false;

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (ioThread != null) {
                // The I/O thread is interrupted but not joined, so it may still run for a moment
                // after this returns.
                ioThread.interrupt();
            }
            Log.i(TAG, "Disconnected from meter");
        } catch (IOException e) {
            // When close throws, the socket field is not cleared and the I/O thread is not
            // interrupted.
            Log.e(TAG, "Disconnect from meter failed");
        }

    }

}
