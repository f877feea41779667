package com.tallemex.tranair.payment.mjm;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Mjm {

    /** driver IDs are 1 to 8 digits, no other characters allowed */
    private static final Matcher driverMatcher = Pattern.compile("[0-9]{1,8}").matcher("");

    /** vehicle IDs are 1 to 4 digits, no other characters allowed */
    private static final Matcher vehicleMatcher = Pattern.compile("[0-9]{1,4}").matcher("");

    private static final Map<String, String> sourceIds = new HashMap<String, String>();

    // fleet code -> MJM source ID
    static {
        sourceIds.put("AMEL", "66");
    }

    /**
     * True only for fleet codes that are keys in sourceIds.
     */
    public static boolean isMjmFleet(String fleetCode) {
        return sourceIds.containsKey(fleetCode);
    }

    /**
     * matches() needs the whole string to fit, so "12a" and the empty string both fail, and so
     * does a ninth digit.
     */
    public static boolean isValidDriverId(String driverId) {
        // Reusing one shared Matcher means each call resets it to the new input before matching.
        return driverMatcher.reset(driverId).matches();
    }

    public static boolean isValidVehicleId(String vehicleId) {
        return vehicleMatcher.reset(vehicleId).matches();
    }
}
