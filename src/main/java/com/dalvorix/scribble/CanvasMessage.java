/*
 * Carries the remote canvas color as a float; DrawingView.setBluetoothCanvasColor casts it back to
 * an int.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class CanvasMessage implements Serializable {
	private static final long serialVersionUID = -1605182937248151074L;

	public float color;

	CanvasMessage(float mColor) {
		color = mColor;
	}

	public float getCanvasColor() {
		return color;
	}
}
