/*
 * Builds the XML body of a payment request through a validating builder. Each Builder setter
 * checks its value and throws IllegalArgumentException on bad input, so a bad value is caught
 * where it is set. build() then requires the mandatory fields, writing IllegalStateException if
 * any is missing. It writes one PaymentRequest element with Android's XmlSerializer, removes the
 * XML declaration, and wraps the text in an immutable MjmRequest read through getXml(). Setters
 * may be called in any order, but build() must come last. Of the card track only the PAN and its
 * optional '=' data are kept.
 */
package com.tallemex.tranair.payment.mjm;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public final class MjmRequest {

    /**
     * toString() returns the code written into the RequestType element: "1" for a balance inquiry,
     * "2" for a purchase.
     */
    public enum RequestType {
        BALANCE_INQUIRY("1"), PURCHASE("2");

        private final String stringForm;

        RequestType(String stringForm) {
            this.stringForm = stringForm;
        }

        @Override
        public String toString() {
            return stringForm;
        }
    }

    /** sourceId is 1 to 4 digits, no other characters allowed */
    private static final Matcher sourceIdMatcher = Pattern.compile("[0-9]{1,4}").matcher("");

    /** trip IDs are 1 to 10 digits, no other characters allowed */
    private static final Matcher tripIdMatcher = Pattern.compile("[0-9]{1,10}").matcher("");

    /** track2 strings may begin with ';' and end with '?'; only the PAN and the optional
     * '=' data after it are captured */
    private static final Matcher track2Matcher = Pattern.compile(";?((6368[0-9]{12})(=([0-9]+))?)\\??").matcher("");

    /**
     * Day, month and two-digit year with no separators. The US locale keeps the digits ASCII on
     * any device.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);

    private static final DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);

    /**
     * Always six fraction digits with '.' as the separator whatever the device locale, e.g. 45.5
     * becomes 45.500000.
     */
    private static final DecimalFormat gpsFormat = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));

    /**
     * The finished document, starting at the PaymentRequest element, with no declaration before
     * it.
     */
    private final String xml;

    private MjmRequest(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public static final class Builder {

        String sourceId; // 1 to 4 digits, no other characters allowed
        RequestType requestType;
        BigDecimal amount; // sent in cents
        String vehicleId; // 1 to 4 digits, no other characters allowed
        String driverId; // 1 to 8 digits, no other characters allowed
        /**
         * Default to 0 when setGps is never called, and build() always writes them.
         */
        double lat, lon;
        String address;
        String tripId;
        /**
         * 0 means not set; build() then omits the Passengers element.
         */
        int passengers;
        /**
         * Holds only group 1 of the track2 pattern: the PAN plus any '=' part, without the ';' and
         * '?' sentinels.
         */
        String trackInfo;

        public Builder setSourceId(String sourceId) {
            if (!sourceIdMatcher.reset(sourceId).matches()) {
                throw new IllegalArgumentException();
            }
            this.sourceId = sourceId;
            return this;
        }

        public Builder setRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        /**
         * The amount needs exactly two decimals, must be above zero, and may be at most 7 plain
         * characters. So 9999.99 passes and 10000.00 (8 characters) is rejected. 12.5 fails
         * because its scale is 1.
         */
        public Builder setAmount(BigDecimal amount) {
            if (amount.scale() != 2) {
                throw new IllegalArgumentException();
            }
            // amount must be positive
            if (amount.signum() != 1) {
                throw new IllegalArgumentException();
            }
            if (amount.toPlainString().length() > 7) {
                throw new IllegalArgumentException();
            }
            this.amount = amount;
            return this;
        }

        public Builder setVehicleId(String vehicleId) {
            if (!Mjm.isValidVehicleId(vehicleId)) {
                throw new IllegalArgumentException();
            }
            this.vehicleId = vehicleId;
            return this;
        }

        public Builder setDriverId(String driverId) {
            if (!Mjm.isValidDriverId(driverId)) {
                throw new IllegalArgumentException();
            }
            this.driverId = driverId;
            return this;
        }

        /**
         * Bounds are inclusive: exactly ±90 and ±180 are accepted.
         */
        public Builder setGps(double lat, double lon) {
            if (lat > 90d || lat < -90d || lon > 180d || lon < -180d) {
                throw new IllegalArgumentException(lat + ", " + lon);
            }
            this.lat = lat;
            this.lon = lon;
            return this;
        }

        /**
         * null is allowed and drops the Address element. Longer text is cut to its first 50
         * characters rather than rejected.
         */
        public Builder setAddress(String address) {
            if (address != null && address.length() > 50) {
                address = address.substring(0, 50);
            }
            this.address = address;
            return this;
        }

        public Builder setTripId(String tripId) {
            if (!tripIdMatcher.reset(tripId).matches()) {
                throw new IllegalArgumentException();
            }
            this.tripId = tripId;
            return this;
        }

        /**
         * Only 1 to 9 are accepted, so a set value is never 0, which is the "unset" marker.
         */
        public Builder setPassengers(int passengers) {
            if (passengers < 1 || passengers > 9) {
                throw new IllegalArgumentException();
            }
            this.passengers = passengers;
            return this;
        }

        public Builder setTrackInfo(String trackInfo) {
            // find() instead of matches(), so characters around the card data are tolerated.
            // build() later matches the stored card data again to read groups 2 and 4.
            track2Matcher.reset(trackInfo);
            if (!track2Matcher.find()) {
                throw new IllegalArgumentException();
            }
            // do NOT store entire track string
            this.trackInfo = track2Matcher.group(1);
            return this;
        }

        /**
         * An amount is required only for PURCHASE. For BALANCE_INQUIRY any amount that was set is
         * ignored and "0" is sent.
         */
        public MjmRequest build() {
            if (sourceId == null) {
                throw new IllegalStateException("missing sourceId");
            }
            if (requestType == null) {
                throw new IllegalStateException("missing requestType");
            }
            if (amount == null && requestType == RequestType.PURCHASE) {
                throw new IllegalStateException("missing amount");
            }
            if (vehicleId == null) {
                throw new IllegalStateException("missing vehicleId");
            }
            if (driverId == null) {
                throw new IllegalStateException("missing driverId");
            }
            if (tripId == null) {
                throw new IllegalStateException("missing tripId");
            }
            if (trackInfo == null) {
                throw new IllegalStateException("missing trackInfo");
            }

            // The Android serializer writes into the StringWriter, which is read once the document
            // is ended.
            XmlSerializer s = Xml.newSerializer();
            StringWriter w = new StringWriter();
            try {
                s.setOutput(w);

                // Writes the declaration with standalone="yes"; it is cut off again at the end of
                // build().
                s.startDocument("UTF-8", true);
                s.startTag("", "PaymentRequest");

                s.startTag("", "TransDate");
                // A single Date feeds both TransDate and TransTime, so the two fields always
                // describe the same moment.
                Date now = new Date();
                s.text(dateFormat.format(now));
                s.endTag("", "TransDate");

                s.startTag("", "TransTime");
                s.text(timeFormat.format(now));
                s.endTag("", "TransTime");

                s.startTag("", "SourceID");
                s.text(sourceId);
                s.endTag("", "SourceID");

                s.startTag("", "CardNumber");
                // Uses a new matcher on the same pattern. The stored value is the earlier group 1,
                // so it matches again: group 2 gives the 16-digit PAN and group 4 the digits after
                // '='.
                Matcher track = track2Matcher.pattern().matcher(trackInfo);
                track.find();
                s.text(track.group(2));
                s.endTag("", "CardNumber");

                // track data stores the expiry as YYMM, the request wants MMYY
                String exp = track.group(4);
                // ExpDate is written only when the '=' part has at least four digits. The first
                // four are swapped in pairs, e.g. 1234 becomes 3412; shorter or absent data omits
                // the element.
                if (exp != null && exp.length() >= 4) {
                    s.startTag("", "ExpDate");
                    s.text(exp.substring(2, 4) + exp.substring(0, 2));
                    s.endTag("", "ExpDate");
                }

                s.startTag("", "RequestType");
                s.text(requestType.toString());
                s.endTag("", "RequestType");

                s.startTag("", "Amount");
                // A purchase amount is sent in cents: 12.50 moved two places becomes "1250".
                String amountStr = requestType == RequestType.PURCHASE ? amount.movePointRight(2).toPlainString() : "0";
                s.text(amountStr);
                s.endTag("", "Amount");

                s.startTag("", "VehicleID");
                s.text(vehicleId);
                s.endTag("", "VehicleID");

                s.startTag("", "DriverID");
                s.text(driverId);
                s.endTag("", "DriverID");

                s.startTag("", "GPS");
                // Latitude and longitude joined by a comma, e.g. "45.500000,-73.600000".
                s.text(gpsFormat.format(lat) + "," + gpsFormat.format(lon));
                s.endTag("", "GPS");

                if (address != null) {
                    s.startTag("", "Address");
                    s.text(address);
                    s.endTag("", "Address");
                }

                s.startTag("", "TripID");
                s.text(tripId);
                s.endTag("", "TripID");

                // Omitted when setPassengers was never called.
                if (passengers > 0) {
                    s.startTag("", "Passengers");
                    s.text(Integer.toString(passengers));
                    s.endTag("", "Passengers");
                }

                // Repeats the stored PAN and '=' data, never the full track with its sentinels.
                s.startTag("", "TrackInfo");
                s.text(trackInfo);
                s.endTag("", "TrackInfo");

                s.endTag("", "PaymentRequest");
                s.endDocument();
            } catch (IOException e) {
                // writing to a StringWriter should never fail, but the
                // XmlSerializer methods declare IOException
                throw new RuntimeException("this probably indicates a bug in the program", e);
            }

            // strip the xml version declaration
            String cleanXml = w.toString();
            // indexOf finds the root element's start, so everything before it, the declaration, is
            // dropped.
            cleanXml = cleanXml.substring(cleanXml.indexOf("<PaymentRequest"));

            // create request object
            return new MjmRequest(cleanXml);
        }
    }
}
