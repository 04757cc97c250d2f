/*
 * Turns app calls into meter command bytes built by CommandBuilder and hands them to the Bluetooth
 * service as local broadcasts sent through a stored context. It also keeps the meter address and
 * name in default shared preferences. It exposes connection fields that BtMeterService writes
 * through its setState. init must run with a context first; until then, and after that context is
 * collected, sends, connect, disconnect and preference writes do nothing, and the getters return
 * null. connect skips while meterConnected is true, and it broadcasts whatever address it is
 * given.
 */
package galsaren.s700.api.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s700.api.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ApiService {

	/**
	 * Held weakly, so this class does not keep the context alive; once it is collected, getContext
	 * returns null and every broadcasting method goes silent.
	 */
	private static WeakReference<Context> contextRef;
	private static boolean meterConnected;
	/**
	 * Holds the last value passed by BtMeterService.setState: 0 none, 1 connecting, 2 connected.
	 */
	private static int connectionState;

	public static Context getContext() {
		if (contextRef != null) {
			return contextRef.get();
		}
		return null;
	}

	public static void ackIt() {
		sendBytes(CommandBuilder.ack());
	}

	public static void addCreditCardSurcharge() {
		sendBytes(CommandBuilder.addCreditCardSurcharge());
	}

	/**
	 * The connect thread dials the address stored by setMeterAddress, not this argument, so store
	 * the address first. Nothing is sent while already connected, before init or once the context
	 * is gone.
	 */
	public static void connect(String meterAdress) {

		Context context = getContext();
		if (!isMeterConnected() && context != null) {
			Intent intent = new Intent("galsaren.connect.s700");
			intent.putExtra("deviceAddress", meterAdress);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

	}

	/**
	 * Without init, or once its context is gone, the message is dropped silently; nothing is queued.
	 */
	private static void sendBytes(byte[] message) {

		Context context = getContext();
		if (context != null) {

			Intent intent = new Intent("galsaren.sendCommand.s700");
			intent.putExtra("MSG", message);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}

	}

	public static void clearDailyStats() {
		sendBytes(CommandBuilder.clearDailyStats());
	}

	public static void disable() {
		sendBytes(CommandBuilder.disable());
	}

	public static void disconnect() {

		// Broadcast even when no link exists; the service's disconnect copes with a null socket.
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("galsaren.disconnect.s700"));
		}

	}

	public static void enable() {
		sendBytes(CommandBuilder.enable());
	}

	public static int getConnectionState() {
		return connectionState;
	}

	public static void getDailyStats() {
		sendBytes(CommandBuilder.getDailyStats());
	}

	public static void getDateTime() {
		sendBytes(CommandBuilder.getDateTime());
	}

	/**
	 * Four separate broadcasts sent in this order; each is dropped on its own if the context is
	 * gone by then.
	 */
	public static void getInfo() {

		sendBytes(CommandBuilder.getCabId());
		sendBytes(CommandBuilder.getDriverId());
		sendBytes(CommandBuilder.getConfig());
		sendBytes(CommandBuilder.getExtras());

	}

	/**
	 * Null before init or once the context is gone, and an empty string when no address has been
	 * stored.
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

	public static void getRate() {
		sendBytes(CommandBuilder.getRate());
	}

	public static void getStatus() {
		sendBytes(CommandBuilder.getStatus());
	}

	public static void getTotalStats() {
		sendBytes(CommandBuilder.getTotalStats());
	}

	public static void getTripInfo() {
		sendBytes(CommandBuilder.getTripInfo());
	}

	public static void goHired() {
		sendBytes(CommandBuilder.changeStatus(1));
	}

	public static void goTimeOff() {
		sendBytes(CommandBuilder.changeStatus(2));
	}

	public static void goTimeOn() {
		sendBytes(CommandBuilder.changeStatus(4));
	}

	public static void goVacant() {
		sendBytes(CommandBuilder.changeStatus(3));
	}

	public static void init(Context context) {

		contextRef = new WeakReference<>(context);

	}

	public static boolean isMeterConnected() {
		return meterConnected;
	}

	public static void printLine(String message) {
		sendBytes(CommandBuilder.printLine(message));
	}

	public static void printLargeBlock(String message) {
		sendBytes(CommandBuilder.printLargeBlock(message));
	}

	public static void removeCreditCardSurcharge() {
		sendBytes(CommandBuilder.removeCreditCardSurcharge());
	}

	/**
	 * Null or empty IDs send nothing. The ID is forced to exactly 8 characters: "AB12" gains four
	 * trailing spaces, and "ABCDEFGHIJ" becomes "ABCDEFGH". getBytes uses the platform charset, so
	 * a character outside ASCII yields more than 8 bytes.
	 */
	public static void setCabId(String cabId) {

		if (cabId != null && !cabId.isEmpty()) {

			if (cabId.length() < 8) {
				cabId = Utils.rightPadSpaces(cabId, 8);
			} else if (cabId.length() > 8) {
				cabId = cabId.substring(0, 8);
			}

			Log.i("ApiService", cabId);

			sendBytes(CommandBuilder.setCabId(cabId.getBytes()));

		}

	}

	public static void setDriverId(long driverId) {
		// Accepts 0 through 9999999999 inclusive, at most ten decimal digits; negative or larger
		// values are dropped without a broadcast.
		if (driverId >= 0 && driverId <= 9999999999L) {
			sendBytes(CommandBuilder.setDriverId(driverId));
		}
	}

	public static void setDateTime(Date date) {
		sendBytes(CommandBuilder.setDateTime(date));
	}

	public static void setExtras(int extras) {
		// Only 0 through 9999 is sent; anything else is ignored silently, and the overload below
		// applies the same check.
		if (extras >= 0 && extras <= 9999) {
			sendBytes(CommandBuilder.setExtras(extras));
		}
	}

	public static void setExtras(int extras, boolean autoPrint) {
		if (extras >= 0 && extras <= 9999) {
			sendBytes(CommandBuilder.setExtras(extras, autoPrint));
		}
	}

	public static void setConfig(boolean activateSpeedSign, boolean detectLowVoltage, boolean alert, int flowDelay) {
		// Unlike the other setters, no argument is range-checked here before it is handed to
		// CommandBuilder.
		sendBytes(CommandBuilder.setConfig(activateSpeedSign, detectLowVoltage, alert, flowDelay));
	}

	public static void setConnectionState(int state) {
		connectionState = state;
	}

	public static void setMeterAddress(String meterAddress) {

		Context context = getContext();
		if (context != null) {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("meterAddress", meterAddress);
			// commit writes synchronously, so a connect that follows at once reads the new
			// address. Before init nothing is stored.
			editor.commit();

		}

	}

	public static void setMeterConnected(boolean connected) {
		meterConnected = connected;
	}

	public static void setMeterName(String meterName) {

		Context context = getContext();
		if (context != null) {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// Also a no-op before init; getMeterName then returns null rather than the empty
			// default.
			editor.putString("meterName", meterName);
			editor.commit();

		}

	}

	public static void setNegotiatedFare(int negotiatedFare) {
		sendBytes(CommandBuilder.setNegotiatedFare(negotiatedFare));
	}

	public static void setRate(int rate) {

		// Rates 1 to 99 only. A getRate request follows the set, in that order, so the meter
		// reports back the rate it now holds.
		if (rate >= 1 && rate <= 99) {

			sendBytes(CommandBuilder.setRate(rate));
			sendBytes(CommandBuilder.getRate());

		}

	}

}
