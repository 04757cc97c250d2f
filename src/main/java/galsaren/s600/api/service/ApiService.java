/*
 * Static front end that the rest of the app calls to drive the meter link without holding a
 * reference to BtMeterService. init stores the context weakly, each command method builds its
 * bytes with CommandBuilder and posts them as a local broadcast, and connect and disconnect post
 * their own broadcasts; BtMeterService registers receivers for all of these in onCreate. The
 * connection state and connected flag are only mirrors that the service writes back, while the
 * meter address and name live in default shared preferences. Before init, or once the context has
 * been collected, broadcasts and preference writes are skipped and preference reads return null.
 */
package galsaren.s600.api.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class ApiService {

    /**
     * Held weakly so this static field does not keep a Context alive; getContext returns null once
     * it has been collected.
     */
    private static WeakReference<Context> contextRef;
    private static boolean meterConnected;
    private static int connectionState;

    /**
     * Passing null keeps any earlier context rather than clearing it.
     */
    public static void init(Context context) {
        if (context != null) {
            contextRef = new WeakReference<Context>(context);
        }
    }

    public static Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }

    /**
     * Dropped silently before init and once the context is gone. The service forwards only
     * messages whose first byte is 2, and only while its state is 2.
     */
    private static void sendCommand(byte[] message) {
        Context context = getContext();
        if (context != null) {
            Intent i = new Intent("galsaren.sendCommand");
            i.putExtra("MSG", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * The service checks bonding and shows a pairing notice for this address, but its connect()
     * dials the address saved by setMeterAddress, so save it first. The request is ignored unless
     * the service is idle.
     */
    public static void connect(String deviceAddress) {
        Context context = getContext();
        if (context != null) {
            Intent i = new Intent("galsaren.connect");
            i.putExtra("deviceAddress", deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * The service turns off auto-reconnect, and if the link was fully connected it also clears the
     * saved meter address and name.
     */
    public static void disconnect() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("galsaren.disconnect"));
        }
    }

    public static void ackIt() {
        sendCommand(CommandBuilder.ack());
    }

    public static void clearDailyStatistics() {
        sendCommand(CommandBuilder.clearDailyStatistics());
    }

    public static void clearStatistics() {
        sendCommand(CommandBuilder.clearStatistics());
    }

    public static void disableMeter() {
        sendCommand(CommandBuilder.disableMeter());
    }

    public static void enableMeter() {
        sendCommand(CommandBuilder.enableMeter());
    }

    public static void getConfiguration() {
        sendCommand(CommandBuilder.getConfiguration());
    }

    /**
     * Mirror pushed by setConnectionState; it reads 0 until the service first changes state.
     */
    public static int getConnectionState() {
        return connectionState;
    }

    public static void getCurrentRate() {
        sendCommand(CommandBuilder.getCurrentRate());
    }

    public static void getDailyStatistics() {
        sendCommand(CommandBuilder.getDailyStatistics());
    }

    /**
     * Returns "" when nothing is saved and null before init or once the context is gone.
     */
    public static String getMeterAddress() {
        Context context = getContext();
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("meterAddress", "");
        }
        return null;
    }

    public static String getMeterName() {
        Context context = getContext();
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("meterName", "");
        }
        return null;
    }

    public static void getStatistics() {
        sendCommand(CommandBuilder.getStatistics());
    }

    public static void getTripData() {
        sendCommand(CommandBuilder.getTripData());
    }

    public static boolean isMeterConnected() {
        return meterConnected;
    }

    /**
     * The three flags are passed unchanged to CommandBuilder.
     */
    public static void setConfiguration(boolean byPolar, boolean byTheHour, boolean byTheMile) {
        sendCommand(CommandBuilder.setConfiguration(byPolar, byTheHour, byTheMile));
    }

    /**
     * BtMeterService updates this and the connected flag on every state change through setState.
     */
    public static void setConnectionState(int state) {
        ApiService.connectionState = state;
    }

    public static void setExtras(int value) {
        sendCommand(CommandBuilder.setExtras(value));
    }

    /**
     * commit writes synchronously, so a getMeterAddress call made right after this one, as
     * BtMeterService.connect does, sees the new value.
     */
    public static void setMeterAddress(String meterAddress) {
        Context context = getContext();
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefs.putString("meterAddress", meterAddress);
            prefs.commit();
        }
    }

    /**
     * Written by BtMeterService.setState as state == CONNECTED; onCreate and runConnectionLoop
     * read it to decide whether to dial.
     */
    public static void setMeterConnected(boolean meterConnected) {
        ApiService.meterConnected = meterConnected;
    }

    public static void setMeterName(String meterName) {
        Context context = getContext();
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefs.putString("meterName", meterName);
            prefs.commit();
        }
    }

    public static void setRate(int level) {
        setRate(level, false);
    }

    public static void setRate(int level, boolean dependDistance) {
        // Levels outside 1..8 are dropped without sending anything, so setRate(0) or setRate(9)
        // does nothing.
        if (level >= 1 && level <= 8) {
            sendCommand(CommandBuilder.setRate(level, dependDistance));
        }
    }
}
