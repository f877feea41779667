/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses.
 */
package com.magtek.mobile.android.scra;

import java.util.Vector;

/**
 * One configuration profile of a reply from the configuration service: the phone it is for, the
 * reader type, its own status and the reader settings (ConfigParam elements).
 */
public class SCRAConfiguration {

    /**
     * Properties by index: 0 Version, 1 Type, 2 Name, 3 SDK. Unset properties are "".
     */
    public static class ReaderTypeInfo {
        static final String[] NAMES = { "Version", "Type", "Name", "SDK" };

        private final String[] mValues = { "", "", "", "" };

        public String getProperty(int index) {
            return mValues[index];
        }

        void setProperty(int index, String value) {
            mValues[index] = value == null ? "" : value;
        }
    }

    public SCRAConfigurationDeviceInfo DeviceInfo = new SCRAConfigurationDeviceInfo();
    public ReaderTypeInfo ReaderType = new ReaderTypeInfo();
    public ProcessMessageResponse.StatusCode StatusCode = new ProcessMessageResponse.StatusCode();
    public Vector<ConfigParam> ConfigParams = new Vector<ConfigParam>();
}
