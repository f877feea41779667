/*
 * Serializes a finished job into one of two XML receipt request documents, a customer one or a
 * fleet one, and returns it as a string. Both static methods follow the same path. Each writes a
 * UTF-8 standalone document into an in-memory writer and adds the destination address, a local
 * timestamp, the unit id, the pickup and dropoff descriptions and the job number. Then comes a
 * payment block of amounts with an auth code and last-four pair, followed by driver details read
 * from TranAirSettings. The fleet request adds MOR_ID and a passenger name and leaves out the
 * driver number. Each method returns null when the address is null or the serializer throws.
 */
package com.tallemex.tranair;

import android.util.Xml;

import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.payment.PaymentResult;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ReceiptEndpoint {

	/**
	 * The private constructor leaves the static methods as the only way to use the class.
	 */
	private ReceiptEndpoint() {}

	/**
	 * Builds the XML for a customer receipt request.
	 *
	 * @param job Job details to format
	 * @param address address/phone to send receipt to
	 * @return null if failed, otherwise the XML
	 */
	public static String buildCustomerXml(final Job job, final String address) {
		// Stays null until the closing tags are written, so callers get either a complete document
		// or null and never a partial one.
		String ret = null;

		// A null address skips all work and yields null.
		if (address != null) {
			try {
				final XmlSerializer serializer = Xml.newSerializer();
				final StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				// startDocument must precede every tag, and passing true marks the declaration as
				// standalone.
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "receipt_request");

				serializer.startTag("", "email_sms");
				serializer.text(address);
				serializer.endTag("", "email_sms");

				// Built per call with Locale.US so digits do not follow the device locale, and
				// SimpleDateFormat instances are not shared between threads; HH is a 24-hour
				// clock, so 3:05 PM is written as 15:05.
				final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.US);
				final String timestamp = timestampFormat.format(new java.util.Date());

				serializer.startTag("", "timestamp");
				serializer.text(timestamp);
				serializer.endTag("", "timestamp");

				serializer.startTag("", "Unit_ID");
				serializer.text(TranAirSettings.getUnitId());
				serializer.endTag("", "Unit_ID");

				serializer.startTag("", "pickup");
				final UsAddress pickup = job.getPickupAddress();
				// A missing pickup is written as the literal "unknown" rather than an empty
				// element.
				if (pickup == null) {
					serializer.text("unknown");
				} else {
					serializer.text(pickup.getDescription());
				}
				serializer.endTag("", "pickup");

				serializer.startTag("", "dropoff");
				final UsAddress dropoff = job.getDropoffAddress();
				if (dropoff == null) {
					serializer.text("unknown");
				} else {
					serializer.text(dropoff.getDescription());
				}
				serializer.endTag("", "dropoff");

				serializer.startTag("", "job_number");
				serializer.text(job.getJobNo());
				serializer.endTag("", "job_number");

				serializer.startTag("", "payment");

				serializer.startTag("", "fare");
				// The fare shown includes meter extras, and toPlainString avoids exponent
				// notation; for example, fare 12.34 plus extras 1.00 is written as "13.34".
				serializer.text(job.getFare().add(job.getMeterExtras()).toPlainString());
				serializer.endTag("", "fare");

				serializer.startTag("", "tip");
				serializer.text(job.getTip().toPlainString());
				serializer.endTag("", "tip");

				serializer.startTag("", "tolls");
				serializer.text(job.getToll().toPlainString());
				serializer.endTag("", "tolls");

				serializer.startTag("", "surcharge");
				serializer.text(job.getSurcharge().toPlainString());
				serializer.endTag("", "surcharge");

				// The total is copied from the job rather than summed from the lines above.
				serializer.startTag("", "total");
				serializer.text(job.getTotal().toPlainString());
				serializer.endTag("", "total");

				final PaymentResult result = job.getPaymentResult();
				// Both values start empty, which is what CASH and any unlisted method leave in the
				// output.
				String authCode = "";
				String lastFour = "";

				switch (result.getPaymentMethod()) {
				case ACCOUNT:
					// Account payments report the voucher number as the auth code and no card
					// digits.
					authCode = job.getVoucherNo();
					break;
				case COMP:
					authCode = "comp/free";
					break;
				case CREDIT:
				case ROAMPAY:
				case DEBIT:
				case LOYALTY:
					// Card-style methods report details only once the payment result is complete;
					// otherwise the auth code becomes "incomplete" and last four stays empty.
					if (result.isComplete()) {
						authCode = result.getAuthorizationNo();
						lastFour = result.getCardNo();
						// Keeps the trailing four characters, so a 16-digit number ending in 4242
						// gives "4242"; a value of four or fewer characters is written whole.
						if (lastFour.length() > 4) {
							lastFour = lastFour.substring(lastFour.length() - 4);
						}
					} else {
						authCode = "incomplete";
					}
					break;
				case CASH:
				default:
					// NOP
					break;
				}

				// auth_code and last_four are written even when empty, so the payment block keeps
				// the same set of children for every method.
				serializer.startTag("", "auth_code");
				serializer.text(authCode);
				serializer.endTag("", "auth_code");

				serializer.startTag("", "last_four");
				serializer.text(lastFour);
				serializer.endTag("", "last_four");

				serializer.endTag("", "payment");

				serializer.startTag("", "driver_name");
				serializer.text(TranAirSettings.getDriverName());
				serializer.endTag("", "driver_name");

				serializer.startTag("", "driver_number");
				serializer.text(TranAirSettings.getDriverNumber());
				serializer.endTag("", "driver_number");

				serializer.endTag("", "receipt_request");
				serializer.endDocument();

				ret = writer.toString();
			} catch (IllegalArgumentException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			} catch (IllegalStateException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			} catch (IOException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			}
			// Reached only on success, where it logs the finished document at debug level.
			Log.d("EMAIL_RECEIPT", ret);
		}

		return ret;
	}

	/**
	 * Builds the XML for a fleet receipt request.
	 *
	 * @param job Job details to format
	 * @param address address/phone to send receipt to
	 * @return null if failed, otherwise the XML
	 */
	public static String buildFleetXml(final Job job, final String address) {
		// Follows the same contract as buildCustomerXml: null for a null address or a serializer
		// failure, otherwise the full document.
		String ret = null;

		if (address != null) {
			try {
				final XmlSerializer serializer = Xml.newSerializer();
				final StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.startDocument("UTF-8", true);
				// The root element differs from the customer request, and the body uses the
				// customer layout plus MOR_ID and name.
				serializer.startTag("", "fleet_receipt_request");

				serializer.startTag("", "email_sms");
				serializer.text(address);
				serializer.endTag("", "email_sms");

				final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.US);
				final String timestamp = timestampFormat.format(new java.util.Date());

				serializer.startTag("", "timestamp");
				serializer.text(timestamp);
				serializer.endTag("", "timestamp");

				serializer.startTag("", "MOR_ID");
				// With no swipe config, MOR_ID is the MagTek serial prefixed with "K3MT";
				// otherwise it is the terminal id from settings.
				if (TranAirSettings.getSwipeConfig().isEmpty()) {
					serializer.text("K3MT" + TranAirSettings.getMagTekSerial());
				} else {
					serializer.text(TranAirSettings.getElveRoTerminalId());
				}
				serializer.endTag("", "MOR_ID");

				serializer.startTag("", "Unit_ID");
				serializer.text(TranAirSettings.getUnitId());
				serializer.endTag("", "Unit_ID");

				serializer.startTag("", "pickup");
				final UsAddress pickup = job.getPickupAddress();
				if (pickup == null) {
					serializer.text("unknown");
				} else {
					serializer.text(pickup.getDescription());
				}
				serializer.endTag("", "pickup");

				serializer.startTag("", "dropoff");
				final UsAddress dropoff = job.getDropoffAddress();
				if (dropoff == null) {
					serializer.text("unknown");
				} else {
					serializer.text(dropoff.getDescription());
				}
				serializer.endTag("", "dropoff");

				serializer.startTag("", "job_number");
				serializer.text(job.getJobNo());
				serializer.endTag("", "job_number");

				serializer.startTag("", "payment");

				serializer.startTag("", "name");
				String name = job.getPickupName();
				// The pickup name is cut at the first '@' and then trimmed, so "Room 12 @ Lobby"
				// becomes "Room 12"; a name without '@' is only trimmed.
				final int idx = name.indexOf('@');
				if (idx != -1) {
					name = name.substring(0, idx);
				}
				serializer.text(name.trim());
				serializer.endTag("", "name");

				serializer.startTag("", "fare");
				serializer.text(job.getFare().add(job.getMeterExtras()).toPlainString());
				serializer.endTag("", "fare");

				serializer.startTag("", "tip");
				serializer.text(job.getTip().toPlainString());
				serializer.endTag("", "tip");

				serializer.startTag("", "tolls");
				serializer.text(job.getToll().toPlainString());
				serializer.endTag("", "tolls");

				serializer.startTag("", "surcharge");
				serializer.text(job.getSurcharge().toPlainString());
				serializer.endTag("", "surcharge");

				serializer.startTag("", "total");
				serializer.text(job.getTotal().toPlainString());
				serializer.endTag("", "total");

				final PaymentResult result = job.getPaymentResult();
				String authCode = "";
				String lastFour = "";

				switch (result.getPaymentMethod()) {
				case ACCOUNT:
					// The payment mapping matches the customer request: voucher for ACCOUNT,
					// "comp/free" for COMP, and auth plus last four for complete card payments.
					authCode = job.getVoucherNo();
					break;
				case COMP:
					authCode = "comp/free";
					break;
				case CREDIT:
				case ROAMPAY:
				case DEBIT:
				case LOYALTY:
					if (result.isComplete()) {
						authCode = result.getAuthorizationNo();
						lastFour = result.getCardNo();
						if (lastFour.length() > 4) {
							lastFour = lastFour.substring(lastFour.length() - 4);
						}
					} else {
						authCode = "incomplete";
					}
					break;
				case CASH:
				default:
					// NOP
					break;
				}

				serializer.startTag("", "auth_code");
				serializer.text(authCode);
				serializer.endTag("", "auth_code");

				serializer.startTag("", "last_four");
				serializer.text(lastFour);
				serializer.endTag("", "last_four");

				serializer.endTag("", "payment");

				serializer.startTag("", "driver_name");
				serializer.text(TranAirSettings.getDriverName());
				serializer.endTag("", "driver_name");

				// The fleet request closes after the driver name and carries no driver_number
				// element.
				serializer.endTag("", "fleet_receipt_request");
				serializer.endDocument();

				ret = writer.toString();
			} catch (IllegalArgumentException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			} catch (IllegalStateException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			} catch (IOException e) {
				Log.wtf("EMAIL_RECEIPT", e);
				return ret;
			}
			Log.d("EMAIL_RECEIPT", ret);
		}

		return ret;
	}

}
