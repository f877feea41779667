/*
 * A checked exception whose four constructors pass any message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package com.tallemex.tranair;

public class GpsException extends Exception {

	private static final long serialVersionUID = 1L;

	public GpsException() {
		super();
	}

	public GpsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GpsException(String detailMessage) {
		super(detailMessage);
	}

	public GpsException(Throwable throwable) {
		super(throwable);
	}
}
