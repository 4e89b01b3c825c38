/*
 * Carries remote pen opacity as a percentage; DrawingView.setBluetoothPaintAlpha turns 50 into
 * round(50 / 100 * 255) = 128.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class OpacityMessage implements Serializable {
	private static final long serialVersionUID = 5723684557198593802L;

	public double opacity;

	OpacityMessage(double mOpacity) {
		opacity = mOpacity;
	}

	public double getOpacity() {
		return opacity;
	}
}
