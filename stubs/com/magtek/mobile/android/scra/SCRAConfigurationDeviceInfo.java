/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses.
 */
package com.magtek.mobile.android.scra;

/**
 * The phone a configuration profile is for. Properties by index: 0 SDK, 1 Release, 2 Firmware,
 * 3 Platform, 4 Device, 5 Model, 6 Product, 7 Status. Unset properties are "".
 */
public class SCRAConfigurationDeviceInfo {

    static final String[] NAMES = { "SDK", "Release", "Firmware", "Platform", "Device", "Model",
            "Product", "Status" };

    private final String[] mValues = new String[NAMES.length];

    public SCRAConfigurationDeviceInfo() {
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = "";
        }
    }

    public String getProperty(int index) {
        return mValues[index];
    }

    public void setProperty(int index, String value) {
        mValues[index] = value == null ? "" : value;
    }
}
