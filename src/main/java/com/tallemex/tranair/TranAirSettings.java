/*
 * Persists the app's configuration in one private SharedPreferences store, through static getters
 * and setters that are each tied to one key constant. Every setter writes synchronously with
 * commit. Every getter passes a default for an absent key, so an unset string setting comes back
 * empty rather than null. A few setters check or normalize their input before writing: unit IDs
 * must match a pattern that also yields the fleet code, brightness is clamped, out-of-range baud
 * rates are dropped, and driver and taxi numbers lose a fixed tag. getEndpoint lets a stored
 * per-host setting redirect a fixed server address to another base while keeping its path.
 */
package com.tallemex.tranair;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvero.Index;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.TranAirApplication;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranAirSettings {

    private static final String PREFERENCES_NAME = "TranAirPersistent";
    /**
     * Opened once, when the class loads, from the application context, so that context must exist
     * before any member here is first touched. An exception thrown here surfaces as a class
     * initialization error, and every later use of the class then fails.
     */
    private static final SharedPreferences prefs = TranAirApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    /**
     * The string values, not the constant names, are what is saved on the device. Changing a value
     * orphans any setting already stored under the old key, and two constants sharing a value
     * would overwrite each other.
     */
    private static final String SPLIT_PAYMENT_HACK_ENABLED = "moarHacksYay";
    private static final String CUSTOM_EXTRAS_ENABLED = "CustomExtras";
    private static final String HOST_IP = "HostIP";
    /**
     * Prefix joined to a host or host:port by getEndpoint and setEndpoint, giving one override key
     * per server, for example endpoint:h:8080.
     */
    private static final String ENDPOINT_PREFIX = "endpoint:";
    private static final String TERMINAL_ENABLED = "terminalToggle";
    private static final String MILEAGE_ENABLED = "mileageToggle";
    private static final String ODOMETER_ENABLED = "odometerToggle";
    private static final String METER_ENABLED = "meterToggle";
    private static final String METRIC_ENABLED = "metricToggle";
    private static final String EDITPAYMENT_ENABLED = "editPaymentToggle";
    private static final String PRINTADDRESS_ENABLED = "printAddressToggle";
    private static final String UNIT_ID = "unitId";
    private static final String INSTALL_UUID = "installUuid";
    private static final String PTT_ADDRESS = "pttAddress";
    private static final String PTT_PASSWORD = "pttPassword";
    private static final String PTT_ENABLED = "pttToggle";
    private static final String PAYMENT_PROCESSOR = "paymentProcessor";
    private static final String PAYMENT_USER = "paymentUser";
    private static final String PAYMENT_PASSWORD = "paymentPassword";
    private static final String PAYMENT_API_TOKEN = "apiToken";
    private static final String FLEET_NAME = "fleetName";
    private static final String FLEET_PHONE = "fleetPhone";
    private static final String FLEET_ADDRESS_1 = "fleetAddress1";
    private static final String FLEET_ADDRESS_2 = "fleetAddress2";
    private static final String FLEET_ADDRESS_3 = "fleetAddress3";
    private static final String CREDIT_CARD_SURCHARGE = "creditCardSurcharge";
    private static final String BRIGHTNESS = "brightness";
    private static final String VOLUME = "volume";
    private static final String DEFAULT_BLUETOOTH_DEVICE_NAME = "defaultBluetoothDeviceName";
    private static final String DEFAULT_BLUETOOTH_DEVICE_ADDRESS = "defaultBluetoothDeviceAddress";
    private static final String AGREEMENT = "agreement";
    private static final String LEGACY_METER_TYPE = "meterType";
    private static final String NEXTAXI_ENABLED = "NexTaxiEnabled";
    private static final String TBT_ENABLED = "Forsooth_doth_I_say_that_turn-by-turn_shall_be_enablethed";
    private static final String PING_ON_HIRED_ENABLED = "pingOnHired";
    private static final String FLAG_DESTINATION_ENABLED = "flagDestEnabled";
    private static final String TALLEMEX_DRIVER_ID = "logonDriverId";
    private static final String OPERATOR_ID = "logonOperatorId";
    private static final String TAXI_NUMBER = "logonTaxiNumber";
    private static final String ODOMETER = "odometer";
    private static final String RECEIPT_FORMATTER = "RECEIPT_FORMATTER";
    private static final String METER_CONFIG = "meter";
    private static final String METER_INDEX = "selectedMeterType";
    private static final String METER_DESC = "selectedMeterAddress";
    private static final String PRINTER_CONFIG = "printer";
    private static final String PRINTER_INDEX = "selectedPrinterType";
    private static final String PRINTER_DESC = "selectedPrinterAddress";
    private static final String SWIPE_CONFIG = "swipe";
    private static final String SWIPE_INDEX = "selectedSwipeType";
    private static final String SWIPE_DESC = "selectedSwipeAddress";
    private static final String RECENT_CREDITCARDS = "recentCreditcards";
    private static final String FLEET_EMAIL_RECEIPTS = "FLEET_EMAIL_RECEIPTS";
    private static final String BT_SETTINGS_MIGRATED = "1.6 Settings have been migrated";
    private static final String ELVERO_TERMINAL_ID = "elveroId2";
    private static final String ELVERO_AGENT_ID = "elveroAgentId";
    private static final String ELVERO_DEVICE_ID = "elveroDeviceId";
    private static final String ELVERO_MERCHANT_ID = "elveroMerchantId";
    private static final String ELVERO_INTEGRATION_KEY = "elveroIntegrationKey";
    private static final String WIFI_ENABLED = "wifiEnabled";
    private static final String MAGTEK_SERIAL = "magtekSerial";
    private static final String ALLOW_UNMETERED_TRIPS = "allowUnmeteredTrips";
    private static final String IDTECH_BAUD = "idtechBaud";

    /**
     * Two to four capital letters, then a number from 1 to 99999 with no leading zero. Group 1 is
     * the fleet code and group 2 the number. For example, AB123 matches with group 1 AB, while
     * AB0123, ab12 and A12 do not.
     */
    private static final String UNIT_ID_REGEX = "([A-Z]{2,4})([1-9][0-9]{0,4})";

    /**
     * One Matcher shared by every unit-ID check and reset before each use. Its match result lives
     * inside the matcher, so each method reads matches and group right after its own reset, with
     * no other check in between.
     */
    private static final Matcher unitIdMatcher = Pattern.compile(UNIT_ID_REGEX).matcher("");

    /**
     * Static-only holder; nothing creates instances.
     */
    private TranAirSettings() {}


    public static boolean isSplitPaymentHackEnabled() {
        return prefs.getBoolean(SPLIT_PAYMENT_HACK_ENABLED, false);
    }


    public static void setSplitPaymentHackEnabled(boolean enabled) {
        // commit writes to disk before returning, on the calling thread, so a setter blocks until
        // the write is done. Its boolean success result is ignored here and in every other setter
        // in this class.
        prefs.edit().putBoolean(SPLIT_PAYMENT_HACK_ENABLED, enabled).commit();
    }


    public static boolean isCustomExtrasEnabled() {
        return prefs.getBoolean(CUSTOM_EXTRAS_ENABLED, false);
    }


    public static void setCustomExtrasEnabled(boolean enabled) {
        prefs.edit().putBoolean(CUSTOM_EXTRAS_ENABLED, enabled).commit();
    }


    public static String getHostIp() {
        // An empty string means no host has been stored.
        return prefs.getString(HOST_IP, "");
    }


    public static void setHostIp(String hostIp) {
        prefs.edit().putString(HOST_IP, hostIp).commit();
    }


    public static boolean isTerminalEnabled() {
        // Defaults to true, unlike every other boolean toggle in this class, which all default to
        // false.
        return prefs.getBoolean(TERMINAL_ENABLED, true);
    }


    public static boolean isMileageEnabled() {
        return prefs.getBoolean(MILEAGE_ENABLED, false);
    }


    public static void setMileageEnabled(boolean enabled) {
        prefs.edit().putBoolean(MILEAGE_ENABLED, enabled).commit();
    }


    public static boolean isOdometerEnabled() {
        return prefs.getBoolean(ODOMETER_ENABLED, false);
    }


    public static void setOdometerEnabled(boolean enabled) {
        prefs.edit().putBoolean(ODOMETER_ENABLED, enabled).commit();
    }


    public static boolean isMeterEnabled() {
        return prefs.getBoolean(METER_ENABLED, false);
    }


    public static boolean isMetricEnabled() {
        return prefs.getBoolean(METRIC_ENABLED, false);
    }


    public static void setMetricEnabled(boolean enabled) {
        prefs.edit().putBoolean(METRIC_ENABLED, enabled).commit();
    }


    public static boolean isEditPaymentEnabled() {
        return prefs.getBoolean(EDITPAYMENT_ENABLED, false);
    }


    public static void setEditPaymentEnabled(boolean enabled) {
        prefs.edit().putBoolean(EDITPAYMENT_ENABLED, enabled).commit();
    }


    public static boolean isPrintAddressEnabled() {
        return prefs.getBoolean(PRINTADDRESS_ENABLED, false);
    }


    public static void setPrintAddressEnabled(boolean enabled) {
        prefs.edit().putBoolean(PRINTADDRESS_ENABLED, enabled).commit();
    }


    public static String getUnitId() {
        return prefs.getString(UNIT_ID, "");
    }


    public static String getFleetCode() {
        // Returns the letter part of the stored unit ID. Example: AB123 gives AB. An unset ID
        // (empty) or a stored value that fails the pattern gives an empty string rather than an
        // exception.
        unitIdMatcher.reset(getUnitId());
        return unitIdMatcher.matches() ? unitIdMatcher.group(1) : "";
    }


    public static void setUnitId(String unitId) {
        // The check runs before any write, so an invalid ID throws and leaves the previously
        // stored ID in place.
        if (!isValidUnitId(unitId)) {
            throw new IllegalArgumentException();
        }
        prefs.edit().putString(UNIT_ID, unitId).commit();
    }


    public static boolean isValidUnitId(String unitId) {
        // A whole-string match, not a search: AB123X and XAB123 both fail.
        return unitIdMatcher.reset(unitId).matches();
    }


    public static String getInstallUuid() {
        String uuid = prefs.getString(INSTALL_UUID, "");
        // The ID is created on the first request and saved at once. Later calls therefore return
        // the same random UUID text until the store is cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_UUID, uuid).commit();
        }
        return uuid;
    }


    public static String getPttAddress() {
        return prefs.getString(PTT_ADDRESS, "");
    }


    public static void setPttAddress(String address) {
        prefs.edit().putString(PTT_ADDRESS, address).commit();
    }


    public static String getPttPassword() {
        return prefs.getString(PTT_PASSWORD, "12345");
    }


    public static void setPttPassword(String password) {
        prefs.edit().putString(PTT_PASSWORD, password).commit();
    }


    public static boolean isPttEnabled() {
        return prefs.getBoolean(PTT_ENABLED, false);
    }


    public static void setPttEnabled(boolean enabled) {
        prefs.edit().putBoolean(PTT_ENABLED, enabled).commit();
    }


    public static String getPaymentProcessor() {
        return prefs.getString(PAYMENT_PROCESSOR, "");
    }


    public static void setPaymentProcessor(String processor) {
        prefs.edit().putString(PAYMENT_PROCESSOR, processor).commit();
    }


    public static String getPaymentUser() {
        return prefs.getString(PAYMENT_USER, "");
    }


    public static void setPaymentUser(String user) {
        prefs.edit().putString(PAYMENT_USER, user).commit();
    }


    public static String getPaymentPassword() {
        return prefs.getString(PAYMENT_PASSWORD, "");
    }


    public static void setPaymentPassword(String password) {
        prefs.edit().putString(PAYMENT_PASSWORD, password).commit();
    }


    public static String getPaymentApiToken() {
        return prefs.getString(PAYMENT_API_TOKEN, "");
    }


    public static void setPaymentApiToken(String token) {
        prefs.edit().putString(PAYMENT_API_TOKEN, token).commit();
    }


    public static String getFleetName() {
        return prefs.getString(FLEET_NAME, "");
    }


    public static void setFleetName(String name) {
        prefs.edit().putString(FLEET_NAME, name).commit();
    }


    public static String getFleetPhone() {
        return prefs.getString(FLEET_PHONE, "");
    }


    public static void setFleetPhone(String phone) {
        prefs.edit().putString(FLEET_PHONE, phone).commit();
    }


    public static void setFleetAddress1(String address1) {
        prefs.edit().putString(FLEET_ADDRESS_1, address1).commit();
    }


    public static void setFleetAddress2(String address2) {
        prefs.edit().putString(FLEET_ADDRESS_2, address2).commit();
    }


    public static void setFleetAddress3(String address3) {
        prefs.edit().putString(FLEET_ADDRESS_3, address3).commit();
    }


    public static BigDecimal getCreditSurcharge() {
        // Kept as text, so setCreditSurcharge accepts any string and a malformed value is only
        // found here, on read.
        String value = prefs.getString(CREDIT_CARD_SURCHARGE, "0.00");
        BigDecimal decimal = null;
        try {
            decimal = new BigDecimal(value);
        } catch (NumberFormatException e) {
            // Unparseable text is logged and read as zero with two decimal places. For example, a
            // stored 2.5 gives 2.5, while abc gives 0.00.
            Log.w(TranAirSettings.class.getSimpleName(), "bogus credit surcharge", e);
            decimal = new BigDecimal("0.00");
        }
        return decimal;
    }


    public static void setCreditSurcharge(String surcharge) {
        prefs.edit().putString(CREDIT_CARD_SURCHARGE, surcharge).commit();
    }


    public static int getBrightness() {
        return prefs.getInt(BRIGHTNESS, 100);
    }


    public static void setBrightness(int brightness) {
        // Clamps to 0 through 100 inclusive before storing. For example, 150 is saved as 100 and
        // -5 as 0.
        if (brightness < 0) {
            brightness = 0;
        }
        if (brightness > 100) {
            brightness = 100;
        }
        prefs.edit().putInt(BRIGHTNESS, brightness).commit();
    }


    public static int getVolume() {
        return prefs.getInt(VOLUME, 5);
    }


    public static void setVolume(int volume) {
        // Stored as given, with no range check, unlike brightness.
        prefs.edit().putInt(VOLUME, volume).commit();
    }


    public static String getDefaultBluetoothName() {
        return prefs.getString(DEFAULT_BLUETOOTH_DEVICE_NAME, "");
    }


    public static String getDefaultBluetoothAddress() {
        return prefs.getString(DEFAULT_BLUETOOTH_DEVICE_ADDRESS, "");
    }


    public static boolean isAgreementAccepted() {
        return prefs.getBoolean(AGREEMENT, false);
    }


    public static void setAgreementAccepted(boolean accepted) {
        prefs.edit().putBoolean(AGREEMENT, accepted).commit();
    }


    public static String getLegacyMeterType() {
        // Returns a fixed default type name when no type is stored.
        return prefs.getString(LEGACY_METER_TYPE, "CENTRODYNE");
    }


    public static void setNexTaxiEnabled(boolean enabled) {
        prefs.edit().putBoolean(NEXTAXI_ENABLED, enabled).commit();
    }


    public static boolean isTbtEnabled() {
        return prefs.getBoolean(TBT_ENABLED, false);
    }


    public static void setTbtEnabled(boolean enabled) {
        prefs.edit().putBoolean(TBT_ENABLED, enabled).commit();
    }


    public static boolean isPingOnHiredEnabled() {
        return prefs.getBoolean(PING_ON_HIRED_ENABLED, false);
    }


    public static void setPingOnHiredEnabled(boolean enabled) {
        prefs.edit().putBoolean(PING_ON_HIRED_ENABLED, enabled).commit();
    }


    public static boolean isFlagDestEnabled() {
        return prefs.getBoolean(FLAG_DESTINATION_ENABLED, false);
    }


    public static void setFlagDestEnabled(boolean enabled) {
        prefs.edit().putBoolean(FLAG_DESTINATION_ENABLED, enabled).commit();
    }


    public static String getDriverName() {
        return prefs.getString(TALLEMEX_DRIVER_ID, "");
    }


    public static void setDriverName(String id) {
        prefs.edit().putString(TALLEMEX_DRIVER_ID, id).commit();
    }


    public static String getDriverNumber() {
        return prefs.getString(OPERATOR_ID, "");
    }


    public static void setDriverNumber(String number) {
        // Strips one leading DrvID: tag, so DrvID:42 is stored as 42. Text without the tag is
        // stored unchanged. A null number throws in startsWith before anything is written.
        if (number.startsWith("DrvID:")) {
            number = number.substring("DrvID:".length());
        }
        prefs.edit().putString(OPERATOR_ID, number).commit();
    }


    public static String getTaxiNumber() {
        return prefs.getString(TAXI_NUMBER, "");
    }


    public static void setTaxiNumber(String number) {
        // Same handling with a VehID: tag: VehID:17 is stored as 17, and a null number throws
        // before any write.
        if (number.startsWith("VehID:")) {
            number = number.substring("VehID:".length());
        }
        prefs.edit().putString(TAXI_NUMBER, number).commit();
    }


    public static float getOdometer() {
        // Reads 0 until an odometer value has been saved.
        return prefs.getFloat(ODOMETER, 0f);
    }


    public static void setOdometer(float odometer) {
        prefs.edit().putFloat(ODOMETER, odometer).commit();
    }


    public static String getReceiptFormatter() {
        return prefs.getString(RECEIPT_FORMATTER, "");
    }


    public static String getMeterConfig() {
        return prefs.getString(METER_CONFIG, "");
    }


    public static void setMeterConfig(String config) {
        // Meter, printer and swipe devices each use three keys (config, index and description).
        // These are written by separate commits, so a reader between the calls can see a mix of
        // old and new values.
        prefs.edit().putString(METER_CONFIG, config).commit();
    }


    public static int getMeterIndex() {
        // The index defaults to 0 when none has been saved. The printer and swipe indexes default
        // the same way.
        return prefs.getInt(METER_INDEX, 0);
    }


    public static void setMeterIndex(int index) {
        prefs.edit().putInt(METER_INDEX, index).commit();
    }


    public static String getMeterDescription() {
        return prefs.getString(METER_DESC, "");
    }


    public static void setMeterDescription(String desc) {
        prefs.edit().putString(METER_DESC, desc).commit();
    }


    public static String getPrinterConfig() {
        return prefs.getString(PRINTER_CONFIG, "");
    }


    public static void setPrinterConfig(String config) {
        prefs.edit().putString(PRINTER_CONFIG, config).commit();
    }


    public static int getPrinterIndex() {
        return prefs.getInt(PRINTER_INDEX, 0);
    }


    public static void setPrinterIndex(int index) {
        prefs.edit().putInt(PRINTER_INDEX, index).commit();
    }


    public static String getPrinterDescription() {
        return prefs.getString(PRINTER_DESC, "");
    }


    public static void setPrinterDescription(String desc) {
        prefs.edit().putString(PRINTER_DESC, desc).commit();
    }


    public static String getSwipeConfig() {
        return prefs.getString(SWIPE_CONFIG, "");
    }


    public static void setSwipeConfig(String config) {
        prefs.edit().putString(SWIPE_CONFIG, config).commit();
    }


    public static int getSwipeIndex() {
        return prefs.getInt(SWIPE_INDEX, 0);
    }


    public static void setSwipeIndex(int index) {
        prefs.edit().putInt(SWIPE_INDEX, index).commit();
    }


    public static String getSwipeDescription() {
        return prefs.getString(SWIPE_DESC, "");
    }


    public static void setSwipeDescription(String desc) {
        prefs.edit().putString(SWIPE_DESC, desc).commit();
    }


    public static String getRecentCharges() {
        return prefs.getString(RECENT_CREDITCARDS, "");
    }


    public static void setRecentCharges(String recents) {
        prefs.edit().putString(RECENT_CREDITCARDS, recents).commit();
    }


    public static String getFleetReceiptAddress() {
        return prefs.getString(FLEET_EMAIL_RECEIPTS, "");
    }


    public static void setFleetReceiptAddress(String value) {
        // Null is refused with an exception and nothing is written. On Android, putString with a
        // null value removes the key, and the getter would then read an empty string.
        if (value == null) {
            throw new NullPointerException();
        }
        prefs.edit().putString(FLEET_EMAIL_RECEIPTS, value).commit();
    }


    public static boolean getSettingsMigrated() {
        // False until a caller records that the migration has run.
        return prefs.getBoolean(BT_SETTINGS_MIGRATED, false);
    }


    public static void setSettingsMigrated(boolean set) {
        prefs.edit().putBoolean(BT_SETTINGS_MIGRATED, set).commit();
    }


    public static String getElveRoTerminalId() {
        return prefs.getString(ELVERO_TERMINAL_ID, "");
    }


    public static void setElveRoTerminalId(String id) {
        prefs.edit().putString(ELVERO_TERMINAL_ID, id).commit();
    }


    public static String getElveRoAgentId() {
        return prefs.getString(ELVERO_AGENT_ID, "");
    }


    public static void setElveRoAgentId(String id) {
        prefs.edit().putString(ELVERO_AGENT_ID, id).commit();
    }


    public static String getElveRoDeviceId() {
        return prefs.getString(ELVERO_DEVICE_ID, "");
    }


    public static void setElveRoDeviceId(String id) {
        prefs.edit().putString(ELVERO_DEVICE_ID, id).commit();
    }


    public static String getElveRoMerchantId() {
        return prefs.getString(ELVERO_MERCHANT_ID, "");
    }


    public static void setElveRoMerchantId(String id) {
        prefs.edit().putString(ELVERO_MERCHANT_ID, id).commit();
    }


    /**
     * The integration key the app shares with the ElveRo gateway (Base64 text of an AES key); the
     * given Index.IK unless one is set.
     */
    public static String getElveRoIntegrationKey() {
        return prefs.getString(ELVERO_INTEGRATION_KEY, Index.IK);
    }


    public static void setElveRoIntegrationKey(String key) {
        prefs.edit().putString(ELVERO_INTEGRATION_KEY, key).commit();
    }


    public static boolean isWifiEnabled() {
        return prefs.getBoolean(WIFI_ENABLED, false);
    }


    public static void setWifiEnabled(boolean wifiEnabled) {
        prefs.edit().putBoolean(WIFI_ENABLED, wifiEnabled).commit();
    }


    public static String getMagTekSerial() {
        return prefs.getString(MAGTEK_SERIAL, "");
    }


    public static void setMagTekSerial(String serial) {
        // Null is refused here in the same way as for the fleet receipt address, and the stored
        // serial stays as it was.
        if (serial == null) {
            throw new NullPointerException();
        }
        prefs.edit().putString(MAGTEK_SERIAL, serial).commit();
    }


    public static boolean isAllowUnmeteredTrips() {
        return prefs.getBoolean(ALLOW_UNMETERED_TRIPS, false);
    }


    public static void setAllowUnmeteredTrips(boolean allow) {
        prefs.edit().putBoolean(ALLOW_UNMETERED_TRIPS, allow).commit();
    }


    public static int getIdTechBaud() {
        return prefs.getInt(IDTECH_BAUD, 9600);
    }


    public static void setIdTechBaud(int idTechBaud) {
        // The bounds are inclusive, so 2400 and 115200 are stored. A value such as 1200 is logged
        // at debug level and dropped, which leaves the previous rate in place (9600 if none was
        // ever set).
        if (idTechBaud < 2400 || idTechBaud > 115200) {
            Log.d(TranAirSettings.class.getSimpleName(), "invalid baud rate: " + idTechBaud);
            return;
        }
        prefs.edit().putInt(IDTECH_BAUD, idTechBaud).commit();
    }

    /**
     * The address to use for a server address that the code gives: the given one, unless a
     * setting "endpoint:host[:port]" points that host at another base such as
     * "http://127.0.0.1:8080"; the path and query stay.
     */
    public static String getEndpoint(String fixedUrl) {
        // The host part starts after ://. If the address has no ://, indexOf gives -1 and start
        // becomes 2, so the key is taken from the text after its first two characters.
        int start = fixedUrl.indexOf("://") + 3;
        int end = fixedUrl.indexOf('/', start);
        if (end == -1) {
            end = fixedUrl.length();
        }
        String base = prefs.getString(ENDPOINT_PREFIX + fixedUrl.substring(start, end), null);
        // With no override stored, the input is returned unchanged. Otherwise the result is base
        // plus the suffix, which starts with /, so a base ending in / produces a double slash
        // before the path.
        return base == null ? fixedUrl : base + fixedUrl.substring(end);
    }


    public static void setEndpoint(String hostAndPort, String base) {
        // hostAndPort must equal the text that getEndpoint extracts, including the port when the
        // address has one. A null base removes the override, because putString with null removes
        // the key.
        prefs.edit().putString(ENDPOINT_PREFIX + hostAndPort, base).commit();
    }

}
