/*
 * One-byte tags that MessagePacket stores to name the kind of payload it holds; each kind needs a
 * distinct value.
 */
package com.dalvorix.scribble;

public class IdCode {
	public final static byte DRAWING_MESSAGE = 0x00;
	public final static byte COLOR_MESSAGE = 0x01;
	/**
	 * This is the only kind whose packet has a null payload.
	 */
	public final static byte CLEAR_MESSAGE = 0x02;
	public final static byte SIZE_MESSAGE = 0x03;
	public final static byte EFFECT_MESSAGE = 0x04;
	public final static byte CANVAS_MESSAGE = 0x05;
	public final static byte ERASER_MESSAGE = 0x06;
	public final static byte OPACITY_MESSAGE = 0x07;
}
