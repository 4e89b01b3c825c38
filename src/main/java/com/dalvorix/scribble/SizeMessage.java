package com.dalvorix.scribble;

import java.io.Serializable;

/**
 * Simple serializable object that packages the size message.
 */
public class SizeMessage implements Serializable {

	/**
	 * Changing this makes messages serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -3681490645531713295L;
	public short size;

	SizeMessage(short msize) {
		size = msize;
	}

	public short getSize() {
		return size;
	}

}
