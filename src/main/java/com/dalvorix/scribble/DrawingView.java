package com.dalvorix.scribble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Local strokes go through drawPath and drawPaint, remote strokes through bluetoothPath and
 * bluetoothPaint. Each is committed into canvasBitmap on ACTION_UP.
 */
public class DrawingView extends View {

	// drawing path
	private Path drawPath, bluetoothPath;
	// drawing and canvas paint
	Paint drawPaint, bluetoothPaint;
	// initial color
	private int paintColor = 0xFF000000, lastBluetoothColor;
	// canvas
	private Canvas drawCanvas;
	// canvas bitmap
	private Bitmap canvasBitmap;
	// brush size and last brush size
	private float brushSize, lastBrushSize, lastBluetoothBrushSize;
	// bluetooth canvas color
	private int bluetoothCanvasColor;
	// is it an eraser?
	private boolean erase = false;
	// new drawing canvas
	private int canvasColor = Color.WHITE;

	// screen density
	final float density;

	// drawing alpha
	int mInkDensity = 128;

	private int paintAlpha = 255;
	private int bluetoothPaintAlpha = 255;

	public int lastBluetoothBrushEffect;

	// Variables for BLUETOOTH communication
	MessagePacket mMessagePacket;
	float mX, btmX;
	float mY, btmY;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setupDrawing();
	}

	// get drawing area ready
	private void setupDrawing() {
		brushSize = 10;
		lastBrushSize = brushSize;
		drawPath = new Path();
		drawPaint = new Paint();

		// Code for BLUETOOTH communication
		bluetoothPath = new Path();
		bluetoothPaint = new Paint();
		lastBluetoothBrushSize = 10;
		bluetoothCanvasColor = Color.WHITE;
		lastBluetoothColor = 0xFF000000;
		lastBluetoothBrushEffect = 0;

		// Initial setting of the painting brush for bluetooth
		bluetoothPaint.setColor(paintColor);
		bluetoothPaint.setAntiAlias(true);
		bluetoothPaint.setStrokeWidth(brushSize);
		bluetoothPaint.setStyle(Paint.Style.STROKE);
		bluetoothPaint.setStrokeJoin(Paint.Join.ROUND);
		bluetoothPaint.setStrokeCap(Paint.Cap.ROUND);

		// This code was written to set the settings of the initial painting brush
		drawPaint.setColor(paintColor);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(brushSize);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		canvasPaint = new Paint(Paint.DITHER_FLAG);
	}

	// size assigned to view
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bitmap is recreated on every size change, so earlier strokes are dropped. drawCanvas
		// stays null until the first call, so drawing before layout throws.
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(canvasBitmap);
	}

	private Paint canvasPaint;

	// draw view
	@Override
	protected void onDraw(Canvas canvas) {
		// Committed strokes come first, then the local stroke in progress, then the remote stroke
		// on top.
		canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
		canvas.drawPath(drawPath, drawPaint);
		canvas.drawPath(bluetoothPath, bluetoothPaint);
	}

	// respond to touch interaction

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				drawPath.reset();

				// start the local path and send the normalized point to the connected device
				drawPath.moveTo(touchX, touchY);
				mX = touchX;
				mY = touchY;

				// Points are divided by the view size so a receiver of any size can map them back.
				// For example, (540, 960) on 1080x1920 is sent as (0.5, 0.5).
				if (StartingPoint.isBluetoothConnected) {
					// Message form: MessagePacket -> BrushMessage
					mMessagePacket = new MessagePacket(touchX / getWidth(), touchY / getHeight(), MotionEvent.ACTION_DOWN);
					// Send the message packet
					StartingPoint.getInstance().sendMessagePacket(mMessagePacket);
				}
				// redraw
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE: {

				// extend the local path and send the normalized point to the connected device
				float dx = Math.abs(touchX - mX);
				float dy = Math.abs(touchY - mY);
				// Moves under 4 px on both axes are neither drawn nor sent, so the receiver sees
				// the same filtered points.
				if (dx >= 4 || dy >= 4) {
					// The previous point is the control and the midpoint is the end, which smooths
					// the stroke. For example, from (100,100) to (110,100) the segment ends at
					// (105,100).
					drawPath.quadTo(mX, mY, (touchX + mX) / 2, (touchY + mY) / 2);
					mX = touchX;
					mY = touchY;
					if (StartingPoint.isBluetoothConnected) {
						// Message form: MessagePacket -> BrushMessage
						mMessagePacket = new MessagePacket(touchX / getWidth(), touchY / getHeight(), MotionEvent.ACTION_MOVE);
						// Send the message packet
						StartingPoint.getInstance().sendMessagePacket(mMessagePacket);
					}
				}
				// redraw
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:

				// This ends at the last accepted point, not at the ACTION_UP position.
				drawPath.lineTo(mX, mY);
				// The stroke must be committed to the bitmap before reset, or it is lost.
				drawCanvas.drawPath(drawPath, drawPaint);
				drawPath.reset();
				invalidate();

				// Code to send message if there is bluetooth communication
				if (StartingPoint.isBluetoothConnected) {
					// Message form: MessagePacket -> BrushMessage
					mMessagePacket = new MessagePacket(touchX / getWidth(), touchY / getHeight(), MotionEvent.ACTION_UP);
					// Send the message packet
					StartingPoint.getInstance().sendMessagePacket(mMessagePacket);
				}
				break;
			default:
				// Other actions are reported as unhandled, and nothing is drawn or sent.
				return false;
		}

		return true;
	}

	// Draws the strokes received over bluetooth; coordinates are relative to the view size

	public void bluetoothDraw(float touchX, float touchY, int mAction) {
		// These cases match the actions that onTouchEvent sends.
		switch (mAction) {
			case MotionEvent.ACTION_DOWN:
				bluetoothPath.reset();
				bluetoothPath.moveTo(getWidth() * touchX, getHeight() * touchY);
				btmX = getWidth() * touchX;
				btmY = getHeight() * touchY;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(getWidth() * touchX - btmX);
				float dy = Math.abs(getHeight() * touchY - btmY);
				if (dx >= 4 || dy >= 4) {
					bluetoothPath.quadTo(btmX, btmY, (getWidth() * touchX + btmX) / 2, (getHeight() * touchY + btmY) / 2);
					btmX = getWidth() * touchX;
					btmY = getHeight() * touchY;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The coordinates sent with ACTION_UP are not used here.
				drawCanvas.drawPath(bluetoothPath, bluetoothPaint);
				bluetoothPath.reset();
				break;
			default:
				break;
		}
		// redraw
		invalidate();
	}

	// Code to modify ink paint
	// return alpha value
	public int getPaintAlpha() {
		// This converts 0–255 to a percent. For example, 128 gives 50.
		return Math.round((float) paintAlpha / 255 * 100);
	}

	// Sets the transparency level of the brush.
	public void setPaintAlpha(int newAlpha) {
		// This converts a percent to 0–255. For example, 50 gives 128. setColor replaces the
		// alpha, so setAlpha must come after it.
		paintAlpha = Math.round((float) newAlpha / 100 * 255);
		drawPaint.setColor(paintColor);
		drawPaint.setAlpha(paintAlpha);
	}

	// Code to modify bluetooth ink pen
	// Gets the transparency level of the Bluetooth pen.
	public int getBluetoothPaintAlpha() {
		return Math.round((float) bluetoothPaintAlpha / 255 * 100);
	}

	// Sets the transparency level of the Bluetooth pen.
	public void setBluetoothPaintAlpha(double newAlpha) {

		Toast.makeText(getContext(), "Opacity Changed", Toast.LENGTH_SHORT).show();

		// Same percent-to-0–255 mapping as setPaintAlpha. The color is reset first so the new
		// alpha wins.
		bluetoothPaintAlpha = Math.round((float) newAlpha / 100 * 255);
		bluetoothPaint.setColor(lastBluetoothColor);
		bluetoothPaint.setAlpha(bluetoothPaintAlpha);
	}

	// Sets the color to the user's pen.
	public void setColor(int newColor) {
		// redraw
		invalidate();

		paintColor = newColor;
		// setColor takes the alpha from newColor, so an earlier setPaintAlpha value is lost until
		// it is called again.
		drawPaint.setColor(paintColor);
		drawPaint.setStrokeWidth(brushSize);
	}

	public int getColor() {
		return paintColor;
	}

	// Code to set the color of a bluetooth pen
	public void setBluetoothColor(int newColor) {
		// redraw
		invalidate();

		Toast.makeText(getContext(), "Color Changed", Toast.LENGTH_SHORT).show();

		bluetoothPaint.setColor(newColor);
		bluetoothPaint.setStrokeWidth(lastBluetoothBrushSize);

		lastBluetoothColor = newColor;

		// Reapplies the remote effect, which also shows its own toast.
		setBluetoothBrushEffect(lastBluetoothBrushEffect);
	}

	public int getBluetoothColor() {
		return bluetoothPaint.getColor();
	}

	// Change the brush size.
	public void setBrushSize(float newSize) {

		brushSize = newSize;

		drawPaint.setStrokeWidth(brushSize);

	}

	// Changes the size of a bluetooth pen.
	public void setBluetoothBrushSize(short newSize) {
		// redraw
		invalidate();

		Toast.makeText(getContext(), "Size Changed", Toast.LENGTH_SHORT).show();

		bluetoothPaint.setStrokeWidth(newSize);
		lastBluetoothBrushSize = newSize;
	}

	public float getBluetoothBrushSize() {
		return bluetoothPaint.getStrokeWidth();
	}

	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}

	public float getLastBrushSize() {
		return lastBrushSize;
	}

	/**
	 * Values 0–5 select a filter; any other value leaves the current filter in place.
	 */
	public void setBrushEffect(int which) {
		switch (which) {
			case 0:
				drawPaint.setMaskFilter(null);
				break;
			case 1:
				drawPaint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 10, 8.2f));
				break;
			case 2:
				drawPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.NORMAL));
				break;
			case 3:
				drawPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.OUTER));
				break;
			case 4:
				drawPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.INNER));
				break;
			case 5:
				drawPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.SOLID));
				break;

		}

	}

	// Code to set the brush effect of the Bluetooth pen
	public void setBluetoothBrushEffect(long which) {
		Toast.makeText(getContext(), "Effect Changed", Toast.LENGTH_SHORT).show();

		switch ((int) which) {
			case 0:
				bluetoothPaint.setMaskFilter(null);
				break;
			case 1:
				bluetoothPaint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 10, 8.2f));
				break;
			case 2:
				bluetoothPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.NORMAL));
				break;
			case 3:
				bluetoothPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.OUTER));
				break;
			case 4:
				bluetoothPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.INNER));
				break;
			case 5:
				bluetoothPaint.setMaskFilter(new BlurMaskFilter(15,
						BlurMaskFilter.Blur.SOLID));
				break;

		}
		// The value is stored even when it matched no case.
		lastBluetoothBrushEffect = (int) which;
	}

	public void setErase(boolean isErase) {

		erase = isErase;
		if (!erase) {
			// Leaving the eraser restores the pen's color, opacity, size and effect.
			drawPaint.setColor(paintColor);
			drawPaint.setAlpha(paintAlpha);
			setBrushSize(lastBrushSize);
			setBrushEffect(StartingPoint.selectedEffect);
			return;
		}

		// Erasing paints the canvas color at full opacity and width 10, so it covers strokes
		// rather than clearing pixels.
		setLastBrushSize(drawPaint.getStrokeWidth());

		drawPaint.setColor(canvasColor);

		drawPaint.setStrokeWidth(10);
		drawPaint.setAlpha(255);
		setBrushEffect(0);
	}

	// Code for the settings used by an erasure during bluetooth communication.
	public void setBluetoothErase(boolean erase) {

		if (!erase) {
			// Eraser off restores the remote pen's last color, size, opacity and effect.
			bluetoothPaint.setColor(lastBluetoothColor);
			bluetoothPaint.setStrokeWidth(lastBluetoothBrushSize);
			bluetoothPaint.setAlpha(bluetoothPaintAlpha);
			setBluetoothBrushEffect(lastBluetoothBrushEffect);
			return;
		}

		Toast.makeText(getContext(), "Eraser Selected", Toast.LENGTH_SHORT).show();

		// The remote eraser covers with the last canvas color received over bluetooth.
		bluetoothPaint.setColor(bluetoothCanvasColor);
		bluetoothPaint.setStrokeWidth(10);
		bluetoothPaint.setAlpha(255);
		bluetoothPaint.setMaskFilter(null);
	}

	public void clearBluetoothScreen() {
		// redraw
		invalidate();

		Toast.makeText(getContext(), "Clear Screen", Toast.LENGTH_SHORT).show();

		// This code allows interaction between devices by clearing the screen during Bluetooth communication.
		drawCanvas.drawColor(canvasColor, PorterDuff.Mode.CLEAR);
		setBackgroundColor(Color.WHITE);

		// Also need to revert to your last selected color
		bluetoothPaint.setColor(lastBluetoothColor);

		// Kept in step with the white background so the remote eraser matches it.
		bluetoothCanvasColor = Color.WHITE;

		// Also need to revert to the last selected brush effect
		setBluetoothBrushEffect(lastBluetoothBrushEffect);
	}

	// Code to set the canvas color of the Bluetooth pen
	public void setBluetoothCanvasColor(float canvas_color) {
		Toast.makeText(getContext(), "Canvas Color Changed", Toast.LENGTH_SHORT).show();

		setBackgroundColor((int) canvas_color);
		bluetoothCanvasColor = (int) canvas_color;
	}

	public void startNew(int newColor) {

		// Only a white canvas clears the strokes. Any other color only changes the background
		// behind the existing bitmap.
		if (newColor == Color.WHITE) {

			// This reads the current stroke width, which may be the eraser's 10, and shadows the
			// field.
			float brushSize = drawPaint.getStrokeWidth();

			canvasColor = Color.WHITE;

			drawCanvas.drawColor(canvasColor, PorterDuff.Mode.CLEAR);
			setBackgroundColor(Color.WHITE);
			setColor(paintColor);
			drawPaint.setAlpha(paintAlpha);
			setBrushSize(brushSize);
			setBrushEffect(StartingPoint.selectedEffect);
			invalidate();
		} else {

			canvasColor = newColor;
			setBackgroundColor(canvasColor);

			setColor(paintColor);
			setBrushSize(drawPaint.getStrokeWidth());
			setBrushEffect(StartingPoint.selectedEffect);
			setPaintAlpha(StartingPoint.alpha);
			invalidate();
		}
	}

	public void setCanvas(Bitmap b) {
		// drawPaint is used, so its current alpha applies to the bitmap.
		drawCanvas.drawBitmap(b, 0, 0, drawPaint);
	}

	public Bitmap getBitmap() {
		// The drawing cache renders the whole view, including the background and the paths in
		// progress. It is copied before disabling, because disabling releases the cache.
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		buildDrawingCache();
		Bitmap bmp = Bitmap.createBitmap(getDrawingCache());
		setDrawingCacheEnabled(false);

		return bmp;
	}

	public void paintBitmap(Bitmap b) {
		Matrix m = new Matrix();

		RectF s = new RectF(0, 0, b.getWidth(), b.getHeight());
		RectF d = new RectF(0, 0, drawCanvas.getWidth(), drawCanvas.getHeight());
		// CENTER keeps the aspect ratio. For example, 200x100 into 1000x1000 becomes 1000x500,
		// offset by 250 vertically.
		m.setRectToRect(s, d, Matrix.ScaleToFit.CENTER);
		drawCanvas.drawBitmap(b, m, drawPaint);
		invalidate();
	}
}
