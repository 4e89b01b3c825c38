/*
 * Carries the remote eraser state; DrawingView.setBluetoothErase switches to eraser settings on
 * true and restores the last pen on false.
 */
package com.dalvorix.scribble;

import java.io.Serializable;

public class EraseMessage implements Serializable {
	private static final long serialVersionUID = -7325538587900266388L;

	public boolean erase;

	EraseMessage(boolean erase) {
		this.erase = erase;
	}

	public boolean getErase() {
		return erase;
	}
}
