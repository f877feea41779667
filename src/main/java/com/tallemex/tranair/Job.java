package com.tallemex.tranair;

import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.payment.PaymentMethod;
import com.tallemex.tranair.payment.PaymentResult;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A job whose addresses, fare and GAC flag are parsed from its description text. Money getters
 * treat unset amounts as zero.
 */
public class Job {

	/**
	 * Shared formatter producing time of day only, for example "14:05", with no date part.
	 */
	private static final SimpleDateFormat timestamp = new SimpleDateFormat(
			"HH:mm", Locale.US);

	/**
	 * Split credit bounds: credit must exceed the surcharge by a cent and leave at least a cent of
	 * the total.
	 */
	private static final BigDecimal ONE_CENT = new BigDecimal("0.01");

	private String jobNo = "";
	private JobStatus status = JobStatus.NEW;

	private String description;
	private String voucherNo;
	private String startMileage;
	private String endMileage;
	private String pickupName;
	private String pickupLandmark;
	private String dropoffLandmark;
	private String pickupComment;
	private String dropoffComment;

	private int passengerCount = 1;
	private BigDecimal fare;
	private BigDecimal surcharge;
	private BigDecimal toll;
	private BigDecimal tip;
	private BigDecimal meterExtras;

	private String splitVoucherNumber;
	private PaymentMethod splitPaymentMethod;

	private UsAddress pickupAddress;
	private UsAddress dropoffAddress;
	private boolean isGACJob = false;
	private boolean wheelchairJob;

	private boolean multiJob;

	private boolean paymentOnly;

	private BigDecimal creditAmount;
	private String startTimestamp;
	private PaymentResult paymentResult;

	/**
	 * A null description is rejected before parsing. jobNo stays "" with this constructor.
	 */
	public Job(String description) {
		if (description == null) {
			throw new NullPointerException();
		}
		this.description = description;
		parseDescription();
	}

	public Job(String jobNo, String description) {
		if (jobNo == null || description == null) {
			throw new NullPointerException();
		}
		this.jobNo = jobNo;
		this.description = description;
		parseDescription();
	}

	/**
	 * Returns the Time at which this Job began (i.e. JobStatus.LOADED)
	 * 
	 * @return Time in Format of HH:mm. Will only return a Time if the Job has
	 *         been started. Else, you simply end up with null.
	 */
	public String getStartTimestamp() {
		return startTimestamp;
	}

	public BigDecimal getCreditAmount() {
		// With no split set, the whole total goes on credit.
		return creditAmount == null ? getTotal() : creditAmount;
	}

	/**
	 * Example: surcharge 1.50 gives a minimum of 1.51.
	 */
	public BigDecimal getMinCreditAmount() {
		return getSurcharge().add(ONE_CENT);
	}

	/**
	 * Example: total 20.00 gives a maximum of 19.99.
	 */
	public BigDecimal getMaxCreditAmount() {
		return getTotal().subtract(ONE_CENT);
	}

	public void setCreditAmount(BigDecimal amount) {
		// Zero clears the split. Any other amount must lie in [min, max]. With surcharge 1.50 and
		// total 20.00, 1.51 to 19.99 is accepted.
		if (amount.compareTo(BigDecimal.ZERO) == 0) {
			creditAmount = null;
		} else {
			if (amount.compareTo(getMinCreditAmount()) < 0
					|| amount.compareTo(getMaxCreditAmount()) > 0) {
				throw new IllegalArgumentException("amount=" + amount + " min="
						+ getMinCreditAmount() + " max=" + getMaxCreditAmount());
			}
			// setScale without a rounding mode throws ArithmeticException for more than two
			// decimals (5.005). It pads shorter values (5.1 becomes 5.10).
			creditAmount = amount.setScale(2);
		}
	}

	public BigDecimal getSplitAmount() {
		// Call only when hasSplit() is true. Example: total 20.00 with credit 12.50 leaves 7.50.
		return getTotal().subtract(creditAmount);
	}

	public boolean hasSplit() {
		return creditAmount != null;
	}

	/**
	 * All three split fields are reset together so no stale split method or voucher survives.
	 */
	public void clearSplit() {
		creditAmount = null;
		splitPaymentMethod = null;
		splitVoucherNumber = null;
	}

	public PaymentMethod getSplitPaymentMethod() {
		return splitPaymentMethod;
	}

	public void setSplitPaymentMethod(PaymentMethod method) {
		splitPaymentMethod = method;
	}

	public String getSplitVoucherNumber() {
		return splitVoucherNumber;
	}

	public void setSplitVoucherNumber(String voucher) {
		splitVoucherNumber = voucher;
	}

	public void setMultiJob(Boolean multiJob) {
		// Unboxing a null Boolean here throws NullPointerException.
		this.multiJob = multiJob;
	}

	public boolean isMultiJob() {
		return multiJob;
	}

	// ----- accessor methods -----

	public String getJobNo() {
		return jobNo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Reparses. A description that is neither a flag trip nor holds "^" leaves earlier parsed
		// fields as they were.
		this.description = description;
		parseDescription();
	}

	public UsAddress getPickupAddress() {
		return pickupAddress;
	}

	public void setPickupAddress(UsAddress pickupAddress) {
		this.pickupAddress = pickupAddress;
	}

	public String getPickupName() {
		return pickupName != null ? pickupName : "";
	}

	public String getPickupLandmark() {
		return pickupLandmark != null ? pickupLandmark : "";
	}

	public String getPickupComment() {
		return pickupComment != null ? pickupComment : "";
	}

	public UsAddress getDropoffAddress() {
		return dropoffAddress;
	}

	public void setDropoffAddress(UsAddress dropoffAddress) {
		this.dropoffAddress = dropoffAddress;
	}

	public String getDropoffLandmark() {
		return dropoffLandmark != null ? dropoffLandmark : "";
	}

	public String getDropoffComment() {
		return dropoffComment != null ? dropoffComment : "";
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
		// Only LOADED stamps the start time, and setting LOADED again overwrites it.
		if (status == JobStatus.LOADED) {
			startTimestamp = timestamp.format(new Date());
		}
	}

	public boolean isGACJob() {
		return isGACJob;
	}

	public String getStatusDescription() {
		String s;
		switch (status) {
			case ACCEPTED:
				s = "Job Accepted";
				break;
			case COMPLETE:
				s = "Job Complete";
				break;
			case LOADED:
				s = "Job Loaded";
				break;
			case OFFERED:
				s = "Job Offered";
				break;
			case SOON_TO_CLEAR:
				s = "Job Soon To Clear";
				break;
			default:
				// Other statuses show the enum name, for example "NO_SHOW".
				s = status.toString();
				break;
		}
		return s;
	}

	public BigDecimal getFare() {
		return fare != null ? fare : BigDecimal.ZERO;
	}

	public void setFare(BigDecimal fare) {
		this.fare = fare;
	}

	public BigDecimal getSurcharge() {
		return surcharge != null ? surcharge : BigDecimal.ZERO;
	}

	public void setSurcharge(BigDecimal surcharge) {
		this.surcharge = surcharge;
	}

	public void addSurcharge(BigDecimal surcharge) {
		this.surcharge = BigDecimal.ZERO.add(surcharge);
	}

	public BigDecimal getToll() {
		return toll != null ? toll : BigDecimal.ZERO;
	}

	public void setToll(BigDecimal toll) {
		this.toll = toll;
	}

	public BigDecimal getTip() {
		return tip != null ? tip : BigDecimal.ZERO;
	}

	public void setTip(BigDecimal tip) {
		this.tip = tip;
	}

	public PaymentResult getPaymentResult() {
		// Created on first use so the payment method accessors never see a null result.
		if (paymentResult == null) {
			paymentResult = new PaymentResult();
		}
		return paymentResult;
	}

	public void setPaymentResult(PaymentResult paymentResult) {
		this.paymentResult = paymentResult;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setMileage(String mileage) {
		// The first call sets the start reading and the second sets the end. Later calls are
		// ignored.
		if (startMileage == null) {
			startMileage = mileage;
		} else if (endMileage == null) {
			endMileage = mileage;
		}
	}

	public String getMileage() {
		// If both startMileage and endMileage are not null, subtract the start
		// from the end to get the mileage difference. If not, simply return an
		// empty string
		String s;
		// Example: start "1000.5", end "1012.0" gives "11.5". A non-numeric reading throws
		// NumberFormatException.
		if (startMileage != null && endMileage != null) {
			BigDecimal start = new BigDecimal(startMileage.trim());
			BigDecimal end = new BigDecimal(endMileage.trim());
			s = end.subtract(start).toString();
		} else {
			s = "";
		}
		return s;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		getPaymentResult().setPaymentMethod(paymentMethod);
	}

	public PaymentMethod getPaymentMethod() {
		return getPaymentResult().getPaymentMethod();
	}

	public boolean isPaymentOnly() {
		return paymentOnly;
	}

	public void setPaymentOnly() {
		paymentOnly = true;
		// Stamps the start time the same way setStatus(LOADED) does.
		startTimestamp = timestamp.format(new Date());
	}

	public BigDecimal getTotal() {
		// Sum of fare, toll, tip, surcharge and meter extras, skipping unset ones. Example: 12.00
		// + 2.00 + 3.00 + 1.50 = 18.50.
		BigDecimal result = BigDecimal.ZERO;
		if (fare != null) {
			result = result.add(fare);
		}
		if (toll != null) {
			result = result.add(toll);
		}
		if (tip != null) {
			result = result.add(tip);
		}
		if (surcharge != null) {
			result = result.add(surcharge);
		}
		if (meterExtras != null) {
			result = result.add(meterExtras);
		}
		return result;
	}

	// ----- private methods -----

	/** Parses the description of this job into address and fare information. */
	private void parseDescription() {
		// Case-insensitive match. A flag trip only sets both addresses; the other parsed fields
		// are left as they were.
		if (description.toUpperCase(Locale.US).equals("FLAG TRIP")) {
			pickupAddress = new UsAddress("Flag Trip");
			dropoffAddress = new UsAddress("Flag Trip");
		} else if (description.indexOf("^") != -1) {
			// Split pickup and dropoff information into its own arrays
			String[] addresses = description.split("\\^");
			// Sections split on "^": 0 is pickup lines, 1 is dropoff lines, 2 is a fare in cents
			// or a GAC flag, and 3 may be a GAC flag.
			if (addresses != null && addresses.length > 1) {
				String[] pickupSection = addresses[0].split("\n"); // pickup
				String[] dropoffSection = addresses[1].split("\n"); // dropoff
				String pickupName = null;
				String pickupLandmark = null;
				String dropoffLandmark = null;
				String pickupAddress = "";
				String dropoffAddress = "";
				String pickupComment = "";
				String dropoffComment = "";
				int sizeOfArray = pickupSection.length;

				// "GRAB-A-CAB" in the first pickup line marks a GAC job.
				if (pickupSection[0].contains("GRAB-A-CAB")) {
					// Set the isGACJob field to true
					isGACJob = true;
				}

				pickupName = pickupSection[1];

				// A line holding "..." is truncated and its last three characters are dropped. The
				// count and the "..." positions decide which of landmark, address and comment
				// exist. Unlisted counts leave the address empty.
				switch (sizeOfArray) {
					case 4: // Pickup landmark is not present
						pickupAddress = pickupSection[2] + "\n"
								+ pickupSection[3];
						break;
					case 5: // Pickup landmark and address. OR... address
							// is trunc and followed by comments. OR... no
							// pickup landmark and no comments
						if (pickupSection[2].contains("...")) { // first case
							// One pickup landmark is present and one
							// of the address lines is trunc
							pickupLandmark = pickupSection[2];
							// Example: "Airport..." becomes "Airport".
							pickupLandmark = pickupLandmark.substring(0,
									pickupLandmark.length() - 3);
							pickupAddress = pickupSection[3] + "\n"
									+ pickupSection[4];
						} else if (pickupSection[3].contains("...")) { // second
																		// case
							// No pickup landmark, address is trunc,
							// followed by comments
							pickupAddress = pickupSection[2] + "\n"
									+ pickupSection[3];
							pickupAddress = pickupAddress.substring(0,
									pickupAddress.length() - 3);
							pickupComment = pickupSection[4];
						} else { // third case
							// No pickup landmark, no address trunc, no
							// comments trunc
							pickupAddress = pickupSection[2] + " "
									+ pickupSection[3] + "\n"
									+ pickupSection[4];
						}
						break;
					case 6: // Pickup landmark, comments and one address line are
							// trunc. OR... pickup landmark and both address
							// lines. OR... no pickup landmark, both address
							// lines and comments are trunc
						if (pickupSection[2].contains("...")
								&& pickupSection[4].contains("...")) { // first
																		// case
							// Pickup landmark, comment, and one address
							// line is trunc
							pickupLandmark = pickupSection[2];
							pickupLandmark = pickupLandmark.substring(0,
									pickupLandmark.length() - 3);
							pickupAddress = pickupSection[3] + "\n"
									+ pickupSection[4];
							pickupAddress = pickupAddress.substring(0,
									pickupAddress.length() - 3);
							pickupComment = pickupSection[5];
						} else if (pickupSection[2].contains("...")) { // second
																		// case
							// Pickup landmark and both address lines, no
							// comments
							pickupLandmark = pickupSection[2];
							pickupLandmark = pickupLandmark.substring(0,
									pickupLandmark.length() - 3);
							pickupAddress = pickupSection[3] + " "
									+ pickupSection[4] + "\n"
									+ pickupSection[5];
						} else if (pickupSection[4].contains("...")) { // third
																		// case
							// No pickup landmark, both address lines, and
							// comment is trunc
							pickupAddress = pickupSection[2] + " "
									+ pickupSection[3] + "\n"
									+ pickupSection[4];
							pickupAddress = pickupAddress.substring(0,
									pickupAddress.length() - 3);
							pickupComment = pickupSection[5];
						}
						break;
					case 7: // Pickup landmark, both address lines, and comments
							// are all trunc
						pickupLandmark = pickupSection[2];
						pickupLandmark = pickupLandmark.substring(0,
								pickupLandmark.length() - 3);
						pickupAddress = pickupSection[3] + " "
								+ pickupSection[4] + "\n" + pickupSection[5];
						pickupAddress = pickupAddress.substring(0,
								pickupAddress.length() - 3);
						pickupComment = pickupSection[6];
						break;
				}

				switch (dropoffSection.length) {
					case 3: // Dropoff landmark and comments are not present
						dropoffAddress = dropoffSection[1] + "\n"
								+ dropoffSection[2];
						break;
					case 4: // Dropoff landmark OR comments is present and one of
							// the address lines is trunc
						if (dropoffSection[1].contains("...")) { // first case
							// Dropoff landmark and one of address lines is
							// trunc
							dropoffLandmark = dropoffSection[1];
							dropoffLandmark = dropoffLandmark.substring(0,
									dropoffLandmark.length() - 3);
							dropoffAddress = dropoffSection[2] + "\n"
									+ dropoffSection[3];
						} else if (dropoffSection[2].contains("...")) { // second
																		// case
							// Address is trunc and comment is trunc
							dropoffAddress = dropoffSection[1] + "\n"
									+ dropoffSection[2];
							dropoffAddress = dropoffAddress.substring(0,
									dropoffAddress.length() - 3);
							dropoffComment = dropoffSection[3];
						} else { // third case
							// One of the address lines is trunc and no comments
							// are present
							dropoffAddress = dropoffSection[1] + " "
									+ dropoffSection[2] + "\n"
									+ dropoffSection[3];
						}
						break;
					case 5: // Dropoff landmark, comments, and one address line
							// are trunc OR... one address line and comments
							// are trunc
						if (dropoffSection[1].contains("...")
								&& dropoffSection[3].contains("...")) { // first
																		// case
							// Dropoff landmark, comments, and one address
							// line are trunc
							dropoffLandmark = dropoffSection[1];
							dropoffLandmark = dropoffLandmark.substring(0,
									dropoffLandmark.length() - 3);
							dropoffAddress = dropoffSection[2] + "\n"
									+ dropoffSection[3];
							dropoffAddress = dropoffAddress.substring(0,
									dropoffAddress.length() - 3);
							dropoffComment = dropoffSection[4];
						} else if (dropoffSection[1].contains("...")) { // second
																		// case
							// Dropoff landmark and both address lines, no
							// comments
							dropoffLandmark = dropoffSection[1];
							dropoffLandmark = dropoffLandmark.substring(0,
									dropoffLandmark.length() - 3);
							dropoffAddress = dropoffSection[2] + " "
									+ dropoffSection[3] + "\n"
									+ dropoffSection[4];
						} else if (dropoffSection[3].contains("...")) { // third
																		// case
							// One address line and comments are trunc
							dropoffAddress = dropoffSection[1] + " "
									+ dropoffSection[2] + "\n"
									+ dropoffSection[3];
							dropoffAddress = dropoffAddress.substring(0,
									dropoffAddress.length() - 3);
							dropoffComment = dropoffSection[4];
						}
						break;
					case 6: // Dropoff landmark, comments, and address are all
							// trunc
						dropoffLandmark = dropoffSection[1];
						dropoffLandmark = dropoffLandmark.substring(0,
								dropoffLandmark.length() - 3);
						dropoffAddress = dropoffSection[2] + " "
								+ dropoffSection[3] + "\n" + dropoffSection[4];
						dropoffAddress = dropoffAddress.substring(0,
								dropoffAddress.length() - 3);
						dropoffComment = dropoffSection[5];
						break;
				}

				// With three sections, the third is "GAC", "GACN" (not GAC), or a fare.
				if (addresses.length == 3) {
					// Check if the job contains either a Fare amount, or a GAC
					if (addresses[2].equals("GAC")) {
						// Set the isGACJob field to true
						isGACJob = true;
					} else if (addresses[2].equals("GACN")) {
						// Don't set the gac field to true
					} else {
						// Set the fare amount for the job
						try {
							// The fare arrives in cents. Example: "1250" becomes 12.50.
							fare = new BigDecimal(addresses[2])
									.movePointLeft(2);
						} catch (NumberFormatException e) {
							// An unparseable fare is logged and the previous fare is kept.
							Log.w("Job", e);
						}
					}
				} else if (addresses.length == 4) {
					// Check the last element of the array for "GAC" - this
					// indicates this is a GAC job
					if (addresses[3].equals("GAC")) {
						// Set the isGACJob field to true
						isGACJob = true;
					}
					// Set the fare amount for the job
					try {
						fare = new BigDecimal(addresses[2]).movePointLeft(2);
					} catch (NumberFormatException e) {
						Log.w("Job", e);
					}
				}

				// "payment=false" anywhere in the description, in any case, overrides every GAC
				// marker above.
				if (description.toLowerCase(Locale.US).contains("payment=false")) {
					isGACJob = false;
				}

				// Set the pickup and dropoff address in this job
				this.pickupName = pickupName;
				this.pickupLandmark = pickupLandmark;
				this.dropoffLandmark = dropoffLandmark;
				this.pickupAddress = new UsAddress(pickupAddress);
				this.dropoffAddress = new UsAddress(dropoffAddress);
				this.pickupComment = pickupComment;
				this.dropoffComment = dropoffComment;

				Log.d("BWNJ", "fare == " + fare);
			}
		}

	}

	public void setIsWheelchairJob(boolean wheelchair) {
		wheelchairJob = wheelchair;
	}

	public boolean isWheelchairJob() {
		return wheelchairJob;
	}

	public void setPassengerCount(int passengerCount) {
		this.passengerCount = passengerCount;
	}

	public int getPassengerCount() {
		return passengerCount;
	}

	public void setMeterExtras(BigDecimal meterExtras) {
		this.meterExtras = meterExtras;
	}

	public BigDecimal getMeterExtras() {
		return meterExtras != null ? meterExtras : BigDecimal.ZERO;
	}
}
