/*
 * Each test builds the app through Screen, drives it as a user would, and then waits with await
 * for work from the service's threads to reach the main looper. Robolectric shadows stand in for
 * the peer device and its socket. The socket that outgoingSocket returns is the one the app's
 * outgoing link uses, so a test can close it before the app connects, feed it incoming bytes, or
 * read what the app writes. Packets are MessagePacket objects, each serialized as its own object
 * stream. closeApp tears down the last Screen's activity after each test.
 */
package com.dalvorix.scribble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Two devices drawing on each other's screens; Robolectric's shadows stand in for the radio. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * The peer's MAC address, which is what DeviceListActivity returns when its paired row is
	 * tapped.
	 */
	private static final String PEER = "00:11:22:33:44:55";

	private Screen screen;

	@After
	public void closeApp() {
		if (screen != null)
			screen.controller.pause().stop().destroy();
	}

	/**
	 * Each call looks up the device for PEER on the default adapter and sets its name to "Peer"
	 * again.
	 */
	private static BluetoothDevice peer() {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER);
		shadowOf(peer).setName("Peer");
		return peer;
	}

	/** The socket that the app's outgoing link uses. */
	private static BluetoothSocket outgoingSocket() throws IOException {
		return peer().createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private BluetoothChatService service() {
		return ReflectionHelpers.getField(screen.activity, "mChatService");
	}

	/**
	 * Polls up to 500 times at 10 ms intervals, about five seconds, running the main looper each
	 * round so that messages from the service's threads are handled. It fails if the condition
	 * still does not hold.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			Screen.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Bluetooth on, the peer paired: the user taps Bluetooth and picks the peer in the list. */
	private void pickPeerInDeviceList() {
		// Bluetooth is enabled so that the button goes straight to the device list instead of
		// asking the user to turn Bluetooth on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(peer()));
		screen = new Screen();
		screen.click(R.id.bluetooth);
		ShadowActivity.IntentForResult started = shadowOf(screen.activity)
				.getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(),
				started.intent.getComponent().getClassName());
		DeviceListActivity list = Robolectric
				.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// Row 0 is the peer, the only bonded device, so the click sets RESULT_OK with its address.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		// The list's result is handed to the opener by hand, since the two activities are built
		// separately.
		shadowOf(screen.activity).receiveResult(started.intent,
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private BluetoothSocket link() throws Exception {
		pickPeerInDeviceList();
		await(() -> StartingPoint.isBluetoothConnected);
		// Returned only after the app reports the link, so the test can feed the socket and read
		// from it at once.
		return outgoingSocket();
	}

	@Test
	public void bluetoothButtonNeedsAnAdapterAndAsksToEnableIt() {
		// With no adapter the button only shows a toast. The second screen has Bluetooth supported
		// but disabled, so its first request is to enable it, and an OK result then opens the
		// device list.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		screen = new Screen();
		screen.click(R.id.bluetooth);
		assertEquals("Bluetooth is not supported on this device!",
				ShadowToast.getTextOfLatestToast());
		// Torn down here because closeApp only sees the screen assigned last.
		screen.controller.pause().stop().destroy();

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		screen = new Screen();
		screen.click(R.id.bluetooth);
		ShadowActivity.IntentForResult enable = shadowOf(screen.activity)
				.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(screen.activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertEquals(DeviceListActivity.class.getName(), shadowOf(screen.activity)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void deviceListPickConnectsToThePeer() throws Exception {
		pickPeerInDeviceList();
		await(() -> StartingPoint.isBluetoothConnected);
		assertEquals(BluetoothChatService.STATE_CONNECTED, service().getState());
		assertTrue(ShadowToast.showedToast("Connection Established"));
		assertTrue(ShadowToast.showedToast("Connected to Peer"));
	}

	@Test
	public void deviceListScansForUnpairedDevicesAndBackCancels() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class)
				.setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		ListView found = (ListView) list.findViewById(R.id.new_devices);
		// Nothing is bonded in this test, so the only paired row is the placeholder.
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		// The "none" row holds no address.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertFalse(list.isFinishing());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		// One bonded and one unbonded device are reported. The receiver skips the bonded one, so
		// only the peer lands in the new-devices list.
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		for (BluetoothDevice device : new BluetoothDevice[] { bonded, peer() })
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The receiver runs on the main looper, so it is run before the lists are checked.
		Screen.idle();
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Peer\n" + PEER, found.getAdapter().getItem(0));
		assertEquals(list.getString(R.string.select_device), list.getTitle());

		// A second scan clears the list, and finishing with nothing found adds the none-found row.
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Screen.idle();
		assertEquals(list.getString(R.string.none_found), found.getAdapter().getItem(0));

		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void failedConnectSaysSoAndListensAgain() throws Exception {
		// The shadow's connect() fails on a closed socket.
		outgoingSocket().close();
		pickPeerInDeviceList();
		await(() -> ShadowToast.showedToast("Unable to connect device"));
		// After the failure the service listens again rather than stopping.
		assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
		assertFalse(StartingPoint.isBluetoothConnected);
	}

	@Test
	public void resumedScreenListensAndAcceptsAnIncomingLink() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		screen = new Screen();
		screen.click(R.id.bluetooth);
		// The user backs out of the device list.
		shadowOf(screen.activity).receiveResult(
				shadowOf(screen.activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		// After the resume the test waits both for STATE_LISTEN and for the accept thread's server
		// socket, since deviceConnected needs that socket.
		screen.controller.pause().resume();
		await(() -> service().getState() == BluetoothChatService.STATE_LISTEN && serverSocket() != null);
		// deviceConnected lets the shadow's blocked accept return a socket from the peer, which
		// the app takes as an incoming link.
		shadowOf(serverSocket()).deviceConnected(peer());
		await(() -> StartingPoint.isBluetoothConnected);
		assertEquals(BluetoothChatService.STATE_CONNECTED, service().getState());
		assertTrue(ShadowToast.showedToast("Connected to Peer"));
	}

	/**
	 * Reads the accept thread's server socket by reflection. It is null while there is no accept
	 * thread, or before that thread has listened.
	 */
	private BluetoothServerSocket serverSocket() {
		Object listener = ReflectionHelpers.getField(service(), "mAcceptThread");
		return listener == null ? null : ReflectionHelpers.getField(listener, "mServerSocket");
	}

	@Test
	public void strokeAndEverySettingAreSentAsPackets() throws Exception {
		BluetoothSocket socket = link();
		// Draining starts before anything is sent, so the app's writes never wait on a full pipe.
		ByteArrayOutputStream sent = drain(shadowOf(socket).getOutputStreamSink());

		screen.stroke();
		screen.click(R.id.sketch_color);
		int colour = Screen.pick(1, 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.brush_Size);
		((SeekBar) Screen.dialog().findViewById(R.id.seekBar)).setProgress(25);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.b_effect);
		shadowOf(Screen.dialog()).clickOnItem(3);
		screen.click(R.id.canvas_color);
		int canvas = Screen.pick(0.5f, 0.5f);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.eraser);
		screen.click(R.id.opacity);
		((SeekBar) Screen.dialog().findViewById(R.id.seekBarOp)).setProgress(40);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.clear_screen);
		Screen.press(DialogInterface.BUTTON_POSITIVE);

		// Expected ids: four brush packets from the stroke (down, two moves, up), then colour 1,
		// size 3, effect 4, canvas 5, eraser 6, opacity 7, and the clear 2 last, in the order of
		// the clicks.
		await(() -> packets(sent.toByteArray()).size() == 11);
		List<MessagePacket> packets = packets(sent.toByteArray());
		byte[] ids = new byte[11];
		for (int i = 0; i < ids.length; i++)
			ids[i] = packets.get(i).getMsgId();
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 3, 4, 5, 6, 7, 2 }, ids);
		BrushMessage down = (BrushMessage) packets.get(0).getMsg();
		assertEquals(0, down.mAction);
		// Positions go out as fractions of the view, so the down at x 20 is sent as 20 divided by
		// the width.
		assertEquals(20f / screen.drawing.getWidth(), down.touchX, 1e-6);
		assertEquals(1, ((BrushMessage) packets.get(3).getMsg()).mAction);
		assertEquals(colour, ((ColorMessage) packets.get(4).getMsg()).color);
		assertEquals(25, ((SizeMessage) packets.get(5).getMsg()).size);
		assertEquals(3L, ((EffectMessage) packets.get(6).getMsg()).effect);
		assertEquals(canvas, (int) ((CanvasMessage) packets.get(7).getMsg()).color);
		assertTrue(((EraseMessage) packets.get(8).getMsg()).erase);
		assertEquals(40.0, ((OpacityMessage) packets.get(9).getMsg()).opacity, 0);
	}

	/** Collects what the app writes, so that the 1024-byte pipe never blocks it. */
	private static ByteArrayOutputStream drain(InputStream sink) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				// Stops at end of stream, when read returns -1.
				for (int n; (n = sink.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} catch (IOException e) {
				// the link is gone
			}
		});
		// A daemon thread, so a reader still blocked when the test ends does not keep the JVM
		// running.
		reader.setDaemon(true);
		reader.start();
		return out;
	}

	/** Each packet is a stream of its own, header included; an incomplete tail is left out. */
	private static List<MessagePacket> packets(byte[] bytes) {
		List<MessagePacket> packets = new ArrayList<MessagePacket>();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		try {
			// A new ObjectInputStream per packet reads that packet's own stream header. A partial
			// last packet throws, which ends parsing with the packets read so far.
			while (in.available() > 0)
				packets.add((MessagePacket) new ObjectInputStream(in).readObject());
		} catch (IOException | ClassNotFoundException e) {
			// the rest is still on its way
		}
		return packets;
	}

	/**
	 * Serializes the packet into its own object stream and writes it to the input side of the
	 * app's socket. It then waits until the app has read every byte.
	 */
	private static void receive(BluetoothSocket socket, Object packet) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(packet);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(bytes.toByteArray());
		feeder.flush();
		// One packet a read, as the app expects.
		await(() -> available(socket) == 0);
	}

	/**
	 * Returns -1 when the stream cannot be obtained. That never equals 0, so await keeps waiting
	 * and then fails.
	 */
	private static int available(BluetoothSocket socket) {
		try {
			return socket.getInputStream().available();
		} catch (IOException e) {
			return -1;
		}
	}

	@Test
	public void receivedPacketsDriveTheRemotePenAndForeignClassesAreDropped() throws Exception {
		BluetoothSocket socket = link();
		DrawingView drawing = screen.drawing;

		// Positions are fractions of the view, so 0.25 lands at a quarter of the drawing's width,
		// which the first point of the drawn path confirms.
		receive(socket, new MessagePacket(0.25f, 0.5f, MotionEvent.ACTION_DOWN));
		receive(socket, new MessagePacket(0.75f, 0.5f, MotionEvent.ACTION_MOVE));
		receive(socket, new MessagePacket(0.75f, 0.5f, MotionEvent.ACTION_UP));
		await(() -> screen.strokes() == 1);
		assertEquals(0.25f * drawing.getWidth(), shadowOf(shadowOf(screen.canvas)
				.getDrawnPath(0)).getPoints().get(0).getX(), 0.01);

		// The packet's kind follows the constructor's argument type: int for colour, short for
		// size, long for effect, float for canvas colour, boolean for eraser and double for
		// opacity.
		receive(socket, new MessagePacket(Color.BLUE));
		await(() -> drawing.getBluetoothColor() == Color.BLUE);
		receive(socket, new MessagePacket((short) 30));
		await(() -> drawing.getBluetoothBrushSize() == 30f);
		receive(socket, new MessagePacket(2L));
		await(() -> drawing.bluetoothPaint.getMaskFilter() instanceof BlurMaskFilter);
		receive(socket, new MessagePacket((float) Color.GREEN));
		await(() -> Screen.background(drawing) == Color.GREEN);
		// Eraser on gives the remote pen the canvas colour, size 10 and no effect; eraser off
		// brings back blue, size 30 and the blur.
		receive(socket, new MessagePacket(true));
		await(() -> drawing.getBluetoothColor() == Color.GREEN
				&& drawing.getBluetoothBrushSize() == 10f
				&& drawing.bluetoothPaint.getMaskFilter() == null);
		receive(socket, new MessagePacket(false));
		await(() -> drawing.getBluetoothColor() == Color.BLUE
				&& drawing.getBluetoothBrushSize() == 30f
				&& drawing.bluetoothPaint.getMaskFilter() instanceof BlurMaskFilter);
		receive(socket, new MessagePacket(50.0));
		await(() -> drawing.getBluetoothPaintAlpha() == 50);

		// A packet holding a Date must have no effect. The empty packet after it clears the
		// canvas, so a count of exactly one clear shows the foreign packet did nothing.
		MessagePacket foreign = new MessagePacket();
		ReflectionHelpers.setField(foreign, "message", new Date());
		receive(socket, foreign);
		receive(socket, new MessagePacket());
		await(() -> screen.canvas.clears > 0);
		assertEquals(1, screen.canvas.clears);
	}

	@Test
	public void lostLinkIsReportedAndNothingMoreIsSent() throws Exception {
		BluetoothSocket socket = link();
		// Closing the feeder ends the app's input stream, which the reading thread reports as a
		// lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		await(() -> !StartingPoint.isBluetoothConnected);
		assertTrue(ShadowToast.showedToast("Device connection was lost"));
		assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
		// A stroke after the loss must write nothing, because write returns early when the service
		// is not connected.
		screen.stroke();
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
	}
}
