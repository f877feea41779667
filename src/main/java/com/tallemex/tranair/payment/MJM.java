/*
 * Pays a fare from card track 2 data through an MJM gateway over HTTP POST, recording the payment
 * method as LOYALTY. processTrack2Payment first sends a balance inquiry. Only if the returned
 * balance in cents covers the fare does it send a purchase. Each request is built by
 * buildTransactionXML from the track data, settings, GPS position and current job, sent by
 * pushXML, and read back into a PaymentResult by parseResponse. The requestType field is shared
 * state that must be set before each build, so one instance handles one payment at a time, and
 * processTrack2Payment returns failures as a result with a negative error code.
 */
package com.tallemex.tranair.payment;

import android.util.Xml;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.TranAirActionParams;
import com.tallemex.tranair.android.TranAirApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlSerializer;

public class MJM implements PaymentProcessor {

    private static final String TEST_URL = "http://203.0.113.20:8226";
    private static final String TEST_VEHICLE = "1234";
    private static final String TEST_DRIVER = "12345678";
    /**
     * With TEST false, the live URL and the vehicle and driver numbers from settings are used; the
     * test constants take effect only when it is true.
     */
    private static final boolean TEST = false;

    private static final String LIVE_URL = "http://203.0.113.10:8226";
    private static final String BALANCE_INQUIRY = "1";
    private static final String PURCHASE = "2";

    /**
     * Both formatters read the same Date in each request: the date as day, month and two-digit
     * year, the time as 24-hour hours, minutes and seconds.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
    private static final DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
    /**
     * US symbols keep '.' as the decimal separator whatever the device locale, and each coordinate
     * gets exactly six decimals.
     */
    private static final DecimalFormat gpsFormat = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    /**
     * One matcher is shared by all callers and reset on each check.
     */
    private static final Matcher driverMatcher = Pattern.compile("[0-9]{1,8}").matcher("");
    /**
     * Maps a fleet code to the gateway SourceID; a fleet counts as MJM only if it has an entry
     * here.
     */
    private static final Map<String, String> sourceIds = new HashMap<String, String>();
    static {
        sourceIds.put("AMEL", "66");
    }
    public static boolean isMjmFleet(String fleetCode) {
        return sourceIds.containsKey(fleetCode);
    }

    /**
     * True unless the whole id is one to eight digits: "123456789" and "12a4" are invalid, while
     * "0042" is valid.
     */
    public static boolean isInvalidDriverId(String driverId) {
        return !driverMatcher.reset(driverId).matches();
    }

    private String driverId;
    private String vehicleId;

    /**
     * Read by buildTransactionXML; processTrack2Payment overwrites it before each build.
     */
    private String requestType = PURCHASE;

    /**
     * Fallback job for buildTransactionXML; while it is null, a missing current job makes the
     * build throw.
     */
    private static final Job testJob = null;

    @Override
    public PaymentResult processTrack2Payment(String trackData, BigDecimal fare, BigDecimal tip)
            throws IndexOutOfBoundsException, NullPointerException {
        vehicleId = TEST ? TEST_VEHICLE : TranAirSettings.getTaxiNumber();
        driverId = TEST ? TEST_DRIVER : TranAirSettings.getDriverNumber();
        PaymentResult ret;
        try {
            String xml;
            // Set before building, since buildTransactionXML writes this field into the
            // RequestType element.
            requestType = BALANCE_INQUIRY;
            xml = buildTransactionXML(trackData, fare);
            ret = TEST ? pushXML(TEST_URL, xml) : pushXML(LIVE_URL, xml);
            // Only failure paths in pushXML and parseResponse set a negative code, so any other
            // result counts as an answered inquiry.
            if (ret.getErrorCode() >= 0) {
                // parseResponse stores the gateway's balance in the reference number field.
                String balance = ret.getReferenceNo();
                BigDecimal b = BigDecimal.ZERO;
                try {
                    b = new BigDecimal(balance);
                } catch(NumberFormatException nfe) {
                    ret.setComplete(false);
                    ret.setErrorCode(-1);
                    ret.setErrorMessage("Declined: Gateway Returned a non-integer for remaining balance!");
                    return ret;
                }
                // Balance is in cents
                if(b.compareTo(fare.movePointRight(2)) < 0) {
                    // insufficient funds
                    ret.setComplete(false);
                    // Example: a fare of 12.50 is 1250 cents, so a balance of "1200" is declined
                    // here without sending a purchase, while "1250" passes.
                    ret.setErrorCode(-1);
                    ret.setErrorMessage("Declined: Insufficient Funds");
                } else {
                    Log.d("MJM", "Setting request type to PURCHASE and sending request");
                    // The purchase result replaces the inquiry result, so the caller sees only the
                    // purchase outcome.
                    requestType = PURCHASE;
                    xml = buildTransactionXML(trackData, fare);
                    ret = TEST ? pushXML(TEST_URL, xml) : pushXML(LIVE_URL, xml);
                }
            }
        } catch (MalformedURLException e) {
            // Thrown by the URL constructor in pushXML, the only exception pushXML lets through by
            // declaration.
            Log.d("MJM", "error processing payment", e);
            ret = new PaymentResult();
            ret.setComplete(false);
            ret.setErrorCode(-1);
            ret.setErrorMessage("Malformed URL");
        } catch (IOException e) {
            // pushXML handles its own I/O errors, so an IOException here comes from the XML
            // serializer in buildTransactionXML.
            Log.d("MJM", "error processing payment", e);
            ret = new PaymentResult();
            ret.setComplete(false);
            ret.setErrorCode(-1);
            ret.setErrorMessage("Error building gateway XML");
        } catch (Exception e) {
            // Catches the IllegalStateException that buildTransactionXML throws for a missing
            // vehicle, driver or job, and index errors from short track or job data; their
            // messages are replaced by "Unknown error".
            Log.d("MJM", "error processing payment", e);
            ret = new PaymentResult();
            ret.setComplete(false);
            ret.setErrorCode(-1);
            ret.setErrorMessage("Unknown error");
        }
        return ret;
    }

    /**
     * Posts the XML to the endpoint that TranAirSettings.getEndpoint returns for the given URL and
     * fills a new result from the reply. Other I/O errors become a result with error code -1.
     */
    private PaymentResult pushXML(String ServerUrl, String xml) throws MalformedURLException {
        PaymentResult ret = new PaymentResult();
        URL theUrl = new URL(TranAirSettings.getEndpoint(ServerUrl));
        HttpURLConnection theConnection = null;
        try {
            theConnection = (HttpURLConnection) theUrl.openConnection();
            theConnection.setRequestMethod("POST");
            theConnection.setDoOutput(true);
            OutputStream os = theConnection.getOutputStream();
            // getBytes encodes with the platform default charset.
            os.write(xml.getBytes());
            os.flush();
            os.close();
            InputStream inStr;
            // For non-200 replies the error stream is read, so the gateway's body can still be
            // parsed. It may be null, which takes the no-response branch.
            if (theConnection.getResponseCode() == 200) {
                inStr = theConnection.getInputStream();
            } else {
                inStr = theConnection.getErrorStream();
            }
            if (inStr != null) {
                // Bytes are read one at a time into a list and then copied into an array of exact
                // length, since the reply length is not known in advance.
                LinkedList<Byte> list = new LinkedList<Byte>();
                int temp;
                while ((temp = inStr.read()) != -1) {
                    list.add((byte)temp);
                }
                inStr.close();
                // A reply of zero or one byte is not parsed, leaving the result as PaymentResult
                // constructs it.
                if (list.size() > 1) {
                    byte[] buffer = new byte[list.size()];
                    int i = 0;
                    for (byte b : list) {
                        buffer[i++] = b;
                    }
                    // Decoded with the platform default charset before parseResponse searches the
                    // text.
                    parseResponse(new String(buffer), ret);
                }
            } else {
                Log.e("MJM", "No input stream returned!");
                ret.setErrorCode(-1);
                ret.setComplete(false);
                ret.setErrorMessage("Error communicating with payment gateway! (No response received)");
            }
        } catch(SSLHandshakeException s) {
            Log.e("MJM", "SSL Cert Exception!", s);
            ret.setErrorCode(-1);
            ret.setComplete(false);
            ret.setErrorMessage("Error communicating with payment gateway! (SSL Exception)");
        } catch (IOException e) {
            Log.e("MJM", "IOException submitting payment to gateway", e);
            ret.setErrorCode(-1);
            ret.setComplete(false);
            ret.setErrorMessage("Error communicating with payment gateway! (" + e.getClass().getSimpleName() + ")");
        } finally {
            // Runs on every path, including errors.
            if (theConnection != null) {
                theConnection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Writes the request elements in a fixed order and returns the XML without its declaration. A
     * missing vehicle id, driver id or job number throws IllegalStateException before anything is
     * sent.
     */
    private String buildTransactionXML(String trackData, BigDecimal fare) throws IOException {
        // Track data holding NUL characters is normalised: the first run of NULs becomes the '='
        // separator, and everything from the next NUL on is dropped, so "1234\0\05678\0\0" becomes
        // "1234=5678".
        if (trackData.indexOf(0) != -1) {
            trackData = trackData.replaceFirst("\0+", "=");
            int index = trackData.indexOf('\0');
            if (index != -1) {
                trackData = trackData.substring(0, index);
            }
        }
        XmlSerializer s = Xml.newSerializer();
        StringWriter w = new StringWriter();
        s.setOutput(w);
        // The declaration written here is cut off again before returning.
        s.startDocument("UTF-8", true);
        Date currentDate = new Date();
        s.startTag("", "PaymentRequest");
        {
            s.startTag("", "TransDate");
            s.text(dateFormat.format(currentDate));
            s.endTag("", "TransDate");

            s.startTag("", "TransTime");
            s.text(timeFormat.format(currentDate));
            s.endTag("", "TransTime");

            s.startTag("", "SourceID");
            // Looks up the fleet code from settings in sourceIds.
            s.text(sourceIds.get(TranAirSettings.getFleetCode()));
            s.endTag("", "SourceID");

            s.startTag("", "CardNumber");
            s.text(getCardNumber(trackData));
            s.endTag("", "CardNumber");

            s.startTag("", "ExpDate");
            s.text(getExpirationDate(trackData));
            s.endTag("", "ExpDate");

            s.startTag("", "RequestType");
            s.text(requestType);
            s.endTag("", "RequestType");

            s.startTag("", "Amount");
            // Example: 12.50 becomes 1250, and 12.345 becomes 1234.5, which rounds half-even to
            // 1234.
            s.text(fare.movePointRight(2).setScale(0, RoundingMode.HALF_EVEN).toPlainString()); // Whole cents.
            s.endTag("", "Amount");

            if (vehicleId != null && !vehicleId.isEmpty()) {
                s.startTag("", "VehicleID");
                s.text(vehicleId);
                s.endTag("", "VehicleID");
            } else {
                throw new IllegalStateException("No vehicleId! This is required by the MJM payment gateway! Please call dispatch!");
            }

            if (driverId != null && !driverId.isEmpty()) {
                s.startTag("", "DriverID");
                s.text(driverId);
                s.endTag("", "DriverID");
            } else {
                throw new IllegalStateException("No driverId! This is required by the MJM payment gateway! Please call dispatch!");
            }

            s.startTag("", "GPS");
            // Latitude and longitude from the application, six decimals each, joined by a comma.
            s.text(gpsFormat.format(TranAirApplication.currentLatitude) + "," +
                    gpsFormat.format(TranAirApplication.currentLongitude));
            s.endTag("", "GPS");

            s.startTag("", "Address");
            s.text("");
            s.endTag("", "Address");

            s.startTag("", "TripID");
            String tripId = "";
            // The job comes from the current action parameters, else from the vehicle's active
            // job, else from testJob; if none is found, an IllegalStateException is thrown.
            Job job = TranAirActionParams.CURRENT_JOB;
            if (job == null) {
                Vehicle vehicle = Vehicle.getInstance();
                if(vehicle == null) {
                    throw new IllegalStateException("MJM: TranAirActionParams.CURRENT_JOB was null, and VehicleImpl.getInstance() returned NULL! :(");
                }
                job = vehicle.getActiveJob();
            }
            if (job == null) {
                if(testJob == null) {
                    throw new IllegalStateException("MJM: Could NOT get a job to get a job ID from...");
                }
                job = testJob;
            }

            if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
                Log.e("MJM", "No job ID! Make sure to be in multi-trip mode!");
                throw new IllegalStateException("Job has no job number! The MJM gateway does not support manual payments!");
            }
            tripId += job.getJobNo();
            // Only the part before the first '-' is sent, so "48213-2" gives "48213". A job number
            // with no '-' makes substring throw StringIndexOutOfBoundsException.
            tripId = tripId.substring(0, tripId.indexOf('-'));
            s.text(tripId);
            s.endTag("", "TripID");

            s.startTag("", "Passengers");
            s.text("" + job.getPassengerCount());
            s.endTag("", "Passengers");

            s.startTag("", "TrackInfo");
            // The normalised track data is sent in full alongside the card number and expiry
            // derived from it.
            s.text(trackData);
            s.endTag("", "TrackInfo");
        }
        s.endTag("", "PaymentRequest");
        s.endDocument();
        String xml = w.toString();
        // Drops the XML declaration so the body starts at the root element.
        xml = xml.substring(xml.indexOf("<PaymentRequest"));
        Log.d("MJM", "Request XML built, length: " + xml.length());
        return xml;
    }

    /**
     * Takes the 16 characters just before the first '='. With '=' at index 16 that is the whole
     * prefix; with a longer prefix, only its last 16 characters. With fewer than 16 characters
     * before '=', or no '=' at all, it returns an empty string.
     */
    private String getCardNumber(String track) {
        String ret = "";
        Log.d("MJM", "Track2 length: " + track.length());
        int index = track.indexOf('=');
        if (index >= 16)
            ret = track.substring(index - 16, index);
        Log.d("MJM", "Card number length: " + ret.length());
        return ret;
    }

    /**
     * Takes two digit pairs after '=' and swaps them, so "=2512..." yields "1225". Fewer than four
     * characters after '=' make substring throw, and no '=' yields an empty string.
     */
    private String getExpirationDate(String track) {
        String ret = "";
        Log.d("MJM", "Track2 length: " + track.length());
        int index = track.indexOf('=');
        if (index != -1)
            ret = track.substring(index + 3, index + 5) + track.substring(index + 1, index + 3);
        Log.d("MJM", "Expiration length: " + ret.length());
        return ret;
    }

    /**
     * Accepts only the balance inquiry and purchase codes and throws for anything else.
     */
    public void setRequestType(String s) {
        if (s.equals(BALANCE_INQUIRY) || s.equals(PURCHASE)) {
            requestType = s;
        } else {
            throw new UnsupportedOperationException("Unsupported MUM request type: " + s);
        }
    }

    /**
     * Reads the reply by string search rather than an XML parser and writes the outcome into ret.
     * Exactly two characters after <ResponseCode> are taken: "T3" means insufficient funds,
     * otherwise they must parse as an integer, so "00" is approved and "05" is declined.
     */
    private void parseResponse(String data, PaymentResult ret) {
        Log.d("MJM", "Gateway response:\n" + data);
        int currentIndex = data.indexOf("<ResponseCode>");
        if (currentIndex >= 0) {
            currentIndex += "<ResponseCode>".length();
            // A one-digit code such as "<ResponseCode>0</ResponseCode>" yields "0<" here, which
            // fails to parse and is reported as invalid XML.
            String responseCodeString = data.substring(currentIndex, currentIndex + 2);
            if ("T3".equals(responseCodeString)) {
                ret.setComplete(false);
                ret.setErrorCode(-1);
                ret.setErrorMessage("Insufficient Funds");
            } else {
                int responseCode;
                try {
                    responseCode = Integer.valueOf(responseCodeString);
                } catch (NumberFormatException e) {
                    ret.setComplete(false);
                    ret.setErrorCode(-1);
                    ret.setErrorMessage("Invalid XML returned by gateway");
                    Log.e("MJM", "NumberFormatException while parsing response from gateway: " + responseCodeString);
                    return;
                }
                // Approval needs ApprovalCode, Balance and ApprovalAmount, checked in that order;
                // the first one missing makes the result incomplete with error code -1.
                if (responseCode == 0) {
                    currentIndex = data.indexOf("<ApprovalCode>");
                    if (currentIndex >= 0) {
                        currentIndex += "<ApprovalCode>".length();
                        // Each value runs to its closing tag. If that tag is absent, indexOf
                        // returns -1 and substring throws, which processTrack2Payment turns into
                        // "Unknown error".
                        String approvalCode = data.substring(currentIndex, data.indexOf("</ApprovalCode>"));
                        ret.setAuthorizationNo(approvalCode);
                        currentIndex = data.indexOf("<Balance>");
                        if (currentIndex >= 0) {
                            currentIndex += "<Balance>".length();
                            String balance = data.substring(currentIndex, data.indexOf("</Balance>"));
                            Log.d("MJM", "Balance: " + balance);
                            // processTrack2Payment reads the balance from this reference number
                            // field.
                            ret.setReferenceNo(balance);
                            currentIndex = data.indexOf("<ApprovalAmount>");
                            if (currentIndex >= 0) {
                                currentIndex += "<ApprovalAmount>".length();
                                String approvedAmount = data.substring(currentIndex,
                                        data.indexOf("</ApprovalAmount>"));
                                // On approval, the approved amount is carried in the error message
                                // field.
                                ret.setErrorMessage(approvedAmount);
                                ret.setComplete(true);
                                ret.setPaymentMethod(PaymentMethod.LOYALTY);
                            } else {
                                Log.e("MJM", "Response code was approved, but no approval amount was found!");
                                ret.setComplete(false);
                                ret.setErrorCode(-1);
                                ret.setErrorMessage("XML parsing error, no approval amount found!");
                            }
                        } else {
                            Log.e("MJM", "Response code was approved, but no balance was found!");
                            ret.setComplete(false);
                            ret.setErrorCode(-1);
                            ret.setErrorMessage("XML parsing error, no balance found!");
                        }
                    } else {
                        Log.e("MJM", "Response code was approved, but no approval code was found!");
                        ret.setComplete(false);
                        ret.setErrorCode(-1);
                        ret.setErrorMessage("XML parsing error, no approval code found!");
                    }
                } else {
                    ret.setComplete(false);
                    // Declines use -2, distinct from the -1 of transport and parsing failures;
                    // processTrack2Payment treats both as failed.
                    ret.setErrorCode(-2);
                    ret.setPaymentMethod(PaymentMethod.LOYALTY);
                    currentIndex = data.indexOf("<ResponseMessage>");
                    if (currentIndex >= 0) {
                        currentIndex += "<ResponseMessage>".length();
                        ret.setErrorMessage("Declined: "
                                + data.substring(currentIndex, data.indexOf("</ResponseMessage>")));
                    } else {
                        ret.setErrorMessage("Unknown gateway error");
                    }
                }
            }
        } else {
            ret.setComplete(false);
            ret.setErrorCode(-1);
            ret.setErrorMessage("Invalid XML returned by gateway");
            Log.e("MJM", "No response code tag found in response from gateway!");
        }
    }
}
