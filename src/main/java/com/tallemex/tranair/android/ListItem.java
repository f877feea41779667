/*
 * Plain holder of zone, trip and vehicle numbers as strings, each null until set, with no
 * validation.
 */
package com.tallemex.tranair.android;

class ListItem {

	private String zoneNum;
	private String tripNum;
	private String vehicleNum;

	public String getZoneNum() {
		return zoneNum;
	}

	public void setZoneNum(String zoneNum) {
		this.zoneNum = zoneNum;
	}

	public String getTripNum() {
		return tripNum;
	}

	public void setTripNum(String tripNum) {
		this.tripNum = tripNum;
	}

	public String getVehicleNum() {
		return vehicleNum;
	}

	public void setVehicleNum(String vehicleNum) {
		this.vehicleNum = vehicleNum;
	}

}
