/*
 * Runs the main drawing screen. Toolbar buttons open dialogs that change the DrawingView's color,
 * size, effect, opacity, canvas and eraser, and other buttons save, share or import images. While
 * a Bluetooth link is up, each of these setting changes and each clear is also serialized as a
 * MessagePacket through BluetoothChatService. Packets arriving through mHandler are checked class
 * by class with isPacketClass and applied to the same DrawingView. Connecting follows a fixed
 * order: bluetooth() asks for the adapter to be enabled, setupChat() creates the service,
 * DeviceListActivity returns an address through onActivityResult, and connectDevice() starts the
 * link. Static fields such as isBluetoothConnected and selectedEffect are shared by all dialogs.
 */
package com.dalvorix.scribble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.UUID;

import yuku.ambilwarna.AmbilWarnaDialog;

public class StartingPoint extends Activity implements View.OnClickListener {

	/**
	 * Set to this in onCreate and returned by getInstance, so it refers to the most recently
	 * created screen; it is not cleared in onDestroy.
	 */
	public static StartingPoint mStartingPoint;
	private static final String tag = "StartingPoint";

	// Defining Buttons
	ImageButton mColor, mSize, mClrScr, mCanColor, mEraser,
			mSave, mShare, mEffects, mBluetooth, mOpacity, mImport,mAboutUs;

	/**
	 * Index into the six entries of chooseEffect's list, 0 being Normal; it preselects the list
	 * item and is reapplied to the brush after each color or canvas pick.
	 */
	public static int selectedEffect = 0;
	
	/**
	 * Holds the paint alpha read in canvasChooser; within this class it is only written.
	 */
	public static int alpha = 0;
	
	/**
	 * True only between the handler's STATE_CONNECTED and a later STATE_LISTEN or STATE_NONE;
	 * every sendMessagePacket call in this class is guarded by it.
	 */
	public static boolean isBluetoothConnected = false;
	// Defining View
	DrawingView drawingView;

	/**
	 * Set by saveImage and read by shareIt, which refuses to share until it is true.
	 */
	private Boolean isFileAlreadySaved = false;

	// Importing Images
	Bitmap bitmap;

	// sliding Drawer
	private SlidingDrawer slidingDrawer;

	// Animations
	Animation animationLeft;

	// Seek Bar for Brush Size
	public SeekBar brushSizeSeekBar;
	//Seek Bar for Opacity
	public static SeekBar opacitySeekBar;
	
	public TextView connected, txtView;
	/**
	 * Last slider value from selectBrush, narrowed to short so that MessagePacket(short) is the
	 * overload picked when sending; starts at 10 until the slider moves.
	 */
	public short bluetoothSize = 10;

	Intent serverIntent = null;
	Intent enableBtIntent = null;
	Intent discoverableIntent = null;

	/** Message types sent from the BluetoothChatService Handler */
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values of Message.what that mHandler switches on; MESSAGE_WRITE and MESSAGE_SAVE_DEVICE have
	 * no case there and are ignored.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_SAVE_DEVICE = 6;

	/** Key names received from the BluetoothChatService Handler */
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys read from msg.getData() for MESSAGE_DEVICE_NAME and MESSAGE_TOAST respectively.
	 */
	public static final String TOAST = "toast";

	/** Local Bluetooth adapter */
	BluetoothAdapter mBluetoothAdapter;

	/** Request codes used with startActivityForResult */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	/**
	 * The image picker uses request code 10 literally in onClick and onActivityResult, so these
	 * three codes must stay different from 10 to keep the switch cases distinct.
	 */
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	/** Initializing Member clas for RFCoom Communication */
	private BluetoothChatService mChatService = null;

	/** String buffer for outgoing messages */
	private StringBuffer mOutStringBuffer;

	// ColorPIcker
	private static final String InsideColorPicker = "InsideColorPicker";
	private static final String OutsideColorPicker = "OutSideColorPicker";
	private static final String InsideConnectDevice = "InsideConnectDevice";
	protected static final String InsideOnOk = "InsideONOk";
	protected static final String InsideOnCancel = "InsideOncancel";

	/**
	 * Toggles the extra state and lifecycle logging in mHandler, onResume and onDestroy.
	 */
	private static final boolean D = true;
	private static final String TAG = "StartingPoint";

	/**
	 * Builds the screen, caches the view and button references and binds every button to onClick;
	 * only the adapter is fetched here, and the chat service is created later by setupChat.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.format = PixelFormat.RGBA_8888;
		
		// making the screen full screen
		getWindow().setAttributes(lp);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature must run before setContentView; Android throws if a feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_starting_point);

		overridePendingTransition(R.anim.animation, R.anim.animation2);
		/* Establishing Animations */
		// Left to Right Animation
		animationLeft = AnimationUtils.loadAnimation(this,
				R.anim.layout_left_animation);

		// The drawer plays the left animation each time the user starts dragging it.
		slidingDrawer = (SlidingDrawer) findViewById(R.id.bottom);
		slidingDrawer
				.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

					@Override
					public void onScrollStarted() {
						slidingDrawer.startAnimation(animationLeft);
					}

					@Override
					public void onScrollEnded() {

					}

				});

		mStartingPoint = this;

		drawingView = (DrawingView) findViewById(R.id.drawing);

		mColor = (ImageButton) findViewById(R.id.sketch_color);
		mClrScr = (ImageButton) findViewById(R.id.clear_screen);
		mSize = (ImageButton) findViewById(R.id.brush_Size);
		mCanColor = (ImageButton) findViewById(R.id.canvas_color);
		mEraser = (ImageButton) findViewById(R.id.eraser);
		mSave = (ImageButton) findViewById(R.id.save);
		mShare = (ImageButton) findViewById(R.id.action_share);
		mEffects = (ImageButton) findViewById(R.id.b_effect);
		mBluetooth = (ImageButton) findViewById(R.id.bluetooth);
		mOpacity = (ImageButton) findViewById(R.id.opacity);
		mImport = (ImageButton) findViewById(R.id.import_img);
		mAboutUs = (ImageButton) findViewById(R.id.about_us);

		mColor.setOnClickListener(this);
		mClrScr.setOnClickListener(this);
		mSize.setOnClickListener(this);
		mCanColor.setOnClickListener(this);
		mEraser.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mEffects.setOnClickListener(this);
		mBluetooth.setOnClickListener(this);
		mOpacity.setOnClickListener(this);
		mImport.setOnClickListener(this);
		mAboutUs.setOnClickListener(this);
		// Null on devices without Bluetooth; bluetooth() checks for that before any other use.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	}

	/**
	 * Dispatches by view id; the eraser is handled inline, and the image import launches a system
	 * chooser whose result arrives in onActivityResult under request code 10.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sketch_color:
			colorpicker();
			break;
		case R.id.clear_screen:
			clearScreen();
			break;
		case R.id.brush_Size:
			selectBrush();
			break;
		case R.id.canvas_color:
			canvasChooser();
			break;
		case R.id.eraser:
			// Local erase mode is switched on first, and the boolean MessagePacket overload is
			// sent only when a link is up.
			drawingView.setErase(true);
			if (isBluetoothConnected) {
				MessagePacket mMessagePacket = new MessagePacket(true);
				sendMessagePacket(mMessagePacket);
			}
			break;
		case R.id.save:
			saveImage();
			break;
		case R.id.action_share:
			shareIt();
			break;
		case R.id.b_effect:
			chooseEffect();
			break;
		case R.id.bluetooth:
			bluetooth();
			break;
		case R.id.opacity:
			opacity_chooser();
			break;
		case R.id.import_img:
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("image/*");
			startActivityForResult(Intent.createChooser(photoPickerIntent,
					"Select Image: "), 10);
			break;

		case R.id.about_us:
			showAboutUS();
			break;

		default:
			Toast.makeText(this, "You have clicked other button",
					Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
//BLUETOOTH START
	
	private void bluetooth() {
		// Check the local Bluetooth adapter
		if (mBluetoothAdapter == null) {
			// Reached when onCreate found no adapter; the method returns without starting any
			// activity.
			Toast.makeText(getApplicationContext(),
					"Bluetooth is not supported on this device!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			// The enable request answers in onActivityResult as REQUEST_ENABLE_BT, which then runs
			// the same setupChat and device-list steps as the else branch.
			enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			// setupChat must come before the device list because connectDevice, reached after the
			// list returns, calls mChatService directly; the null check reuses an existing
			// service.
			if (mChatService == null)
				setupChat();
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		}
	}

	/**
	 * Routes the results of the activities this screen starts: the secure device list, the
	 * Bluetooth enable request and the image picker with code 10. The insecure code is never
	 * requested in this class and does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data);
			}
			break;

		case REQUEST_CONNECT_DEVICE_INSECURE:
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				if (mChatService == null)
					setupChat();

				// Launch the DeviceListActivity to see devices and do scan
				serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent,
						REQUEST_CONNECT_DEVICE_SECURE);
			}
			break;
		case 10:
			if (requestCode == 10)
				if (resultCode == RESULT_OK)
					try {
						// The previous import is recycled before the new one replaces the field,
						// so only one imported bitmap is held at a time.
						if (bitmap != null)
							bitmap.recycle();
						final Uri imageUri = data.getData();

						final InputStream imageStream = getContentResolver()
								.openInputStream(imageUri);
						// decodeStream returns null if the content is not a decodable image, and
						// that null is passed on to paintBitmap.
						bitmap = BitmapFactory.decodeStream(imageStream);
						imageStream.close();
						drawingView.paintBitmap(bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			super.onActivityResult(requestCode, resultCode, data);
			break;

		}
	}

	/**
	 * Reads the MAC address that DeviceListActivity put under EXTRA_DEVICE_ADDRESS and asks the
	 * service to connect; requires setupChat to have run, since mChatService is used without a
	 * null check.
	 */
	private void connectDevice(Intent data) {
		// Get the device MAC address
		Log.i(InsideConnectDevice, "InsideconnectDevice");
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BLuetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mChatService.connect(device);
	}

	/**
	 * The service is given mHandler, which is where its state messages and received packets are
	 * handled; mOutStringBuffer is created here but no method in this class reads it.
	 */
	private void setupChat() {
		Log.i(tag, "Inside Setup Chat");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
		Log.i(tag, "Chat Seesion is running");

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * Sends raw string bytes in the platform default charset; an empty string sends nothing, and a
	 * missing link shows a toast instead. Like sendMessagePacket, it needs mChatService to exist.
	 */
	private void sendMessage(String message) {

		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected!", Toast.LENGTH_SHORT).show();
			return;
		} else if (message.length() > 0) {

			Log.i(tag, "trying to send message");

			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);
		}
	}
	
	/**
	 * Serializes the whole packet with Java serialization into one byte array and writes it in a
	 * single call; the receiving handler reads it back with ObjectInputStream, so both ends need
	 * the same MessagePacket class. When not connected, a toast is shown and the packet is
	 * dropped.
	 */
	public void sendMessagePacket(MessagePacket mMessagePacket){
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected!", Toast.LENGTH_SHORT).show();
			return;
		}else{
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(baos);
					 oos.writeObject(mMessagePacket);
				    byte [] message = baos.toByteArray();
				    mChatService.write(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it runs
	 * on the main thread and may touch views and show toasts.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(tag, "Inside Handle Message");
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:

				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Only STATE_CONNECTED sets the flag, and STATE_LISTEN and STATE_NONE clear it.
				// STATE_CONNECTING leaves it at its previous value.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					
					isBluetoothConnected = true;

					Toast.makeText(getApplicationContext(),
							"Connection Established", Toast.LENGTH_SHORT)
					.show();
					break;

				case BluetoothChatService.STATE_CONNECTING:
					Toast.makeText(getApplicationContext(),
							"Connecting...Please Wait!! ", Toast.LENGTH_SHORT)
							.show();
					break;
				case BluetoothChatService.STATE_LISTEN:
				case BluetoothChatService.STATE_NONE:
					isBluetoothConnected = false;
					break;
				}
				break;

			case MESSAGE_READ:
				
				Log.i(tag, "Inside Message Read ");
				
				// msg.obj is taken as one complete serialized packet and decoded as a single
				// object.
				byte[] readBuf = (byte[]) msg.obj;
				// deserialize the received packet and apply it to the drawing
				
				try {
					// resolveClass is overridden so each class named in the stream is checked by
					// isPacketClass before it is loaded; a name outside the accepted set throws
					// InvalidClassException, an IOException, which lands in the catch below and
					// leaves the drawing unchanged.
					ObjectInputStream ois = new ObjectInputStream(
					        new ByteArrayInputStream(readBuf)) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc)
								throws IOException, ClassNotFoundException {
							if (!isPacketClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(),
										"Unexpected class in message packet");
							}
							return super.resolveClass(desc);
						}
					};
					MessagePacket mMessagePacket = (MessagePacket)ois.readObject();
					// The id decides which payload type getMsg is cast to, and the matching
					// DrawingView Bluetooth setter applies it; ids not listed here are ignored.
					switch(mMessagePacket.getMsgId()){
					
					case IdCode.DRAWING_MESSAGE:
						BrushMessage mBrushMessage = (BrushMessage) mMessagePacket.getMsg();
						 drawingView.bluetoothDraw(mBrushMessage.touchX, mBrushMessage.touchY, mBrushMessage.mAction);
						break;
						
					case IdCode.CLEAR_MESSAGE:
						drawingView.clearBluetoothScreen();
						break;
						
					case IdCode.COLOR_MESSAGE:
						ColorMessage mColorMessage = (ColorMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothColor(mColorMessage.color);
						break;
						
					case IdCode.CANVAS_MESSAGE:
						CanvasMessage mCanvasMessage = (CanvasMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothCanvasColor(mCanvasMessage.color);
						break;
						
					case IdCode.EFFECT_MESSAGE:
						EffectMessage mEffectMessage = (EffectMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothBrushEffect(mEffectMessage.effect);
						break;
						
					
					case IdCode.SIZE_MESSAGE:
						SizeMessage mSizeMessage = (SizeMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothBrushSize(mSizeMessage.size);
						break;
						
					
					case IdCode.ERASER_MESSAGE:
						EraseMessage mEraseMessage = (EraseMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothErase(mEraseMessage.erase);
						break;
					
					
					case IdCode.OPACITY_MESSAGE:
						OpacityMessage mOpacityMessage = (OpacityMessage) mMessagePacket.getMsg();
						drawingView.setBluetoothPaintAlpha(mOpacityMessage.opacity);
						break;

					}
					
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				

				break;
			// The name travels in the message's Bundle under DEVICE_NAME rather than in msg.obj.
			case MESSAGE_DEVICE_NAME:
				// read the connected device's name
				String mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				Log.i(tag, "Inside Device Name");
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
//BLUETOOTH ENDS

	private static boolean isPacketClass(String name) {
		// The trailing dot keeps the prefix exact: "com.dalvorix.scribble.StartingPoint" gives
		// "com.dalvorix.scribble.", which accepts classes in this package but not
		// "com.dalvorix.scribbleX.Foo".
		String own = StartingPoint.class.getName();
		// pkg is derived from this class's own name at run time, so the accepted prefix is
		// whatever package this class is in.
		String pkg = own.substring(0, own.lastIndexOf('.') + 1);
		if (name.startsWith(pkg))
			return true;
		// Besides the package, only String, the boxed primitives and their Number superclass pass;
		// for example java.lang.Integer is accepted, while java.util.ArrayList and array classes
		// such as "[B" are rejected.
		return name.equals("java.lang.String") || name.equals("java.lang.Number")
				|| name.equals("java.lang.Boolean") || name.equals("java.lang.Byte")
				|| name.equals("java.lang.Character") || name.equals("java.lang.Short")
				|| name.equals("java.lang.Integer") || name.equals("java.lang.Long")
				|| name.equals("java.lang.Float") || name.equals("java.lang.Double");
	}
	
	/**
	 * Shows the about_box layout in a cancelable dialog with no title, after switching its title
	 * view to the sans-serif-light typeface.
	 */
	private void showAboutUS() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(null);
	    builder.setCancelable(true);

	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.about_box, null);
	    // Lookup the TextView    
	    final TextView title = (TextView) layout.findViewById(R.id.title);
	    
	    Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
	    title.setTypeface(light);
	    

	    builder.setView(layout);

	    AlertDialog dialog = builder.create();
	    dialog.show();
	  }

	/**
	 * Clears to white and notifies the peer only on Yes; No just closes the dialog.
	 */
	private void clearScreen() {

		final AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
		clearDialog.setTitle("Clear Screen?");
		clearDialog.setMessage("Are you sure you want to clear screen?");
		clearDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						drawingView.startNew(Color.WHITE);
						if (isBluetoothConnected) {
							// The no-argument packet is what the receiver handles as CLEAR_MESSAGE, which
							// clears the screen.
							MessagePacket mMessagePacket = new MessagePacket();
							sendMessagePacket(mMessagePacket);
						}
					}
				});
		clearDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		clearDialog.show();
	}

//Opacity
private void opacity_chooser() {

	// The slider starts at drawingView.getPaintAlpha() and the label follows it while it moves,
	// but the paint changes only on OK. There is no negative button, so dismissing the dialog
	// another way keeps the old opacity.
	AlertDialog.Builder popDialog = new AlertDialog.Builder(this);

	LayoutInflater inflater = (LayoutInflater) this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View Viewlayout = inflater.inflate(R.layout.opacity_chooser,
			(ViewGroup) findViewById(R.id.seekbar_opacity)); 

		final TextView textV = (TextView) Viewlayout
			.findViewById(R.id.txtView1);

	popDialog.setTitle("Opacity Percentage:");
	popDialog.setView(Viewlayout);

	// Stored in the static field so the OK listener reads the slider created for this dialog; each
	// opening replaces it.
	opacitySeekBar = (SeekBar) Viewlayout.findViewById(R.id.seekBarOp);
	int currLevel = drawingView.getPaintAlpha();
	textV.setText(currLevel + "%");
	
	opacitySeekBar.setProgress(currLevel);
	opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			textV.setText(Integer.toString(progress )+ "%");

		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	});

	// Button OK
	popDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drawingView.setPaintAlpha(opacitySeekBar.getProgress());
					// Widening to double selects the MessagePacket(double) overload for opacity.
					double opacity = opacitySeekBar.getProgress();
					
					if(isBluetoothConnected){
						MessagePacket mMessagePacket = new MessagePacket(opacity);
						sendMessagePacket(mMessagePacket);
					}
					
					dialog.dismiss();
				}

			});

	popDialog.create();
	popDialog.show();

}
	
	// choose effects
	private void chooseEffect() {
		// Strings to Show In ListDialog
		final CharSequence[] items = { "Normal", "Emboss", "Blur", "Blur Outer",
				"Blur Inner", "Blur Solid" };

		// Creating and Building the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Picking an item applies it at once and closes the list; there is no OK step.
		builder.setTitle("Effects");
		builder.setSingleChoiceItems(items, selectedEffect,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						selectedEffect = item;
						drawingView.setBrushEffect(selectedEffect);
						if(isBluetoothConnected){
							// Widening to long selects MessagePacket(long); the int index would
							// otherwise bind to MessagePacket(int), the overload colorpicker uses
							// for colors.
							long effect = selectedEffect;
							MessagePacket mMessagePacket = new MessagePacket(effect);
							sendMessagePacket(mMessagePacket);
						}
						dialog.dismiss();// dismiss the alertbox after change
											// over
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// customDialog box for brush size
	private void selectBrush() {

		// The slider starts at the current stroke width truncated to int, so 12.7 shows as 12.
		// Moving it changes the stroke width live, before OK, while the peer only learns the size
		// on OK.
		float strokeWidth = drawingView.drawPaint.getStrokeWidth();
		int brushSize = (int) strokeWidth;
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View Viewlayout = inflater.inflate(R.layout.seekbar,
				(ViewGroup) findViewById(R.id.seekbar_dialog)); 

		final TextView textV = (TextView) Viewlayout
				.findViewById(R.id.txtView);
		
		textV.setText("Brush Size : " + brushSize);
		popDialog.setTitle("Select Brush Size:");
		popDialog.setView(Viewlayout);

		brushSizeSeekBar = (SeekBar) Viewlayout.findViewById(R.id.seekBar);
		brushSizeSeekBar.setProgress(brushSize);
		brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				drawingView.drawPaint.setStrokeWidth(progress);
				drawingView.setLastBrushSize(progress);
				textV.setText("Brush Size : " + progress);
				bluetoothSize = (short) progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Button OK
		popDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// bluetoothSize holds the last value the slider was moved to; if it was
						// not moved in this dialog, it still holds an earlier value or the initial
						// 10.
						if (isBluetoothConnected) {
							MessagePacket mMessagePacket = new MessagePacket(
									bluetoothSize);
							sendMessagePacket(mMessagePacket);
						}
						dialog.dismiss();
					}

				});

		popDialog.create();
		popDialog.show();

	}

	// SHARE

	private void shareIt() {

		// Sharing needs a save first; even then it sends only when the file exists, and otherwise
		// does nothing, with no message.
		if (isFileAlreadySaved) {

			if (file.exists()) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				share.setType("image/png");
				startActivity(Intent.createChooser(share, "Send Drawing To:"));
			}
		} else
			Toast.makeText(getApplicationContext(),
					"Please SAVE the image first...", Toast.LENGTH_LONG).show();
	}

	// SAVE
	File file = new File(Environment.getExternalStorageDirectory()
			.toString()
			+ "/ScribbleIt/drawing"
			+ UUID.randomUUID()
			+ ".png");

	/**
	 * The target path, under ScribbleIt with a random UUID name, is fixed once per activity
	 * instance in the file field, so repeated saves overwrite the same PNG and shareIt sends that
	 * same path.
	 */
	private void saveImage() {
		final AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
		saveDialog.setTitle("Save drawing");
		saveDialog.setMessage("Save drawing to device Gallery?");
		saveDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// save drawing
						boolean success = false;

						File folder = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/ScribbleIt");
						
						if (!folder.exists()) {
							success = folder.mkdirs();
							
						}
						
						if (!file.exists()) {
							try {
								success = file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
							

						}
						System.out.println(success+"file");
						try {
							FileOutputStream ostream = new FileOutputStream(file);
							System.out.println(ostream);
							
							// The drawing is copied onto a fixed 480 by 800 bitmap: white is
							// painted first so transparent pixels come out white, then the whole
							// drawing is stretched to fit. A 720 by 1280 view is scaled by 2/3
							// across and 5/8 down, so its shape is not kept.
							Bitmap well = drawingView.getBitmap();
							Bitmap save = Bitmap.createBitmap(480,
									800, Bitmap.Config.ARGB_8888);
							Paint paint = new Paint();
							paint.setColor(Color.WHITE);
							// Stores all the drawing that has been done on the
							// bitmap
							Canvas now = new Canvas(save);
							// Draw the background
							now.drawRect(new Rect(0, 0, 480, 800), paint);
							// Draw the drawing
							now.drawBitmap(well, new Rect(0, 0, well.getWidth(), well
									.getHeight()), new Rect(0, 0, 480, 800),
									null);
							if(save == null)
								System.out.println("NULL bitmap save\n");
							// The quality value of 100 has no effect for PNG, which is lossless.
							save.compress(Bitmap.CompressFormat.PNG, 100, ostream);
							ostream.close();
							Toast.makeText(getApplicationContext(),
									"Image Saved!", Toast.LENGTH_SHORT).show();

						} catch (NullPointerException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"Null error", Toast.LENGTH_SHORT).show();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"File error", Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"IO error", Toast.LENGTH_SHORT).show();
							
						}

						// SingleMediaScanner is constructed with the file after the try block,
						// whether or not writing succeeded.
						new SingleMediaScanner(getApplicationContext(), file);

					}
				});

		saveDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		saveDialog.show();

		// Set as soon as the dialog is shown, before the user answers Yes or Cancel; shareIt's
		// file.exists() check is what stops sharing after a cancelled first save.
		isFileAlreadySaved = true;
	}
	
	/**
	 * Opens the color picker seeded with the brush color. OK passes the picked color to startNew,
	 * the same call clearScreen makes with white, and sends it to the peer.
	 */
	private void canvasChooser() {
		Log.i(getLocalClassName(), InsideColorPicker);
		
		alpha = drawingView.getPaintAlpha();// retrieve current transparency
											// level
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this,
				drawingView.getColor(),
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						Log.i(getLocalClassName(), InsideOnCancel);

					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						Log.i(getLocalClassName(), InsideOnOk);
						drawingView.startNew(color);
						// Converting to float selects MessagePacket(float) for the canvas color.
						float canvas_color = color;
						if(isBluetoothConnected){
							MessagePacket mMessagePacket = new MessagePacket(canvas_color);
							sendMessagePacket(mMessagePacket);
						}
					}

				});
		Log.i(getLocalClassName(), OutsideColorPicker);
		dialog.show();

		// These run right after show() returns, before the user picks anything, because the dialog
		// does not block.
		drawingView.setBrushSize(drawingView.drawPaint.getStrokeWidth());
		drawingView.setBrushEffect(selectedEffect);
	}

//	OpenColorPicker
	private void colorpicker() {
		// Records the last brush size before the dialog opens and restores it right after show()
		// returns. OK turns the eraser off before setting the new color, so a color pick always
		// resumes drawing.
		Log.i(getLocalClassName(), InsideColorPicker);
		float size = drawingView.getLastBrushSize();

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this,
				drawingView.getColor(),
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						Log.i(getLocalClassName(), InsideOnCancel);

					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						Log.i(getLocalClassName(), InsideOnOk);
						drawingView.setErase(false);
						drawingView.setColor(color);
						drawingView.setBrushEffect(selectedEffect);
						if(isBluetoothConnected){
							// The int color binds to MessagePacket(int), which is distinct from
							// the float, long, short and double overloads used for the other
							// settings.
							MessagePacket mMessagePacket = new MessagePacket(color);
							sendMessagePacket(mMessagePacket);
						}
					}
				});
		Log.i(getLocalClassName(), OutsideColorPicker);
		dialog.show();
		
		drawingView.setBrushSize(size);

	}
	
	/**
	 * Starts the chat service if it exists and is idle, for example after the enable-Bluetooth
	 * screen returns; before setupChat has run, nothing happens here.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null) {
			// Only if the state is STATE_NONE do we know that we haven't
			// started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}

	/**
	 * Stops the service when this screen is destroyed; mStartingPoint and isBluetoothConnected are
	 * static and keep their values.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}
	

//Instance of StartingPoint
	public static StartingPoint getInstance() {
		// Returns null until the first onCreate has run, since the field is only set there.
		return mStartingPoint;
	}


}
