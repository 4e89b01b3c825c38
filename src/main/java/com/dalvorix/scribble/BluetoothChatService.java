/*
 * Every public call and every thread callback takes the service's lock, so the three thread fields
 * and mState always change together. Threads report back only through connected, connectionFailed
 * and connectionLost, and these first check whether the reporting thread is still the current one.
 * start and connect cancel what they replace, start the next thread and then post the new state. A
 * failed or lost link calls start again, so the service goes back to listening; only stop leaves
 * it idle. write reads the link under the lock but writes outside it.
 */
package com.dalvorix.scribble;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Keeps the one RFCOMM link between two devices: a thread listens for an incoming link, a thread
 * opens an outgoing one, and once either is made a thread reads it. Whichever link is made first
 * wins and the other attempts end. Each state change, read, peer name and failure is posted to the
 * handler that StartingPoint gives.
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";

	/** The service record both devices listen on and connect to. */
	private static final String NAME = "ScribbleDrawing";
	/**
	 * The same UUID is used both to listen and to connect, so two copies of the app find each
	 * other only while this value matches on both.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("af4b1ca9-996c-41f4-af83-4959b8909ed4");

	/** States, posted in arg1 of MESSAGE_STATE_CHANGE. */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Only setState writes this field after construction, and every read and write holds the
	 * service's lock.
	 */
	private int mState = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	/**
	 * Posts on every call, even when the state is unchanged. For example, start while already
	 * listening posts STATE_LISTEN again. arg2 is always -1.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(StartingPoint.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Ends any link or attempt and listens for an incoming link. */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		// connect leaves the listener running, so after a failed attempt start finds it still
		// waiting and does not open a second server socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Ends any link or other outgoing attempt and opens a link to the device. */
	public synchronized void connect(BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		// The accept thread is not cancelled, so an incoming link can still win while this attempt
		// runs.
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/** Takes a link that was made, unless the service was stopped or another link won. */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		// STATE_NONE means stop ran after this link was made, and STATE_CONNECTED means the other
		// thread won first. In both cases no ConnectedThread will own the socket, so it is closed
		// here.
		if (mState == STATE_NONE || mState == STATE_CONNECTED) {
			close(socket);
			return;
		}
		// The thread that made this link ends by itself; cancelling it would close the socket.
		if (mConnectThread != Thread.currentThread())
			cancelConnect();
		// Cleared even when the caller is the connect thread itself, so a later cancelConnect
		// cannot close the socket that the ConnectedThread now owns.
		mConnectThread = null;
		// When the accept thread is the caller, its accept has already returned, so this only
		// closes the server socket.
		cancelAccept();

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// Both messages go to the same handler in this order, so the peer name is handled before
		// the STATE_CONNECTED change.
		Message msg = mHandler.obtainMessage(StartingPoint.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(StartingPoint.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/** Ends every thread and socket. */
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}

	/** Writes to the link; does nothing when there is none. */
	public void write(byte[] out) {
		// The write happens outside the lock, so a blocking write does not hold up stop or
		// connectionLost. If the link ends in between, the write fails inside ConnectedThread and
		// is only logged.
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			thread = mConnectedThread;
		}
		thread.write(out);
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		// A cancelled attempt is no longer this service's concern.
		if (mConnectThread != thread)
			return;
		mConnectThread = null;
		toast("Unable to connect device");
		start();
	}

	/**
	 * connected cleared mAcceptThread, so the start below opens a fresh server socket for the next
	 * incoming link.
	 */
	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread != thread)
			return;
		mConnectedThread = null;
		toast("Device connection was lost");
		start();
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(StartingPoint.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(StartingPoint.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * These helpers are only called from synchronized methods, which keeps each read of a field
	 * and its reset to null under the lock.
	 */
	private void cancelAccept() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Close failures are only logged, because every caller is already ending the link.
	 */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	/** Waits for one incoming link on the service record. */
	private class AcceptThread extends Thread {
		/**
		 * volatile because run assigns it on the accept thread while cancel reads it on another
		 * thread. If cancel comes before the socket exists, close receives null and does nothing.
		 */
		private volatile BluetoothServerSocket mServerSocket;

		@Override
		public void run() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME,
						MY_UUID);
				BluetoothSocket socket = mServerSocket.accept();
				// The connect thread may be racing this one; connected decides under the lock
				// which link is kept.
				connected(socket, socket.getRemoteDevice());
			} catch (IOException e) {
				// Cancelled, or Bluetooth is off: no longer listening.
				Log.i(TAG, "accept ended", e);
			}
		}

		void cancel() {
			// A blocked accept may wake on the interrupt rather than on close.
			interrupt();
			close(mServerSocket);
		}
	}

	/** Opens one outgoing link to a device. */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		/**
		 * volatile for the same reason as the server socket: run assigns it while cancel reads it
		 * from another thread.
		 */
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			// Discovery slows a connection down.
			mAdapter.cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mSocket.connect();
			} catch (IOException e) {
				// mSocket is null if creating the socket failed, and close ignores null. After a
				// cancel, connectionFailed ignores this thread because the field no longer points
				// to it.
				close(mSocket);
				connectionFailed(this);
				return;
			}
			// connected may close this socket if stop ran or the incoming link was taken first.
			connected(mSocket, mDevice);
		}

		void cancel() {
			close(mSocket);
		}
	}

	/** Reads a link until it ends, posting each read as MESSAGE_READ. */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			// Each read becomes one MESSAGE_READ, so data split across reads arrives in pieces.
			// Each piece is copied so the buffer can be reused; a 300-byte read posts arg1 300
			// with a 300-byte array.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				int bytes;
				// read returns -1 at end of stream, which ends the loop just as an exception does.
				while ((bytes = in.read(buffer)) >= 0) {
					mHandler.obtainMessage(StartingPoint.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "read ended", e);
			}
			// Reached on end of stream, on a read failure or after cancel. After a cancel,
			// connectionLost ignores this thread because the field was already cleared.
			connectionLost(this);
		}

		void write(byte[] out) {
			try {
				OutputStream os = mSocket.getOutputStream();
				// Failures are only logged; the read loop is what notices a dead link and reports
				// it.
				os.write(out);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			// A blocked read may wake on the interrupt rather than on close.
			interrupt();
			close(mSocket);
		}
	}
}
