/*
 * Builds StartingPoint through Robolectric, then swaps the drawing view's canvas for a
 * RecordingCanvas over the same bitmap. Drawing still lands in the same pixels, while clears and
 * matrix bitmap draws are recorded for tests to read. click, press and stroke run the main looper
 * afterwards, so posted work is done before a test checks. pick and background read colours from
 * the picker dialog.
 */
package com.dalvorix.scribble;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.app.AlertDialog;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app as a user starts it, with the drawing canvas recorded. */
class Screen {

	/** Records what the legacy canvas shadow does not: clears and matrix-placed bitmaps. */
	static class RecordingCanvas extends Canvas {
		int clears;
		Bitmap drawnBitmap;
		Matrix drawnMatrix;

		RecordingCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawColor(int color, PorterDuff.Mode mode) {
			// Only draws in CLEAR mode count as clears; plain colour fills do not.
			if (mode == PorterDuff.Mode.CLEAR)
				clears++;
			super.drawColor(color, mode);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			drawnBitmap = bitmap;
			// The matrix is copied, so a later change by the caller does not alter what was
			// recorded.
			drawnMatrix = new Matrix(matrix);
			super.drawBitmap(bitmap, matrix, paint);
		}
	}

	final ActivityController<StartingPoint> controller;
	final StartingPoint activity;
	final DrawingView drawing;
	final RecordingCanvas canvas;

	Screen() {
		// The app keeps these in statics, which outlive one test.
		StartingPoint.selectedEffect = 0;
		StartingPoint.alpha = 0;
		StartingPoint.isBluetoothConnected = false;
		controller = Robolectric.buildActivity(StartingPoint.class).setup();
		activity = controller.get();
		drawing = (DrawingView) activity.findViewById(R.id.drawing);
		// The new canvas wraps the view's canvasBitmap, so strokes land in the bitmap the view
		// already holds.
		Bitmap bitmap = ReflectionHelpers.getField(drawing, "canvasBitmap");
		canvas = new RecordingCanvas(bitmap);
		// Swapped in after setup, so anything drawn during setup is not recorded.
		ReflectionHelpers.setField(drawing, "drawCanvas", canvas);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0.
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A finger stroke: down, two moves, up. */
	void stroke() {
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_MOVE, 60, 30);
		touch(MotionEvent.ACTION_MOVE, 100, 70);
		touch(MotionEvent.ACTION_UP, 100, 70);
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Touches the picker's saturation/brightness square at the given fractions of its size and
	 * returns the colour the picker then shows as chosen.
	 */
	static int pick(float saturation, float darkness) {
		View square = Screen.dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// The fractions reach the last pixel: on a 200-pixel square, 1 gives x 199 and 0 gives x
		// 0.
		float x = saturation * (square.getWidth() - 1), y = darkness * (square.getHeight() - 1);
		square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		return background(Screen.dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor));
	}

	static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	int strokes() {
		// The number of path draws that the canvas shadow recorded.
		return shadowOf(canvas).getPathPaintHistoryCount();
	}
}
