/*
 * Talks to a meter over a pair of byte streams: the thread that calls run reads bytes one at a
 * time, cuts them into frames bounded by start byte 2 and end byte 3, and turns each report frame
 * into entity objects sent as local broadcasts. run also starts a single-thread writer that drains
 * commands queued by write, one at a time. The two threads share the output stream through the
 * synchronized sendBytes. Wait/notify on the "ACK_LOCK" and "RPT_LOCK" monitors, signalled by the
 * reader, paces the writer. Nothing is sent or received until run is called on its own thread.
 */
package galsaren.s700.api.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s700.api.entity.CreditCardInfo;
import galsaren.s700.api.entity.MeterBroadcast;
import galsaren.s700.api.entity.MeterInfo;
import galsaren.s700.api.entity.Statistics;
import galsaren.s700.api.entity.Trip;
import galsaren.s700.api.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class BtStreamManager implements Runnable {

	private static final String TAG = BtStreamManager.class.getName();
	
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Holds the bytes of the frame being built; only the reader thread touches it, and it is
	 * cleared after each full frame.
	 */
	private LinkedList<Byte> pendingBytes;
	private volatile boolean running;
	private WeakReference<Context> contextRef;
	/**
	 * Command byte of the last frame sent; volatile because the writer sets it in sendBytes and
	 * the reader reads and clears it in handleFrame.
	 */
	private volatile byte lastCommand = 0;
	
	private MeterInfo meterInfo = new MeterInfo();
	/**
	 * One shared instance is updated field by field by several report handlers and sent again each
	 * time, so a broadcast also carries values left by earlier reports.
	 */
	private MeterBroadcast meterBroadcast = new MeterBroadcast();
	/**
	 * Unbounded queue, so write never blocks the caller; the writer thread takes from it.
	 */
	private LinkedBlockingQueue<byte[]> writeQueue;
	private ExecutorService executor;
	
	public BtStreamManager(Context context, InputStream in, OutputStream out) {
		this.inputStream = in;
		this.outputStream = out;
		this.pendingBytes = new LinkedList<Byte>();
		this.contextRef = new WeakReference<Context>(context);
		this.writeQueue = new LinkedBlockingQueue<byte[]>();
		this.executor = Executors.newSingleThreadExecutor();
	}
		
	private void sendPollRequest() {
		try {
			sendBytes(CommandBuilder.pollRequest());
		} catch (IOException exc) {
			// ignore error
		}
	}
	
	private void sendResetRequest() {
		try {
			sendBytes(CommandBuilder.resetRequest());
		} catch (IOException exc) {
			// ignore error
		}
	}
	
	/**
	 * Byte 1 is the command byte, after the start marker at byte 0. This method is called from
	 * both the reader thread and the writer thread, one frame at a time.
	 */
	private synchronized void sendBytes(byte[] buffer) throws IOException {
		if (buffer.length > 1) {
			this.lastCommand = buffer[1];
		}
		this.outputStream.write(buffer);
		this.outputStream.flush();
	}
	
	private void onByte(byte[] buffer, int count) throws InterruptedException {
		if (count > 0) {
			Byte currentByte = buffer[0];
			this.pendingBytes.add(currentByte);
			// The end marker alone is not enough: Utils.getEndOfPayload must also find a payload
			// end that lies inside the buffered bytes.
			int eopIndex = Utils.getEndOfPayload(this.pendingBytes);
			// 3 marks the end of a frame
			if (currentByte == 3 && eopIndex != -1 && this.pendingBytes.size() > eopIndex) {
				// handleFrame gets the list itself, not a copy, so it must finish with it before the
				// clear below.
				handleFrame(this.pendingBytes);
				this.pendingBytes.clear();
			}
		}
	}
	
	private void handleFrame(LinkedList<Byte> list) throws InterruptedException {
		// 2 marks the start of a frame
		int idx = list.indexOf((byte) 2);
		byte[] chunk = Utils.toByteArray(list, idx);
		byte cmd = Utils.getCmd(chunk);
		byte[] data = Utils.getData(chunk);
		// 112 is an acknowledgement frame
		if (cmd == 112 || CommandRules.isAcknowledged(cmd, data)) {
			synchronized ("ACK_LOCK") {
				"ACK_LOCK".notifyAll();
			}
			// After setExtras or setNegotiatedFare is acknowledged, a reset follows. lastCommand is
			// cleared first so that a later acknowledgement does not send the reset again.
			if (this.lastCommand == CommandBuilder.SET_EXTRAS || this.lastCommand == CommandBuilder.SET_NEGOTIATED_FARE) {
				this.lastCommand = 0;
				sendResetRequest();
			}
		} else {
			// The poll goes out before the writer is woken and before the report is parsed.
			sendPollRequest();
			synchronized ("RPT_LOCK") {
				"RPT_LOCK".notifyAll();
			}
			dispatchReport(cmd, data);
		}
	}
	
	private void dispatchReport(byte cmd, byte[] data) {
		switch (cmd) {
			case 65:
				handleMeterState(data);
				break;
			case 67:
				handleCreditCard(data);
				break;
			case 99:
			case 101:
				handleMeterInfo(data);
				break;
			case 104:
				handleTripFare(data);
				break;
			case 79:
			case 82:
				handleStatistics(data);
				break;
			case 74:
				handleMeterMode(data);
				break;
			case 75:
				handleTripTotals(data);
				break;
			case 66:
				handleMeterFailure(data);
				break;
			case 98:
				handleMeterRate(data);
				break;
			// Command bytes are signed Java bytes, so values above 127 appear as negatives here,
			// e.g. -20 is 0xEC.
			case -20:
				setCabId(data);
				break;
			case -55:
				handleDateTime(data);
				break;
			case 125:
				setDriverId(data);
				break;
		}
	}
	
	private void setCabId(byte[] data) {
		if (data != null && data.length != 0) {
			this.meterInfo.setCabId(Utils.toString(data));
		}
	}
	
	private void handleDateTime(byte[] data) {
		if (data != null && data.length >= 14) {
			int sec = Utils.toInt(data, 0, 2);
			int min = Utils.toInt(data, 2, 2);
			int hr24 = Utils.toInt(data, 4, 2);
			int day = Utils.toInt(data, 6, 2);
			// Calendar months start at 0, so a month field of 01 becomes 0, January.
			int mon = Utils.toInt(data, 8, 2) - 1;
			// The year comes in two fields, century and year of century, joined as century * 100 +
			// yearOfCentury.
			int centuryYears = Utils.toInt(data, 10, 2) * 100;
			int yearOfCentury = Utils.toInt(data, 12, 2);
			int year = centuryYears + yearOfCentury;
			Calendar dtm = Calendar.getInstance();
			dtm.set(year, mon, day, hr24, min, sec);
			Intent intent = new Intent("galsaren.ReportDateTime.s700");
			intent.putExtra("DATA", dtm.getTimeInMillis());
			broadcast(intent);
		}
	}
	
	private void setDriverId(byte[] data) {
		if (data != null && data.length != 0) {
			// Data must be ASCII decimal digits; any other report is dropped and reading goes on.
			try {
				long driverId = Long.parseLong(new String(data));
				this.meterInfo.setDriverId(driverId);
			} catch (NumberFormatException exc) {
				// ignore report
			}
		}
	}
	
	private void handleCreditCard(byte[] data) {
		if (data != null && data.length >= 70) {
			CreditCardInfo creditCardInfo = new CreditCardInfo();
			creditCardInfo.setAccountNumber(Utils.toString(data, 0, 19));
			creditCardInfo.setAdditionalFields(Utils.toString(data, 19, 33));
			creditCardInfo.setTotalFare(Utils.toInt(data, 52, 8));
			creditCardInfo.setTotalDistance(Utils.toInt(data, 60, 10));
			Intent intent = new Intent("galsaren.ReportCreditCardInfo.s700");
			intent.putExtra("DATA", creditCardInfo);
			broadcast(intent);
		}
	}
	
	private void handleMeterFailure(byte[] data) {
		if (data != null && data.length != 0) {
			// Subtracting 0x30 turns an ASCII digit into its value: '3' (0x33) gives 3.
			this.meterBroadcast.setFailure(data[0] - 0x30);
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}
	
	private void handleMeterInfo(byte[] data) {
		if (data != null && data.length >= 25) {
			// A 25 or 26 byte report only updates the firmware version and returns without
			// broadcasting; 27 bytes or more fill the identity fields and broadcast meterInfo.
			if (data.length < 27) {
				this.meterInfo.setFirmwareVersion(Utils.toString(data, 5, 9));
				return;
			} else {
				this.meterInfo.setCustomerId(Utils.toString(data, 5, 10));
				this.meterInfo.setSerialNumber(Utils.toInt(data, 0, 5));
				this.meterInfo.setRunNumber(Utils.toInt(data, 15, 4));
				this.meterInfo.setMicroSize(data[19]);
				this.meterInfo.setEpromSize(data[20]);
				this.meterInfo.setFramSize(data[21]);
				this.meterInfo.setHardwareRevision(data[22]);
				// Two bytes join big-endian into an unsigned 16-bit value; the masks stop sign
				// extension, so 0x01 and 0x2C give 300 and 0xFF gives 255, not -1.
				this.meterInfo.setDeviceId((data[23] << 8 & 0xFF00) | (data[24] & 0xFF));
				this.meterInfo.setSpmVersion((data[25] << 8 & 0xFF00) | (data[26] & 0xFF));
			}
			Intent intent = new Intent("galsaren.ReportMeterInfo.s700");
			intent.putExtra("DATA", this.meterInfo);
			broadcast(intent);
		}
	}
	
	private void handleMeterState(byte[] data) {
		if (data != null && data.length != 0) {
			this.meterBroadcast.setState(data[0] - 0x30);
			// Longer reports add fields in steps: over 14 bytes adds rate and amounts, over 16
			// replaces the one-digit rate with the two-digit field at 15, over 22 adds tax.
			if (data.length > 14) {
				this.meterBroadcast.setRate(data[1] - 0x30);
				Trip trip = this.meterBroadcast.getTrip();
				trip.setFare(Utils.toInt(data, 2, 5));
				trip.setExtras(Utils.toInt(data, 7, 4));
				trip.setMtaTax(Utils.toInt(data, 11, 4));
				if (data.length > 16) {
					this.meterBroadcast.setRate(Utils.toInt(data, 15, 2));
					if (data.length > 22) {
						trip.setTax(Utils.toInt(data, 18, 5));
						trip.setTaxMethod(data[17] - 0x30);
					}
				}
			}
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}
	
	private void handleMeterMode(byte[] data) {
		if (data != null && data.length != 0) {
			this.meterBroadcast.setMode(data[0] - 0x30);
			if (data.length > 1) {
				this.meterBroadcast.setFailure(data[1] - 0x30);
			}
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}
	
	private void handleMeterRate(byte[] data) {
		if (data != null && data.length != 0) {
			// A short report keeps this one-digit rate; with more than 3 bytes it is replaced by
			// the two-digit value at offset 2.
			this.meterBroadcast.setRate(data[0] - 0x30);
			if (data.length > 3) {
				this.meterBroadcast.setRate(Utils.toInt(data, 2, 2));
			}
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}
	
	private void handleTripFare(byte[] data) {
		if (data != null && data.length >= 16) {
			Trip trip = this.meterBroadcast.getTrip();
			trip.setFare(Utils.toInt(data, 0, 8));
			trip.setExtras(Utils.toInt(data, 8, 8));
			if (data.length > 19) {
				trip.setMtaTax(Utils.toInt(data, 16, 4));
				if (data.length > 25) {
					trip.setTax(Utils.toInt(data, 21, 5));
					trip.setTaxMethod(data[20] - 0x30);
				}
			}
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}
	
	private void handleStatistics(byte[] data) {
		if (data != null && data.length >= 61) {
			Statistics statistics = new Statistics();
			statistics.setDistanceUnit(data[0] - 0x30);
			statistics.setTotalFare(Utils.toInt(data, 1, 10));
			statistics.setTotalExtras(Utils.toInt(data, 11, 10));
			statistics.setTotalTax(Utils.toInt(data, 21, 10));
			statistics.setTotalDistance(Utils.toInt(data, 31, 10));
			statistics.setTotalPaidDistance(Utils.toInt(data, 41, 10));
			statistics.setTotalTrips(Utils.toInt(data, 51, 10));
			// MTA tax is read only when the full ten-digit field at 61 to 70 is present, that is
			// 71 bytes or more.
			if (data.length > 70) {
				statistics.setMtaTax(Utils.toInt(data, 61, 10));
			}
			Intent intent = new Intent("galsaren.ReportStatistics.s700");
			intent.putExtra("DATA", statistics);
			broadcast(intent);
		}
	}

	private void handleTripTotals(byte[] data) {
		if (data != null && data.length >= 36) {
			Trip trip = this.meterBroadcast.getTrip();
			trip.setFare(Utils.toInt(data, 0, 8));
			trip.setTax(Utils.toInt(data, 8, 8));
			trip.setExtras(Utils.toInt(data, 16, 4));
			// Bytes 20 to 27 are not read by this handler.
			trip.setDistance(Utils.toInt(data, 28, 8));
			if (data.length > 39) {
				trip.setMtaTax(Utils.toInt(data, 36, 4));
			}
			Intent intent = new Intent("galsaren.MeterBroadcast.s700");
			intent.putExtra("DATA", this.meterBroadcast);
			broadcast(intent);
		}
	}

	@Override
	public void run() {
		Log.i(TAG, "Start run");
        byte[] buffer = new byte[1];
        int count;
        this.running = true;
        // The writer starts before the first read, so commands queued before run are sent once the
        // loop begins.
        startWriter();
        while (this.running) {
            try {
                count = this.inputStream.read(buffer);
                // End of stream is handled like a read error, so both paths stop the loop and send
                // the disconnected broadcast.
                if (count == -1) {
                	throw new IOException();
                }
                onByte(buffer, count);
            } catch (IOException e) {
            	Log.e(TAG, "disconnected", e);
            	// running is cleared first, so the writer that the shutdown interrupts ends its loop.
                this.running = false;
            	this.executor.shutdownNow();
            	broadcastIfContextAlive(new Intent("galsaren.disconnected.s700"));
            } catch (InterruptedException e) {
            	Log.e(TAG, "disconnected", e);
                this.running = false;
            	this.executor.shutdownNow();
            	broadcastIfContextAlive(new Intent("galsaren.disconnected.s700"));
            }
        }
	}
	
	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this.contextRef.get()).sendBroadcast(intent);
	}
	
	private void broadcastIfContextAlive(Intent intent) {
		Context context = this.contextRef.get();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	private void startWriter() {
		// Stops the executor made in the constructor, or by an earlier run, so only one writer
		// loop uses the queue.
		this.executor.shutdownNow();
		this.executor = Executors.newSingleThreadExecutor();
		Runnable runnable = new Runnable() {
			byte[] bytes;
			@Override
			public void run() {
				// The loop checks running after every take or wait, so an interrupt from
				// shutdownNow ends it once run has cleared running; otherwise interruptions are
				// swallowed and it goes on taking.
				while (running) {
					try {
						bytes = writeQueue.take();
						if (bytes != null) {
							try {
								sendBytes(this.bytes);
								// An ack is sent without waiting. Any other command waits up to 3
								// s for an acknowledgement, so a silent meter only delays the
								// queue. A notify that comes before the wait starts is not kept,
								// so the writer then waits the full timeout.
								if (this.bytes[1] != CommandBuilder.ACK) {
									synchronized ("ACK_LOCK") {
										"ACK_LOCK".wait(3000);
									}
									// CommandRules decides which commands are answered by a
									// report; for those the writer also waits up to 3 s for the
									// reader to see a non-acknowledgement frame.
									if (CommandRules.expectsReport(this.bytes[1])) {
										synchronized ("RPT_LOCK") {
											"RPT_LOCK".wait(3000);
											// ignore timeout
										}
									}
								}
							} catch (IOException exc) {
								// ignore error
							}
						}
					} catch (InterruptedException exc) {
						// ignore error
					}
				}
			}
		};
		executor.execute(runnable);
	}
	
	/**
	 * Only queues the frame; it is sent later on the writer thread, and null frames are dropped.
	 */
	public void write(byte[] bytes) {
		if (this.writeQueue != null && bytes != null) {
			this.writeQueue.add(bytes);
		}
	}
}
