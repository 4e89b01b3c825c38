/*
 * Pairs a one-byte IdCode tag with a Serializable payload, and which constructor overload runs
 * decides both. DrawingView builds drawing packets from touch events and sends them through
 * StartingPoint.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class MessagePacket implements Serializable {

	private static final long serialVersionUID = -5528195268082109750L;

	private byte msg_id;
	private Object message;

	MessagePacket(float touchX, float touchY, int action) {
		msg_id = IdCode.DRAWING_MESSAGE;
		message = new BrushMessage(touchX, touchY, action);
	}

	MessagePacket(int color) {
		msg_id = IdCode.COLOR_MESSAGE;
		message = new ColorMessage(color);
	}

	MessagePacket() {
		msg_id = IdCode.CLEAR_MESSAGE;
		message = null;
	}

	/**
	 * The overloads differ only by parameter type, so the argument's type picks the kind: (short)
	 * 20 gives SIZE_MESSAGE, while a plain int 20 gives COLOR_MESSAGE.
	 */
	MessagePacket(short size) {
		msg_id = IdCode.SIZE_MESSAGE;
		message = new SizeMessage(size);
	}

	MessagePacket(long effect) {
		msg_id = IdCode.EFFECT_MESSAGE;
		message = new EffectMessage(effect);
	}

	MessagePacket(float canvas_color) {
		msg_id = IdCode.CANVAS_MESSAGE;
		message = new CanvasMessage(canvas_color);
	}

	MessagePacket(boolean erase) {
		msg_id = IdCode.ERASER_MESSAGE;
		message = new EraseMessage(erase);
	}

	MessagePacket(double opacity) {
		msg_id = IdCode.OPACITY_MESSAGE;
		message = new OpacityMessage(opacity);
	}


	public byte getMsgId() {
		return msg_id;
	}

	public Object getMsg() {
		return message;
	}
}
