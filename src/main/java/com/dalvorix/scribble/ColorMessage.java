/*
 * Wraps an int pen color, which MessagePacket(int) tags as COLOR_MESSAGE.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class ColorMessage implements Serializable {

	public int color;

	ColorMessage(int mColor) {
		color = mColor;
	}

	public int getColor() {
		return color;
	}
}
