package com.tallemex.tranair;

import java.util.Date;

/**
 * A text message from dispatch, stamped with the time it was received.
 */
public class VehicleMessage {

	private final String text;
	private final Date time;

	public VehicleMessage(String text) {
		this.text = text;
		this.time = new Date();
	}

	public String getText() {
		return text;
	}

	public Date getTime() {
		return time;
	}
}
