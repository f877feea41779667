/*
 * Maps display names of supported devices to their driver classes, and sorts those names into
 * meter, printer and swipe lists by which device interface each driver class implements. The
 * static block fills the map first and then derives all three lists from it, so a driver that
 * implements several interfaces is listed under each one. Callers look up a driver class by name
 * and get fresh copies of the name lists.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.hal.devices.Meter;
import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.drivers.H50;
import com.tallemex.hal.drivers.P2030R;
import com.tallemex.hal.drivers.P2030R_TimedPrint;
import com.tallemex.hal.drivers.P25;
import com.tallemex.hal.drivers.S600;
import com.tallemex.hal.drivers.S620;
import com.tallemex.hal.drivers.Shuttle;
import com.tallemex.hal.drivers.UniPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportedDevices {
    /**
     * Each field like this one is both a map key and a display name. In the static block, the
     * plain name is this String constant, while the same name before .class is the imported driver
     * type.
     */
    public static final String S600 = "Centrodyne S600";
    private static final String S620 = "Centrodyne S620";
    private static final String P2030R_TIMED = "Pulsar P2030R (timed print)";
    public static final String P2030R = "Pulsar P2030R";
    public static final String P25 = "Blue Bamboo P25";
    public static final String H50 = "Blue Bamboo H50";
    public static final String H50A = "Blue Bamboo H50A";
    public static final String UNIPAY = "IDTech UniPay";
    public static final String SHUTTLE = "IDTech Shuttle";

    private static final List<String> meterNames = new ArrayList<String>();
    private static final List<String> printerNames = new ArrayList<String>();
    private static final List<String> swipeNames = new ArrayList<String>();
    private static final Map<String, Class<?>> driverMap = new HashMap<String, Class<?>>();

    static {
        driverMap.put(S600, S600.class);
        driverMap.put(S620, S620.class);
        driverMap.put(P2030R, P2030R.class);
        driverMap.put(P2030R_TIMED, P2030R_TimedPrint.class);
        driverMap.put(P25, P25.class);
        driverMap.put(H50, H50.class);
        // Two display names share one driver class, so both names appear in whichever lists H50
        // qualifies for.
        driverMap.put(H50A, H50.class);
        driverMap.put(UNIPAY, UniPay.class);
        driverMap.put(SHUTTLE, Shuttle.class);
        // The lists are built from HashMap iteration, so their order follows hash order and not
        // the order of the puts above.
        for (Map.Entry<String, Class<?>> e : driverMap.entrySet()) {
            if (Meter.class.isAssignableFrom(e.getValue())) meterNames.add(e.getKey());
            if (Printer.class.isAssignableFrom(e.getValue())) printerNames.add(e.getKey());
            if (Swipe.class.isAssignableFrom(e.getValue())) swipeNames.add(e.getKey());
        }
    }

    /**
     * Returns null for any name that is not one of the keys above, including null.
     */
    public static Class<?> getDriverClass(String key) {
        return driverMap.get(key);
    }

    /**
     * Returns a new copy, so callers may sort or edit it without changing the shared static list.
     * Copying also lets the list be typed as CharSequence.
     */
    public static List<CharSequence> getMeterNames() {
        return new ArrayList<CharSequence>(meterNames);
    }

    public static List<CharSequence> getPrinterNames() {
        return new ArrayList<CharSequence>(printerNames);
    }

    public static List<CharSequence> getSwipeNames() {
        return new ArrayList<CharSequence>(swipeNames);
    }

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private SupportedDevices() {
    }
}
