/*
 * Carries one touch point and its MotionEvent action; DrawingView sends x and y as fractions of
 * its view size, so the center is (0.5, 0.5).
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class BrushMessage implements Serializable {

	private static final long serialVersionUID = 6279905580247157144L;

	// Variables for BLUETOOTH communication
	public float touchX, touchY;

	public int mAction;

	BrushMessage(float x, float y, int action) {
		touchX = x;
		touchY = y;
		mAction = action;
	}

	public float getX() {
		return touchX;
	}

	public float getY() {
		return touchY;
	}

	public int getMotionEventAction() {
		return mAction;
	}
}
