/*
 * Holds a brush effect index as a long; DrawingView.setBluetoothBrushEffect casts it to int and
 * handles indexes 0 to 5.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class EffectMessage implements Serializable {
	private static final long serialVersionUID = -5803172892897166173L;

	public long effect;

	EffectMessage(long mEffect) {
		effect = mEffect;
	}

	public long getEffect() {
		return effect;
	}
}
