/*
 * Runs one meter link, with a reader loop on the thread that runs run() and a writer on a
 * single-thread executor, both sharing the socket streams. The reader takes one byte at a time
 * into pendingBytes. When an ETX completes a payload it processes the frame: unless the frame is a
 * ping or a terminal code, it sends an ACK and dispatches the frame as a typed local broadcast,
 * and it then wakes the writer in every case. The writer takes commands queued by write(), sends
 * each with doWrite, and waits up to 3 s for that wake-up, plus another 3 s when ResponseChecker
 * marks the command for retry. run() must be the entry point because it sets mAlive and starts the
 * writer; when the stream fails, it stops the writer and posts galsaren.disconnected.
 */
package galsaren.s600.api.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s600.api.entity.Configuration;
import galsaren.s600.api.entity.MeterState;
import galsaren.s600.api.entity.MeterStatus;
import galsaren.s600.api.entity.RunningFare;
import galsaren.s600.api.entity.Statistics;
import galsaren.s600.api.entity.TripData;
import galsaren.s600.api.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class BtStreamManager implements Runnable { 
	private static final String TAG = "BtStreamManager";
	
    /**
     * Bytes of the frame being assembled. Only the reader thread touches it, and it is cleared
     * after each processed frame.
     */
    private LinkedList<Byte> pendingBytes;

    private WeakReference<Context> contextRef;
    /**
     * volatile because the reader sets it while the writer's loop reads it on another thread.
     */
    protected volatile boolean mAlive;
    /**
     * Unbounded, so write() never blocks, and frames wait here until the writer takes them.
     */
    protected LinkedBlockingQueue<byte[]> mSendQueue = null;
    protected ExecutorService mSendExecutor;

    private InputStream inputStream;
    private OutputStream outputStream;
    
    public BtStreamManager(Context context, InputStream inputStream, OutputStream outputStream) { 
        this.inputStream = inputStream; 
        this.outputStream = outputStream;
        this.pendingBytes = new LinkedList<Byte>();
        this.contextRef = new WeakReference<Context>(context);

        this.mSendQueue = new LinkedBlockingQueue<byte[]>();
        this.mSendExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * synchronized so that an ACK from the reader and a command from the writer never interleave
     * their bytes on the stream.
     */
    public synchronized void doWrite(byte[] buff) throws IOException, InterruptedException {
    	this.outputStream.write(buff);
    	this.outputStream.flush();
    }

	/**
	 * Routes a frame by its command byte to the parser that builds the matching entity and
	 * broadcasts it. 'O' and 'R' share the statistics parser, and unknown bytes are ignored.
	 */
	private void dispatchMessage(byte cmd, byte[] data) {

		switch(cmd) {

			case 65:
				// 'A'
				reportState(data);
				break;

			case 79:
				// 'O'
			case 82:
				// 'R'
				reportStatistics(data);
				break;

			case 98:
				// 'b'
				reportRate(data);
				break;

			case 99:
				// 'c'
				reportConfiguration(data);
				break;

			case 104:
				// 'h'
				reportRunningFare(data);
				break;

			case 74:
				// 'J'
				reportStatus(data);
				break;

			case 75:
				// 'K'
				reportTripData(data);
				break;

			case 112:
				// 'p'
				reportPing();
				break;

				
			default:
				break;
		}
	}

	// 'c'
	private void reportConfiguration(byte[] data) {
		if (data == null || data.length < 1) {
			return;
		}

		Configuration config = new Configuration();
		// Fields are ASCII digits, so subtracting 0x30 gives the value: '3' (0x33) becomes 3.
		config.setPrinterFormat(data[0] - 0x30); // Printer format

		// Checksum and version are read only from payloads of at least 19 bytes, and columns only
		// from those of at least 20; a shorter payload yields a Configuration with only the
		// printer format set.
		if (data.length > 18) {
			try {
				// Checksum
				config.setChecksum(new String(Utils.copyRange(data, 1, 4), "US-ASCII"));

				// Version
				config.setVersion(new String(Utils.copyRange(data, 5, 9), "US-ASCII"));
				if (data.length > 19) {
					config.setPrinterColumns(data[19] - 0x30); // Column format
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent("galsaren.ReportConfiguration");
		intent.putExtra("DATA", config);
		this.broadcastIntent(intent);
	}

	// 'A'
	private void reportState(byte[] data) {
		if (data == null || data.length < 1) {
			return;
		}

		int type = data[0] - 0x30;
		MeterState state = new MeterState();
		state.setStateChange(type);

		// Each further field needs a longer payload: rate needs 2 bytes, total fare 7 and extras
		// 11, so a 2-byte payload broadcasts only the state change and the rate.
		if (data.length > 1) {
			state.setRate(data[1] - 0x30);

			if (data.length > 6) {
				state.setTotalFare(Utils.toIntFromASCIIString(data, 2, 5));

				if (data.length > 10) {
					state.setExtras(Utils.toIntFromASCIIString(data, 7, 4));
				}
			}
		}

		Intent intent = new Intent("galsaren.ReportState");
		intent.putExtra("DATA", state);
		this.broadcastIntent(intent);
	}

	// 'J'
	private void reportStatus(byte[] data) {
		if (data == null || data.length < 1) {
			return;
		}

		MeterStatus status = new MeterStatus();
		status.setActiveState(data[0] - 0x30);

		if (data.length > 1) {
			status.setFailureState(data[1] - 0x30);

			if (data.length > 2) {
				status.setEnableState(data[2] - 0x30);
			}
		}

		Intent intent = new Intent("galsaren.ReportStatus");
		intent.putExtra("DATA", status);
		this.broadcastIntent(intent);
	}

	// 'b'
	private void reportRate(byte[] data) {
		if (data == null || data.length < 1) {
			return;
		}

		Intent intent = new Intent("galsaren.ReportRate");
		intent.putExtra("DATA", data[0] - 0x30);
		this.broadcastIntent(intent);
	}

	// 'p'
	private void reportPing() {
		Intent intent = new Intent("galsaren.ReportPing");
		this.broadcastIntent(intent);
	}

	// 'h'
	private void reportRunningFare(byte[] data) {
		// Both fields are required, so a payload under 16 bytes is dropped without any broadcast.
		if (data == null || data.length < 16) {
			return;
		}

		RunningFare fare = new RunningFare();
		fare.setFare(Utils.toIntFromASCIIString(data, 0, 8));
		fare.setExtras(Utils.toIntFromASCIIString(data, 8, 8));

		Intent intent = new Intent("galsaren.ReportRunningFare");
		intent.putExtra("DATA", fare);
		this.broadcastIntent(intent);
	}

	// 'K'
	private void reportTripData(byte[] data) {
		if (data == null || data.length < 8) {
			return;
		}

		TripData tripData = new TripData();
		tripData.setTotalFare(Utils.toIntFromASCIIString(data, 0, 8));

		// Tax and extras need 20 bytes, and net total and paid distance need 36; shorter payloads
		// leave those fields unset.
		if (data.length > 19) {
			tripData.setTotalTax(Utils.toIntFromASCIIString(data, 8, 8));
			tripData.setExtras(Utils.toIntFromASCIIString(data, 16, 4));

			if (data.length > 35) {
				tripData.setNetTotal(Utils.toIntFromASCIIString(data, 20, 8));
				tripData.setPaidDistance(Utils.toIntFromASCIIString(data, 28, 8));
			}
		}

		Intent intent = new Intent("galsaren.ReportTripData");
		intent.putExtra("DATA", tripData);
		this.broadcastIntent(intent);
	}

	// 'O'
	// 'R'
	private void reportStatistics(byte[] data) {
		// A statistics payload under 50 bytes is dropped, and total trips is read only when more
		// than 60 bytes arrived.
		if (data == null || data.length < 50) {
			return;
		}

		Statistics stats = new Statistics();
		stats.setDistanceUnit(data[0] - 0x30);
		stats.setTotalFare(Utils.toIntFromASCIIString(data, 1, 10));
		stats.setTotalExtras(Utils.toIntFromASCIIString(data, 11, 10));
		stats.setTotalTax(Utils.toIntFromASCIIString(data, 21, 10));
		stats.setTotalDistance(Utils.toIntFromASCIIString(data, 31, 10));
		stats.setTotalPaidDistance(Utils.toIntFromASCIIString(data, 41, 10));

		if (data.length > 60) {
			stats.setTotalTrips(Utils.toIntFromASCIIString(data, 51, 10));
		}

		Intent intent = new Intent("galsaren.ReportStatistics");
		intent.putExtra("DATA", stats);
		this.broadcastIntent(intent);
	}

	/**
	 * Called once for each byte read. The byte is appended, and a frame is processed only when
	 * this byte is ETX and Utils.getEndOfPayload reports a payload end inside the pending bytes;
	 * otherwise the bytes stay pending for the next call.
	 */
	private void onBytesRead(byte[] returnedBytes, int bytesRead) throws InterruptedException {
		if(bytesRead > 0) {

			final byte readItem = returnedBytes[0];
			pendingBytes.add(readItem);
			int endOfPayloadPlace = Utils.getEndOfPayload(pendingBytes);

			// 3 is ETX, the end of a frame
			if (readItem == 3 && endOfPayloadPlace != -1 && pendingBytes.size() > endOfPayloadPlace) {
				this.processFrame(pendingBytes);
				// Cleared only after a processed frame, so an incomplete frame keeps growing
				// across reads.
				pendingBytes.clear();
			}
		}
	}

	private void processFrame(LinkedList<Byte> buffer) throws InterruptedException {
		// 2 is STX, the start of a frame
		int startOfPayloadPlace = buffer.indexOf((byte) 2);
		// toByteArray is given the position of the first STX as its start; indexOf returns -1 if
		// no STX was received.
		byte[] frame = Utils.toByteArray(buffer, startOfPayloadPlace);
		byte cmd = Utils.getCmd(frame);
		byte[] data = Utils.getData(frame);

		// Pings and terminal codes are neither acked nor dispatched. Any other frame is acked
		// before its broadcast, and if the ACK write fails the dispatch is skipped as well.
		if (cmd != 112 &&
				!ResponseChecker.isTerminalCode(cmd, data)) {

			try {
				sendACK();
				dispatchMessage(cmd, data);
			} catch (IOException e) {
			}
		}

		// Wakes the writer that is waiting after its last send, whatever the frame was, so it can
		// move on before its 3 s timeout.
		synchronized ("ACK_LOCK") {
			"ACK_LOCK".notifyAll();
		}
	}

	private void broadcastIntent(Intent intent) {
		LocalBroadcastManager.getInstance(this.contextRef.get()).sendBroadcast(intent);
	}

    @Override
    public void run() {
    	Log.i(TAG, "Start run");
    	
        // With a one-byte buffer each read returns at most one byte, which suits onBytesRead
        // looking only at index 0.
        byte[] buffer = new byte[1];  // buffer store for the stream
        int bytes; // bytes returned from read()

        this.mAlive = true;
        this.startSending();

        // Keep listening to the InputStream until an exception occurs
        while (this.mAlive) {
            try {
                bytes = this.inputStream.read(buffer);
                
                // End of stream is handled the same way as a read error.
                if (bytes == -1) {
                	throw new IOException();
                }
                
                this.onBytesRead(buffer, bytes);

            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                this.mAlive = false;
                // Stopping the writer and posting galsaren.disconnected lets BtMeterService reset
                // to NONE and redial if reconnect is still on.
                this.mSendExecutor.shutdownNow();

                Intent intent = new Intent("galsaren.disconnected");
                this.sendLocalBroadcast(intent);

            } catch (InterruptedException e) {
                Log.e(TAG, "disconnected", e);
                this.mAlive = false;
                this.mSendExecutor.shutdownNow();

                Intent intent = new Intent("galsaren.disconnected");
                this.sendLocalBroadcast(intent);
            }
        }
        
        return;
    }

    /**
     * Sends an ACK back to the meter so it knows the app has received the bytes
     * 
     * @throws IOException
     */
    protected void sendACK() throws IOException, InterruptedException {
        this.doWrite(Utils.buildCommand((byte) 90, new byte[0]));
    }
    
    /**
     * Send a local broadcast if the context is still available.
     * 
     * @param intent
     *            The intent to broadcast
     * @return always false
     */
    protected boolean sendLocalBroadcast(Intent intent) {
    	Context context = contextRef.get();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return false;
    }

    /**
     * Start sending data in a non UI thread
     * 
     */
    public void startSending() {
        // Any earlier writer is stopped first, so that only one task drains the queue.
        this.mSendExecutor.shutdownNow();
        this.mSendExecutor = Executors.newSingleThreadExecutor();
        
        final Runnable r = new Runnable() {
            byte[] currentFrame;
            
            @Override
            public void run() {
                while(BtStreamManager.this.mAlive) {
                    try {
                        // take() blocks until a frame arrives. shutdownNow interrupts it, the
                        // catch below swallows the interrupt, and the loop ends once mAlive is
                        // false.
                        this.currentFrame = BtStreamManager.this.mSendQueue.take();
                        
                        if (currentFrame != null) {
                            try {
                                BtStreamManager.this.doWrite(this.currentFrame);
                                
                                // Waits up to 3 s for processFrame to signal a received frame,
                                // which paces sending to roughly one command per reply.
                                synchronized("ACK_LOCK") {
                                    "ACK_LOCK".wait(3000L);
                                }
                                
                                // Index 1 is the byte after STX, and ResponseChecker decides from
                                // it whether a second wait of up to 3 s is needed.
                                if (ResponseChecker.isRetryCode(this.currentFrame[1])) {
                                    synchronized("ACK_LOCK") {
                                        "ACK_LOCK".wait(3000L);
                                    }
                                }
                                
                            } catch (IOException e) {
                                
                            }
                        }
                        
                    } catch (InterruptedException e) {
                        
                    }
                }
            }
        };
        
        this.mSendExecutor.execute(r);
    }

    /**
     * Push data to queue for sending
     * 
     * @param data
     */
    public void write(byte[] data) {
        // The queue exists from construction, so frames written before run() starts the writer are
        // kept and sent once it runs.
        if (this.mSendQueue != null && data != null) {
            this.mSendQueue.add(data);
        }
    }
}
