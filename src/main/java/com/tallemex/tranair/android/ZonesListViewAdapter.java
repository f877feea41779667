package com.tallemex.tranair.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the zone list in ZonesActivity: one ListItem per row, showing its zone, trips and
 * vehicles (layout zones_row). Positions match the list ZonesActivity built.
 */
public class ZonesListViewAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<Object> itemList;

	public ZonesListViewAdapter(Context context, ArrayList<Object> itemList) {
		this.inflater = LayoutInflater.from(context);
		this.itemList = itemList;
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.zones_row, parent, false);
		}

		ListItem item = (ListItem) itemList.get(position);
		((TextView) view.findViewById(R.id.zone_num)).setText(item.getZoneNum());
		((TextView) view.findViewById(R.id.trip_num)).setText(item.getTripNum());
		((TextView) view.findViewById(R.id.vehicle_num)).setText(item.getVehicleNum());

		return view;
	}

}
