package com.tallemex.tranair;

/**
 * A street address as dispatch describes it, with its position once it has been geocoded.
 */
public class UsAddress {

	private final String description;
	private double latitude;
	private double longitude;

	public UsAddress(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
