package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CardReader  implements Parcelable{
	
	// Reference bean class for Card Reader data. 
	HashMap<String, String> mapCardReaderData = new HashMap<String, String>();
	
	public HashMap<String, String> getMapCardReaderData() {
		return mapCardReaderData;
	}
	public void setMapCardReaderData(HashMap<String, String> mapCardReaderData) {
		// Stores the map by reference. writeToParcel calls size() on it, so it must not be null
		// when parcelled.
		this.mapCardReaderData = mapCardReaderData;
	}
	
	public static final String CARD_READER_SERIAL_NUMBER_DEFAULT = "";
	public static final boolean ACTIVE_DEFAULT = true;
	public static final int DEACTIVATION_LEVEL_DEFAULT = 0;
	public static final long CREATION_DATE_DEFAULT = 0;
	public static final boolean UPDATED_DEFAULT = false;

	private String cardReaderSerialNumber;
	private boolean active;
	private int deactivationLevel;
	private long creationDate;
	private USATAuthentication usatAuthentication;
	private boolean updated;

	public CardReader() {
		this.setCardReaderSerialNumber(CARD_READER_SERIAL_NUMBER_DEFAULT);
		this.setActive(ACTIVE_DEFAULT);
		this.setDeactivationLevel(DEACTIVATION_LEVEL_DEFAULT);
		this.setCreationDate(CREATION_DATE_DEFAULT);
		// Starts with an empty USATAuthentication rather than null, so getUsatAuthentication
		// returns non-null unless a caller sets null.
		this.setUsatAuthentication(new USATAuthentication("", "", 0L));
		this.setUpdated(UPDATED_DEFAULT);
	}

	/**
	 * Gets card reader serial number.
	 * 
	 * @return Card Reader serial number.
	 */
	public String getCardReaderSerialNumber() {
		return cardReaderSerialNumber;
	}

	/**
	 * Sets card reader serial number.
	 * 
	 * @param cardReaderSerialNumber
	 *            Card Reader serial number.
	 */
	public void setCardReaderSerialNumber(String cardReaderSerialNumber) {
		// Unlike the CardInfo setters, this stores null as given.
		this.cardReaderSerialNumber = cardReaderSerialNumber;
	}

	/**
	 * Gets if card reader is active or inactive.
	 * 
	 * @return Returns active if true.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets if card reader is active or inactive.
	 * 
	 * @param active
	 *            Gets active if active is true.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Gets the deactivation level of card reader.
	 * 
	 * @return Returns deactivation level of card reader.
	 */
	public int getDeactivationLevel() {
		return deactivationLevel;
	}

	/**
	 * Sets the deactivation level of card reader.
	 * 
	 * @param deactivationLevel
	 *            Gets deactivation level of card reader.
	 */
	public void setDeactivationLevel(int deactivationLevel) {
		this.deactivationLevel = deactivationLevel;
	}

	/**
	 * Gets creation time.
	 * 
	 * @return Returns creation time.
	 */
	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets creation time.
	 * 
	 * @param creationDate
	 *            Creation time.
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Gets usat authentication details.
	 * 
	 * @return Returns USATAuthentication details.
	 */
	public USATAuthentication getUsatAuthentication() {
		return usatAuthentication;
	}

	/**
	 * Sets usat authentication details.
	 * 
	 * @param usatAuthentication
	 *            USATAuthentication details.
	 */
	public void setUsatAuthentication(USATAuthentication usatAuthentication) {
		this.usatAuthentication = usatAuthentication;
	}

	/**
	 * Gets if card reader is updated.
	 * 
	 * @return Returns true if card reader is updated.
	 */
	public boolean isUpdated() {
		return updated;
	}

	/**
	 * Sets if card reader is updated.
	 * 
	 * @param updated
	 *            true if updated.
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	// Parcelling Part
    private CardReader(Parcel in) {
        // Read order must match writeToParcel exactly: serial, active, deactivation level,
        // creation date, authentication, updated, then the map.
        this.cardReaderSerialNumber = in.readString();
        try{
        // Booleans travel as the strings "true" and "false". Boolean.valueOf gives false for null
        // or any other text.
        this.active = Boolean.valueOf(in.readString());
        }catch(Exception e){
        	
        }
        this.deactivationLevel = in.readInt();
        this.creationDate = in.readLong();
        // The class loader of USATAuthentication is passed so the nested object can be recreated.
        this.usatAuthentication = in.readParcelable(USATAuthentication.class.getClassLoader());
        try{
        this.updated = Boolean.valueOf(in.readString());
        }catch(Exception e){
        	
        }
        // Map entries are read as a count, then key and value pairs, matching the loop in
        // writeToParcel.
        int N = in.readInt();
        for(int i = 0; i < N; i++) {
        	String key= in.readString();
        	String value = in.readString();
        	mapCardReaderData.put(key,value);
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(cardReaderSerialNumber);
    	dest.writeString(String.valueOf(this.active));
    	dest.writeInt(deactivationLevel);
    	dest.writeLong(creationDate);
    	dest.writeParcelable(usatAuthentication, flags);
    	dest.writeString(String.valueOf(this.updated));
    	
        int N = mapCardReaderData.size();
        dest.writeInt(N);
		if (N > 0) {
			for (Map.Entry<String, String> entry : mapCardReaderData.entrySet()) {
				dest.writeString(entry.getKey());
				String dat = entry.getValue();
				dest.writeString(dat);
			}
		}
    }

    public static final Parcelable.Creator<CardReader> CREATOR = new Parcelable.Creator<CardReader>() {
        public CardReader createFromParcel(Parcel in) {
            return new CardReader(in);
        }

        public CardReader[] newArray(int size) {
            return new CardReader[size];
        }
    };
}
