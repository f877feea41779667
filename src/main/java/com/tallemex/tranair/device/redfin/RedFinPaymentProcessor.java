/*
 * Charges a swiped card against the RedFin gateway and blocks until the gateway answers or 60
 * seconds pass. processTrack2Payment pulls the card number and expiry from track 2 text and uses
 * the card prefix to pick credit or loyalty processing. Each path builds URL-encoded form fields
 * and passes them to sendPayment. sendPayment queues the request on the shared comm system. Its
 * listener parses the XML reply into a PaymentResult and calls signalDone, while the calling
 * thread waits on this object's monitor.
 */
package com.tallemex.tranair.device.redfin;

import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.SendParcel;
import com.tallemex.comm_system.SendResultListener;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.XmlUtils;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.payment.PaymentMethod;
import com.tallemex.tranair.payment.PaymentProcessor;
import com.tallemex.tranair.payment.PaymentResult;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RedFinPaymentProcessor implements PaymentProcessor {

    private static final String TAG = "TranAir - Redfin";
    private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";
    /**
     * The value is in milliseconds. sendPayment uses it as the total wait budget, not a per-wakeup
     * wait.
     */
    private static final int TRANSACTION_TIMEOUT = 1000 * 60; // 60 seconds

    public RedFinPaymentProcessor() {
    }

    @Override
    public PaymentResult processTrack2Payment(final String track2Data, BigDecimal amount,
            final BigDecimal surcharge) throws IndexOutOfBoundsException, NullPointerException {
        // amount and surcharge must be non-null, or this log line throws before any parsing.
        Log.d(TAG, "Fare amount: " + amount.toPlainString() + " Voucher Fee: "
                + surcharge.toPlainString());
        final PaymentResult result;
        // The track needs at least two characters, or substring throws. For example,
        // ";1234=2512101?" becomes "1234=2512101".
        String magData = track2Data.substring(1, track2Data.length() - 1); // strip off first char
                                                                           // and last char
        String cardNo, expDate;
        int pos = magData.indexOf("="); // position of = within track2 data
        if (pos != -1) { // found
            cardNo = trimAtNull(magData.substring(0, pos)); // card number before the separator
            // The track holds YYMM right after '=', and this swaps it to MMYY. For "1234=2512101",
            // pos is 4, the slice at 7..9 is "12" and the slice at 5..7 is "25", giving "1225".
            expDate = magData.substring(pos + 3, pos + 5) + magData.substring(pos + 1, pos + 3); // swap
                                                                                                 // the
                                                                                                 // two
                                                                                                 // date
                                                                                                 // fields
        } else if (magData.startsWith("C<", 0)) {
            // This layout needs at least 25 characters. The card sits at 2..18, the date at 21..25
            // is swapped the same way, and magData is rebuilt as card, then '=', then the rest
            // from index 21.
            cardNo = trimAtNull(magData.substring(2, 18)); // card number at fixed positions
            expDate = magData.substring(23, 25) + magData.substring(21, 23); // swap the two date
                                                                             // fields
            magData = trimAtNull(magData.substring(2, 18)) + "="
                    + trimAtNull(magData.substring(21, magData.length()));
        } else {
            // With no separator and no "C<" prefix, the whole stripped text becomes the card
            // number and the expiry is left empty.
            cardNo = magData;
            expDate = "";
        }

        Pattern p = Pattern.compile("^8928"); // loyalty

        Matcher m = p.matcher(cardNo);
        /*
         * Here the conditional attempts to determine if the card is a loyalty / stored value card.
         * If the card number starts with 8928, it is a loyalty card and will take RedFin's schedule
         * for processing a loyalty card.
         */
        if (!m.find()) { // credit card transaction
            // A credit card is charged the full amount. The surcharge is left out only on the
            // loyalty path, which also sends an empty expiry.
            result = processCreditCard(track2Data, magData, cardNo, expDate, amount);
        } else {
            result = processLoyaltyCard(track2Data, magData, cardNo, "", amount
                    .subtract(surcharge));
        }
        return result;
    }

    /**
     * Cuts the string at the first NUL character, so "1234\0\0" gives "1234". A string with no NUL
     * is returned unchanged.
     */
    private static String trimAtNull(String in) {
        int i = in.indexOf(0);
        if (i >= 0) {
            return in.substring(0, i);
        }
        return in;
    }

    /**
     * Drops the '=' and replaces each later character with '_'. For example, "1234=2512" gives
     * "1234____", with four underscores for the four characters after '='. Without '=' the input
     * is returned as is.
     */
    private static String underscore(String in) {
        int i = in.indexOf("=");
        if (i != -1) {
            String out = in.substring(0, i);
            for (int k = i + 1; k < in.length(); k++) {
                out += "_";
            }
            return out;
        }
        return in;
    }

    private PaymentResult processCreditCard(String track2Data, String magData, String cardNo,
            String expDate, BigDecimal amount) {
        final String orderId = generateOrderId();
        final PaymentResult result = new PaymentResult();
        result.setPaymentMethod(PaymentMethod.CREDIT);
        result.setOrderNo(orderId);

        // A LinkedHashMap keeps insertion order, so getFormData writes the fields in exactly this
        // order.
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("UserName", TranAirSettings.getPaymentUser());
        values.put("Password", TranAirSettings.getPaymentPassword());
        values.put("TransType", "Sale");
        values.put("CardNum", cardNo);
        values.put("ExpDate", expDate);
        values.put("NameOnCard", "");
        values.put("MagData", magData);
        values.put("Amount", amount.toPlainString());
        values.put("ExtData", "");
        // Takes the driver name text before its first '-'. For example, "D17-north" gives "D17",
        // and a name with no '-' is used whole.
        values.put("InvNum", TranAirSettings.getDriverName().split("-")[0]);
        values.put("PNRef", "");
        values.put("Zip", "");
        values.put("Street", "");
        values.put("CVNum", "");
        byte[] data = getFormData(values);
        String redfin_url;
        Log.i(TAG, "trying credit card redfin transaction");
        redfin_url = "https://secure.redfinnet.com/smartpayments/transact.asmx/ProcessCreditCard";
        return sendPayment(redfin_url, data, track2Data, magData, PaymentMethod.CREDIT);
    }

    private PaymentResult processLoyaltyCard(String track2Data, String magData, String cardNo,
            String expDate, BigDecimal amount) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("UserName", TranAirSettings.getPaymentUser());
        values.put("Password", TranAirSettings.getPaymentPassword());
        values.put("TransType", "Redeem");
        values.put("CardNum", cardNo);
        values.put("ExpDate", expDate);
        // The gift-card request masks every character after the separator instead of sending it.
        values.put("MagData", underscore(magData));
        values.put("Amount", amount.toPlainString());
        values.put("ExtData", "");
        values.put("InvNum", TranAirSettings.getDriverName().split("-")[0]);
        values.put("PNRef", "");
        byte[] data = getFormData(values);

        final String orderId = generateOrderId();
        final PaymentResult result = new PaymentResult();
        result.setPaymentMethod(PaymentMethod.LOYALTY);
        result.setOrderNo(orderId);
        result.setCardNo(cardNo);
        String redfin_url;
        Log.i(TAG, "trying loyalty card redfin transaction");
        redfin_url = "https://secure.redfinnet.com/smartpayments/transact.asmx/ProcessGiftCard";
        return sendPayment(redfin_url, data, track2Data, magData, PaymentMethod.LOYALTY);
    }

    private PaymentResult sendPayment(String redfin_url, byte[] data, final String track2Data,
            final String magData, PaymentMethod method) {
        final String orderId = generateOrderId();
        final PaymentResult result = new PaymentResult();
        result.setPaymentMethod(method);
        result.setOrderNo(orderId);
        // A one-element array lets the anonymous listener flip a flag that this method then reads.
        // The flag is only written and read under this object's monitor.
        final boolean[] done = new boolean[1];
        SendParcel toSend = new SendParcel();
        toSend.sendData = new DataParcel(data, redfin_url);
        toSend.listeners = new ArrayList<SendResultListener>(1);
        toSend.listeners.add(new SendResultListener() {
            @Override
            public void onSendSuccess(DataParcel data, byte[] response) {
                // The "\\A" delimiter makes next() return the whole response as one token. An
                // empty response makes next() throw NoSuchElementException.
                Scanner s = new Scanner(new ByteArrayInputStream(response)).useDelimiter("\\A");
                String xml = s.next();
                s.close();
                Log.d("XML", new String(xml));
                Document doc;
                try {
                    doc = XmlUtils.parseXmlString(new String(xml));
                } catch (Exception ex) {
                    Log.e(TAG, "error parsing xml", ex);
                    result.setErrorMessage("Error parsing gateway response");
                    signalDone(done);
                    return;
                }

                Element root = doc.getDocumentElement();
                String res = XmlUtils.getValue(root, "Result");
                String resMsg = XmlUtils.getValue(root, "RespMSG");

                // Only a Result of "0" counts as approval. For example, Result "12" with RespMSG
                // "Declined" is recorded as "Transaction Failed: Declined(12)".
                if (!res.equals("0")) {
                    Log.i(TAG, "Transaction Failed");
                    result.setErrorMessage("Transaction Failed: " + resMsg + "(" + res + ")");
                } else {
                    result.setComplete(true);
                    // The raw track is tried first. If it has no usable '=' and contains 'C', the
                    // rebuilt "C<" magData, which does hold '=', is tried instead. An approved
                    // result can still carry an error message when neither yields a card number.
                    String tempCardNo = getElidedCardNo(track2Data);
                    if (tempCardNo == null) {
                        if (track2Data.contains("C")) {
                            tempCardNo = getElidedCardNo(magData);
                            result.setCardNo(tempCardNo);
                            if (tempCardNo == null) {
                                Log.i(TAG, "Null card number AFTER successful transaction!");
                                result.setErrorMessage("Null card number after gateway approval!");
                                result.setComplete(true);
                            }
                        } else {
                            Log.i(TAG, "Null card number AFTER successful transaction!");
                            result.setErrorMessage("Null card number after gateway approval!");
                            result.setComplete(true);
                        }
                    } else {
                        result.setCardNo(tempCardNo);
                    }
                    String referenceNumber = XmlUtils.getValue(root, "PNRef");
                    Log.i(TAG, "Ref #:" + referenceNumber);
                    result.setReferenceNo(referenceNumber);
                    String authorizationNumber = XmlUtils.getValue(root, "AuthCode");
                    Log.i(TAG, "Auth #:" + authorizationNumber);
                    result.setAuthorizationNo(authorizationNumber);
                }
                signalDone(done);
            }

            @Override
            public void onSendError(ErrorParcel error, byte[] response) {
                result.setErrorMessage(error.errorString);
                signalDone(done);
            }
        });
        // sendPayment reads no return value from send; the only result comes through the listener
        // above. If the listener finishes before the wait starts, done[0] is already true and the
        // loop is skipped.
        TACommSystem.getInstance(null).send(toSend);
        synchronized (this) {
            // The remaining time is recomputed from a fixed deadline after each wakeup. That way,
            // early or repeated wakeups never stretch the total wait past 60 seconds.
            long deadline = System.currentTimeMillis() + TRANSACTION_TIMEOUT;
            try {
                long remaining = TRANSACTION_TIMEOUT;
                while (!done[0] && remaining > 0) {
                    wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                Log.i(TAG, "Interrupted while waiting for transaction");
            }
            // A separate result object carries the timeout message. Any late listener call then
            // writes into result, which is no longer returned.
            if (!done[0]) {
                done[0] = true;
                PaymentResult timedOut = new PaymentResult();
                timedOut.setPaymentMethod(method);
                timedOut.setOrderNo(orderId);
                timedOut.setErrorMessage("Sending Transaction Timed Out!");
                return timedOut;
            }
        }
        return result;
    }

    /** Marks the transaction answered and wakes sendPayment's wait. */
    private synchronized void signalDone(boolean[] done) {
        // This runs under the same monitor that sendPayment waits on, so the waiting thread sees
        // the flag change when notifyAll wakes it.
        done[0] = true;
        notifyAll();
    }

    /**
     * Joins the entries as key=value pairs separated by '&'. Keys are written raw, only values are
     * encoded, and a null value gives "key=". For example, {A:"x y", B:""} gives "A=x+y&B=".
     */
    private static byte[] getFormData(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> each : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(each.getKey());
            sb.append("=");
            if (each.getValue() != null) {
                sb.append(encodeValue(each.getValue()));
            }
        }
        String s = sb.toString();
        return s.getBytes();
    }

    /**
     * Every Java platform must support UTF-8, so the fallback to the raw value is not reached in
     * practice.
     */
    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Builds the unit id, a dash and fourteen digits of local time down to the second, so two
     * calls in the same second give equal ids. A new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String generateOrderId() {
        DateFormat timestampFormat = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US);
        return TranAirSettings.getUnitId() + "-" + timestampFormat.format(new Date());
    }

    /**
     * Keeps the four characters just before the first '='. For example, "1234567890123456=25"
     * gives "**** **** **** 3456". Returns null when there is no '=' or fewer than four characters
     * come before it.
     */
    private static String getElidedCardNo(String track2Data) {
        String cardNo;
        int pos = track2Data.indexOf("=");
        if (pos != -1 && pos >= 4) {
            cardNo = "**** **** **** " + track2Data.substring(pos - 4, pos);
        } else {
            cardNo = null;
        }
        return cardNo;
    }
}
