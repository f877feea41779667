/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses.
 */
package com.magtek.mobile.android.scra;

/**
 * One reader setting of a configuration profile, e.g. Name "INPUT_SAMPLE_RATE_IN_HZ", Value
 * "48000".
 */
public class ConfigParam {
    public String Name = "";
    public String Type = "";
    public String Value = "";
}
