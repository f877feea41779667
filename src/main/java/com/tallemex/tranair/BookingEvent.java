/*
 * Holds a booking zone and booking text as mutable strings, with the Vehicle that raised the event
 * kept as its source. The strings are not checked and may be null.
 */
package com.tallemex.tranair;

import java.util.EventObject;

public class BookingEvent extends EventObject {

	private static final long serialVersionUID = 2962261162169972199L;
	private String bookingZone;
	private String bookingText;

	public BookingEvent(Vehicle source, String bookingZone, String bookingText) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		this.bookingZone = bookingZone;
		this.bookingText = bookingText;
	}

	public String getBookingZone() {
		return bookingZone;
	}

	public void setBookingZone(String bookingZone) {
		this.bookingZone = bookingZone;
	}

	public String getBookingText() {
		return bookingText;
	}

	public void setBookingText(String bookingText) {
		this.bookingText = bookingText;
	}
}
