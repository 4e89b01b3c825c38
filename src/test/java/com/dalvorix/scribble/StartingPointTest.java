/*
 * Drives the drawing activity through Robolectric as a user would: each test builds a fresh
 * Screen, taps tool buttons, touches the drawing view or answers the dialog that pops up, then
 * checks the pen paint, the recorded canvas calls or the started intents. Screen wraps the
 * activity, its drawing view and a recording canvas, and Screen.dialog() and Screen.press() reach
 * whichever dialog was shown last. State never carries between tests, because every test makes its
 * own Screen.
 */
package com.dalvorix.scribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyPath;

/** The drawing screen and its local tools, as a user works them from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartingPointTest {

	/**
	 * The twelve tool button ids; the first test requires each one to show an icon and to sit
	 * beside a non-empty label.
	 */
	private static final int[] BUTTONS = { R.id.sketch_color, R.id.clear_screen,
			R.id.brush_Size, R.id.canvas_color, R.id.eraser, R.id.save,
			R.id.action_share, R.id.b_effect, R.id.bluetooth, R.id.opacity,
			R.id.import_img, R.id.about_us };

	@Test
	public void startOpensFullScreenWithCanvasAndTwelveLabelledTools() {
		Screen screen = new Screen();
		int flags = screen.activity.getWindow().getAttributes().flags;
		// The window must be asked for full screen, so the fullscreen bit has to be set among the
		// window flags.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(screen.drawing.getWidth() > 0 && screen.drawing.getHeight() > 0);
		for (int id : BUTTONS) {
			ImageButton button = (ImageButton) screen.activity.findViewById(id);
			assertNotNull(button.getDrawable());
			// The label is read as child 1 of the button's parent, so the layout must keep each
			// button and its caption in one container, with the caption second.
			TextView word = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
			assertFalse(word.getText().toString().isEmpty());
		}
		assertEquals("Tools",
				((TextView) screen.activity.findViewById(R.id.handle)).getText());
	}

	@Test
	public void strokeIsCommittedInPenColourAndWidth() {
		Screen screen = new Screen();
		screen.stroke();
		assertEquals(1, screen.strokes());
		// Black and width 10 are the pen defaults a new screen starts with; the first drawn path's
		// paint carries them.
		assertEquals(Color.BLACK, shadowOf(screen.canvas).getDrawnPathPaint(0).getColor());
		assertEquals(10f, shadowOf(screen.canvas).getDrawnPathPaint(0).getStrokeWidth(), 0);
		ShadowLegacyPath path = (ShadowLegacyPath) shadowOf(shadowOf(screen.canvas).getDrawnPath(0));
		// The first recorded point is the touch-down x of 20, so the path starts where the finger
		// went down.
		assertEquals(20f, path.getPoints().get(0).getX(), 0);
	}

	@Test
	public void movesUnderFourPixelsAreNotDrawn() {
		Screen screen = new Screen();
		screen.touch(MotionEvent.ACTION_DOWN, 20, 30);
		// From (20,30) to (23,33) both offsets are 3, under the four-pixel threshold, so this move
		// adds no segment.
		screen.touch(MotionEvent.ACTION_MOVE, 23, 33);
		screen.touch(MotionEvent.ACTION_UP, 23, 33);
		ShadowLegacyPath path = (ShadowLegacyPath) shadowOf(shadowOf(screen.canvas).getDrawnPath(0));
		// moveTo and the closing lineTo back to the last accepted point only
		assertEquals(2, path.getPoints().size());
		assertEquals(20f, path.getPoints().get(1).getX(), 0);
	}

	@Test
	public void brushSizeDialogShowsWidthAndDraggingSetsIt() {
		Screen screen = new Screen();
		screen.click(R.id.brush_Size);
		AlertDialog dialog = Screen.dialog();
		assertEquals("Select Brush Size:", shadowOf(dialog).getTitle());
		assertEquals("Brush Size : 10",
				((TextView) dialog.findViewById(R.id.txtView)).getText());
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekBar);
		assertEquals(10, seek.getProgress());
		// Dragging alone updates the stroke width at once, before OK is pressed.
		seek.setProgress(25);
		assertEquals(25f, screen.drawing.drawPaint.getStrokeWidth(), 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void opacityDialogAppliesPercentOnOk() {
		Screen screen = new Screen();
		screen.click(R.id.opacity);
		AlertDialog dialog = Screen.dialog();
		assertEquals("Opacity Percentage:", shadowOf(dialog).getTitle());
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.txtView1)).getText());
		((SeekBar) dialog.findViewById(R.id.seekBarOp)).setProgress(50);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Fifty percent of 255 is 127.5, and the check expects 128.
		assertEquals(128, screen.drawing.drawPaint.getAlpha());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void effectsListSetsPenMaskFilter() {
		Screen screen = new Screen();
		screen.click(R.id.b_effect);
		// Item order matters: index 0 is Normal, 1 Emboss and 2 Blur, and the clicks below rely on
		// it.
		CharSequence[] items = shadowOf(Screen.dialog()).getItems();
		assertEquals("Normal Emboss Blur Blur Outer Blur Inner Blur Solid",
				String.join(" ", items));
		shadowOf(Screen.dialog()).clickOnItem(1);
		assertTrue(screen.drawing.drawPaint.getMaskFilter() instanceof EmbossMaskFilter);
		// The list is opened again for the second choice; picking Normal, index 0, must leave no
		// mask filter at all.
		screen.click(R.id.b_effect);
		shadowOf(Screen.dialog()).clickOnItem(0);
		assertNull(screen.drawing.drawPaint.getMaskFilter());
	}

	@Test
	public void eraserPaintsCanvasColourAtWidthTenOpaqueWithoutEffectUntilSwitchedOff() {
		Screen screen = new Screen();
		screen.drawing.setColor(Color.RED);
		screen.drawing.setPaintAlpha(50);
		screen.drawing.setBrushSize(30);
		screen.click(R.id.b_effect);
		// Index 2 is Blur, so the pen carries a BlurMaskFilter before the eraser is switched on.
		shadowOf(Screen.dialog()).clickOnItem(2);
		screen.click(R.id.eraser);
		// The eraser paints white at width 10, fully opaque and with no effect, ignoring the red,
		// alpha 50 and width 30 set above.
		assertEquals(Color.WHITE, screen.drawing.drawPaint.getColor());
		assertEquals(10f, screen.drawing.drawPaint.getStrokeWidth(), 0);
		assertNull(screen.drawing.drawPaint.getMaskFilter());

		screen.drawing.setErase(false);
		// Switching the eraser off restores every pen setting, including the 50 percent alpha
		// (128) and the blur effect.
		assertEquals(Color.RED, screen.drawing.drawPaint.getColor());
		assertEquals(128, screen.drawing.drawPaint.getAlpha());
		assertEquals(30f, screen.drawing.drawPaint.getStrokeWidth(), 0);
		assertTrue(screen.drawing.drawPaint.getMaskFilter() instanceof BlurMaskFilter);
	}

	@Test
	public void clearAsksAndOnlyYesWipesKeepingOpacity() {
		Screen screen = new Screen();
		screen.stroke();
		screen.click(R.id.clear_screen);
		assertEquals("Clear Screen?", shadowOf(Screen.dialog()).getTitle());
		Screen.press(DialogInterface.BUTTON_NEGATIVE);
		// Answering no must leave the canvas untouched, so the clear count stays at zero.
		assertEquals(0, screen.canvas.clears);
		screen.drawing.setPaintAlpha(50);
		screen.click(R.id.eraser);
		screen.click(R.id.clear_screen);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, screen.canvas.clears);
		// Clearing while the eraser is on still keeps the opacity chosen earlier.
		assertEquals(128, screen.drawing.drawPaint.getAlpha());
	}

	@Test
	public void importPaintsPickedImageScaledToFit() throws Exception {
		Screen screen = new Screen();
		screen.click(R.id.import_img);
		ShadowActivity.IntentForResult chooser = shadowOf(screen.activity)
				.getNextStartedActivityForResult();
		// The picker must be launched for a result with request code 10, wrapped in a chooser
		// whose EXTRA_INTENT holds the real request.
		assertEquals(10, chooser.requestCode);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		shadowOf(screen.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick must draw nothing.
		assertNull(screen.canvas.drawnBitmap);

		Uri uri = Uri.parse("content://images/picked");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 200 by 100 picture, twice as wide as tall, makes the fit-to-width scaling easy to
		// check.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(screen.activity.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(png.toByteArray()));
		shadowOf(screen.activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		assertEquals(200, screen.canvas.drawnBitmap.getWidth());
		RectF placed = new RectF(0, 0, 200, 100);
		screen.canvas.drawnMatrix.mapRect(placed);
		int width = screen.canvas.getWidth(), height = screen.canvas.getHeight();
		assertEquals(width, placed.width(), 0.5f);
		assertEquals(width / 2f, placed.height(), 0.5f);
		// Scaled to the canvas width and centred vertically: on a 480 by 800 canvas the image
		// becomes 480 by 240, with top (800 - 240) / 2 = 280.
		assertEquals((height - width / 2f) / 2f, placed.top, 0.5f);
	}

	@Test
	public void aboutShowsTheAppName() {
		Screen screen = new Screen();
		screen.click(R.id.about_us);
		// The about dialog's title view must show the app_name string.
		assertEquals(screen.activity.getString(R.string.app_name),
				((TextView) Screen.dialog().findViewById(R.id.title)).getText());
	}
}
