/*
 * Keeps one shared record of a vehicle's state (status, booking, jobs, messages, zones and
 * position) and keeps it in step with the server. Outgoing actions go through send, which numbers
 * each command, wraps it in an XML envelope carrying the device and vehicle ids, and posts it over
 * HTTP. Payloads arrive at onReceive, are split into messages, and are handled one at a time by
 * messageReceived, which acknowledges each message and passes it to a process method for its
 * command. Those methods change jobs and status through setJobStatus and setStatus, which notify
 * listeners; booking, message, zone and reset events go out on new threads. The latest event of
 * each kind that found no listener is kept and replayed to the next listener added. The
 * no-argument getInstance returns null until the three-argument form has run.
 */
package com.tallemex.tranair;

import android.content.Context;
import android.location.LocationManager;

import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.OnReceiveListener;
import com.tallemex.comm_system.SendParcel;
import com.tallemex.comm_system.SendResultListener;
import com.tallemex.comm_system.android.HttpSendParcel;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.TranAirActionParams;
import com.tallemex.tranair.android.TranAirActivity;
import com.tallemex.tranair.client.Command;
import com.tallemex.tranair.client.Message;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.payment.PaymentIncompleteEvent;
import com.tallemex.tranair.payment.PaymentMethod;
import com.tallemex.tranair.payment.PaymentPendingEvent;
import com.tallemex.tranair.payment.PaymentResult;
import com.tallemex.tranair.zones.Zone;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.tamas.util.ListenerSupport;

/**
 * Represents the status and current booking/job information for a TranAir
 * equipped vehicle.
 */
public class Vehicle implements OnReceiveListener, SendResultListener {

    /** Tag used for logging */
    private static final String TAG = "TranAir";
    /** The singleton instance */
    private static Vehicle instance;

    /**
     * Accessor for singleton instance of this class.
     *
     * @param commSystem
     *            a comm system object for sending messages to the server
     * @param deviceId
     *            a string unique to this device (IMEI, unique hardware ID,
     *            etc)
     * @param unitId
     *            a unit identifier for this vehicle
     */
    public static synchronized Vehicle getInstance(TACommSystem commSystem,
            String deviceId, String unitId) {
        // The first call creates the singleton and later calls return it. A call with a different
        // unit id changes the id and runs reset, which also drops every registered listener
        // because reset replaces the listener lists. The comm system and device id passed on later
        // calls are ignored.
        if (instance == null) {
            instance = new Vehicle(commSystem, deviceId, unitId);
        } else if (!instance.unitId.equals(unitId)) {
            instance.unitId = unitId;
            instance.reset();
        }
        return instance;
    }

    public static synchronized Vehicle getInstance() {
        return instance;
    }

    /**
     * Builds the customer receipt XML for the job and address and posts it through the shared
     * TACommSystem instance to the endpoint from TranAirSettings. It does not use the vehicle
     * message envelope, and no listener is attached, so the result of the send never reaches this
     * class.
     */
    public static void sendReceipt(Job job, String addr) {
        String xml = ReceiptEndpoint.buildCustomerXml(job, addr);
        DataParcel data = new DataParcel(xml.getBytes(),
                TranAirSettings.getEndpoint("https://webservices.example/TA/endpoint.php"));
        SendParcel toSend = new SendParcel();
        toSend.sendData = data;
        HttpSendParcel httpParcel = new HttpSendParcel(toSend, 1);
        TACommSystem.getInstance(null).sendHttp(httpParcel);
    }

    /**
     * Same as sendReceipt, but with the fleet form of the receipt XML from ReceiptEndpoint.
     */
    public static void sendFleetReceipt(Job job, String addr) {
        String xml = ReceiptEndpoint.buildFleetXml(job, addr);
        DataParcel data = new DataParcel(xml.getBytes(),
                TranAirSettings.getEndpoint("https://webservices.example/TA/endpoint.php"));
        SendParcel toSend = new SendParcel();
        toSend.sendData = data;
        HttpSendParcel httpParcel = new HttpSendParcel(toSend, 1);
        TACommSystem.getInstance(null).sendHttp(httpParcel);
    }

    /**
     * Adds the distance to the odometer kept in TranAirSettings. getOdometerAsString later sends
     * that reading in tenths, so 12.34 goes out as 123.
     */
    public static void incrementOdometer(float distance) {
        float tempFloat = TranAirSettings.getOdometer() + distance;
        TranAirSettings.setOdometer(tempFloat);
    }

    /**
     * sendMessage checks this for null before use and drops the message when it is null.
     */
    private final TACommSystem commSystem;
    private final String deviceId;
    private String unitId;
    /**
     * Copy-on-write, so loops in getActiveJob, getJobs and getOfferedJob run over a snapshot that
     * jobs added or removed on the receive thread cannot disturb. Order is insertion order, and
     * getJob() treats index 0 as the current single job.
     */
    private final List<Job> jobs = new CopyOnWriteArrayList<Job>();
    /**
     * Newest first: processMessage and processStart push to the head with addFirst, which is why
     * the field is cast to LinkedList there.
     */
    private final List<VehicleMessage> messages = new LinkedList<VehicleMessage>();
    /**
     * Number for the next outgoing command. send post-increments it, so the first command after a
     * reset carries 0. Acks reuse the id of the received message instead.
     */
    private int nextMessageId;
    /**
     * Only setStatus writes this, so every change reaches the status listeners. It is null only
     * until the constructor's reset runs.
     */
    private VehicleStatus status;
    /**
     * The last message handled by messageReceived. The offer handlers compare against it to skip
     * an immediate repeat, and processStartMulti uses it to tell the first STARTM of a run from
     * the rest.
     */
    private Message previousMessage;

    /**
     * Zone and description set by parseBookingData. Both are empty when the vehicle is not booked
     * in, which getStatusDescription reports as not booked in.
     */
    private String bookedZone;
    private String bookedText;
    /**
     * Raw zone list text from the last ZONE or ZONEA message, returned unparsed by getZoneString.
     */
    private String zoneString;
    /**
     * Time of the last GPS update that was actually sent. It is read and written under the
     * object's monitor.
     */
    private long lastGpsUpdate;
    /**
     * Last position, speed and heading given to setLocation, formatted later by sendGpsUpdate.
     */
    private double lat;
    private double lng;
    private int speed;
    private int heading;
    /**
     * Zones the vehicle is in now. setLocation replaces the contents only when the new set
     * differs, and getZones hands out a copy.
     */
    private final Set<Zone> zones = new HashSet<Zone>();

    /**
     * reset rebuilds these lists empty, so listeners added before a reset get no further events.
     */
    private ListenerSupport<VehicleStatusListener> vehicleStatusListeners;
    private ListenerSupport<VehicleMessageListener> vehicleMessageListeners;
    private ListenerSupport<JobStatusListener> jobStatusListeners;

    /** When the status last changed */
    private long statusChangeTime;

    /**
     * True from start() until a START is processed, any send result arrives, or a reset runs.
     * While it is true, start() sends nothing, so repeated calls cannot queue several START
     * commands.
     */
    private boolean newStart;

    /**
     * Latest vehicle-status event that reached no listener. The firing code sets it before the
     * listener loop and clears it inside the loop, so it stays set only when the list was empty.
     * Only one is kept, so a newer missed event replaces an older one. addVehicleStatusListener
     * replays it.
     */
    private EventObject missedVehicleEvent;
    /**
     * Same scheme for job status events, replayed by addJobStatusListener.
     */
    private EventObject missedJobEvent;
    /**
     * Same scheme for message events, replayed by addVehicleMessageListener.
     */
    private VehicleMessageEvent missedVehicleMessageEvent;
    /**
     * Same scheme for reset events, replayed first by addVehicleStatusListener.
     */
    private VehicleResetEvent missedVehicleResetEvent;

    private String driverName;

    /** Serialises handling of received payloads. */
    private final Object receiveLock = new Object();

    /**
     * Starts in OFF status with no jobs, booking, zones or messages, through reset.
     */
    private Vehicle(TACommSystem commSystem, String deviceId, String unitId) {
        this.commSystem = commSystem;
        this.deviceId = deviceId;
        this.unitId = unitId;
        reset();
    }

    /**
     * Returns the object to its just-created state. The listener lists are replaced before
     * setStatus(OFF), so that status event finds no listener and is stored as missed. The missed
     * fields are cleared at the end, so nothing is replayed after a reset.
     */
    private void reset() {
        bookedZone = "";
        bookedText = "";
        jobs.clear();
        previousMessage = null;
        messages.clear();
        nextMessageId = 0;
        zones.clear();
        statusChangeTime = System.currentTimeMillis();
        vehicleStatusListeners = new ListenerSupport<VehicleStatusListener>();
        vehicleMessageListeners = new ListenerSupport<VehicleMessageListener>();
        jobStatusListeners = new ListenerSupport<JobStatusListener>();
        setStatus(VehicleStatus.OFF);
        driverName = "";
        newStart = false;
        missedVehicleEvent = null;
        missedJobEvent = null;
        missedVehicleMessageEvent = null;
        missedVehicleResetEvent = null;
    }

    /**
     * Adds a listener for vehicle status events.
     */
    public void addVehicleStatusListener(VehicleStatusListener listener) {
        // A null listener is ignored. A kept reset event is replayed before a kept status-side
        // event, and each is cleared once delivered, so only the first listener added after a miss
        // receives it.
        if (listener != null) {
            vehicleStatusListeners.add(listener);
            if (missedVehicleResetEvent != null) {
                listener.resetRequested(missedVehicleResetEvent);
                missedVehicleResetEvent = null;
            }
            if (missedVehicleEvent != null) {
                // Picks the callback by the kept event's runtime type. A kept event of any other
                // type is cleared without being delivered.
                if (missedVehicleEvent instanceof VehicleStatusEvent) {
                    listener.statusChanged((VehicleStatusEvent) missedVehicleEvent);
                } else if (missedVehicleEvent instanceof BookingEvent) {
                    listener.bookingChanged((BookingEvent) missedVehicleEvent);
                } else if (missedVehicleEvent instanceof ZoneUpdateEvent) {
                    listener.zonesUpdated((ZoneUpdateEvent) missedVehicleEvent);
                } else if (missedVehicleEvent instanceof PaymentIncompleteEvent) {
                    listener.paymentIncomplete((PaymentIncompleteEvent) missedVehicleEvent);
                } else if (missedVehicleEvent instanceof PaymentPendingEvent) {
                    listener.paymentPending((PaymentPendingEvent) missedVehicleEvent);
                }
                missedVehicleEvent = null;
            }
        }
    }

    /**
     * Adds a listener for messages sent from the server.
     */
    public void addVehicleMessageListener(VehicleMessageListener listener) {
        // A null listener is ignored. A kept message event goes only to the first listener added
        // after the miss.
        if (listener != null) {
            vehicleMessageListeners.add(listener);
            if (missedVehicleMessageEvent != null) {
                listener.messageReceived(missedVehicleMessageEvent);
                missedVehicleMessageEvent = null;
            }
        }
    }

    /**
     * Adds a listener for job status events.
     */
    public void addJobStatusListener(JobStatusListener listener) {
        // A null listener is ignored. Only a kept JobStatusEvent is replayed, and the field is
        // cleared either way.
        if (listener != null) {
            jobStatusListeners.add(listener);
            if (missedJobEvent != null) {
                if (missedJobEvent instanceof JobStatusEvent) {
                    listener.statusChanged((JobStatusEvent) missedJobEvent);
                }
                missedJobEvent = null;
            }
        }
    }

    /**
     * @return the current status of the vehicle
     */
    public VehicleStatus getStatus() {
        return status;
    }

    /**
     * @return the fixed zone point where a vehicle, after logging on, is
     *         booked in
     */
    public String getBookedZone() {
        return bookedZone;
    }

    /**
     * @return the first job in the list, or {@code null} if there are no jobs
     */
    public Job getJob() {
        // The first job added, whatever its status. The single-job handlers for COMP, LOAD and
        // REJCT act on this job, not on the active one.
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /**
     * The earliest job in list order that is neither COMPLETE nor CANCELLED. A job in any other
     * status, OFFERED and PAYMENT included, counts as active.
     */
    public Job getActiveJob() {
        for (Job job : jobs) {
            if (job.getStatus() != JobStatus.COMPLETE
                    && job.getStatus() != JobStatus.CANCELLED) {
                return job;
            }
        }
        return null;
    }

    /**
     * Linear search by job number. Jobs with no number never match, and a null jobNo never matches
     * because equals(null) is false. With duplicate numbers the earlier job wins.
     */
    Job getJob(String jobNo) {
        if (jobs.size() > 0) {
            int jobsSize = jobs.size();
            for (int i = 0; i < jobsSize; i++) {
                Job job = jobs.get(i);
                if (job.getJobNo() != null && job.getJobNo().equals(jobNo)) {
                    return job;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The earliest job in OFFERED status, or null if there is none.
     */
    public Job getOfferedJob() {
        for (Job job : jobs) {
            if (job.getStatus() == JobStatus.OFFERED) {
                return job;
            }
        }
        return null;
    }

    /**
     * A new list of the jobs that are not COMPLETE or CANCELLED, in list order. Changing it does
     * not change the vehicle's jobs.
     */
    public List<Job> getJobs() {
        List<Job> activeJobs = new ArrayList<Job>();
        for (Job job : jobs) {
            if (job.getStatus() != JobStatus.COMPLETE
                    && job.getStatus() != JobStatus.CANCELLED) {
                activeJobs.add(job);
            }
        }
        return activeJobs;
    }

    /**
     * @return {@code true} if this vehicle has any job.
     */
    public boolean hasJob() {
        // Counts jobs in every status, unlike getActiveJob, so a completed job still in the list
        // makes this true.
        return jobs.size() > 0;
    }

    /**
     * Replaces the job list with the given job.
     */
    public void setJob(Job job) {
        // Drops all jobs without firing job events and adds the one given. Vehicle status is not
        // touched.
        jobs.clear();
        jobs.add(job);
    }

    public List<VehicleMessage> getMessages() {
        // A read-only view of the live list, so it shows later messages and resets; callers cannot
        // add or remove items.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Sends an {@code ACCPT} command.
     */
    public void accept(Job job) {
        // A job with no job number uses the single-job command with no job argument; otherwise the
        // M form carries the number. The accept is followed by the odometer in tenths, so 1234.5
        // is sent as "12345". load, noShow, reject and similar methods follow the same rule.
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.ACCPT);
            send(Command.AMILE, getOdometerAsString());
        } else {
            send(Command.ACPTM, job.getJobNo());
            send(Command.AMILM, job.getJobNo(), getOdometerAsString());
        }
    }

    /**
     * Sends a {@code BID} command.
     */
    public void bid(String bid) {
        send(Command.BID, bid);
    }

    /**
     * Sends a {@code BOOK} command.
     */
    public void book(int zone) {
        // The zone goes out as decimal text. The local booking changes only when the server's BOOK
        // reply arrives.
        send(Command.BOOK, Integer.toString(zone));
    }

    /**
     * Sends a {@code BUSY} command.
     */
    public void busy() {
        // Status becomes BUSY only when the server's BUSY reply passes isDataOk.
        send(Command.BUSY);
    }

    /**
     * Sends a {@code CLEAR} command.
     */
    public void clear() {
        // Status becomes CLEAR only when the server's CLEAR reply passes isDataOk.
        send(Command.CLEAR);
    }

    /**
     * Local completion. It marks the job COMPLETE (firing a job event), removes it, recomputes the
     * vehicle status from the remaining jobs and clears the booking. Payment-only jobs are
     * finished here because they get no server completion.
     */
    void complete(Job job) {
        setJobStatus(job, JobStatus.COMPLETE);
        jobs.remove(job);
        setStatusFromActiveJobs();
        clearBooking();
    }

    /**
     * Sends a {@code COMP} command.
     */
    public void complete(Job job, BigDecimal basePrice, BigDecimal finalPrice) {
        // Amounts become whole cents by multiplying by 100 and truncating with intValue, so 12.345
        // gives 1234.
        String baseCharge = Integer.toString(basePrice
                .multiply(new BigDecimal("100"))
                .intValue());
        String tipAmount = "0";
        String toll = "0";
        String surcharges = "0";
        // Stays "0" when the job has no surcharge. The toll and tip fields below follow the same
        // rule.
        if (job.getSurcharge() != null) {
            surcharges = Integer.toString(job.getSurcharge()
                    .multiply(new BigDecimal("100"))
                    .intValue());
        }
        BigDecimal tollBD;
        // The toll field carries toll plus meter extras, each in cents, so a toll of 2.00 and
        // extras of 1.25 give "325".
        if (job.getToll() != null) {
            tollBD = job.getToll().multiply(new BigDecimal("100"));
        } else {
            tollBD = BigDecimal.ZERO;
        }
        if (job.getMeterExtras() != null) {
            tollBD = tollBD.add(
                    job.getMeterExtras().multiply(new BigDecimal("100")));
        }
        toll = Integer.toString(tollBD.intValue());

        if (job.getTip() != null) {
            tipAmount = Integer.toString(job.getTip()
                    .multiply(new BigDecimal("100"))
                    .intValue());
        }
        // The field order is base^toll^surcharges^tip, all in cents. Card payments (gift and MJM
        // fare cards included) append ^auth^card and cash appends ^CASH^0000. Any other payment
        // method sends only the four amount fields.
        String completePrices = baseCharge + "^" + toll + "^" + surcharges + "^" + tipAmount;
        // For these methods the auth code is empty when there is no payment result or no
        // authorization number.
        String authCode = "";
        if (job.getPaymentMethod() == PaymentMethod.ACCOUNT
                || job.getPaymentMethod() == PaymentMethod.CREDIT
                || job.getPaymentMethod() == PaymentMethod.ROAMPAY
                || job.getPaymentMethod() == PaymentMethod.LOYALTY) {
            if (job.getPaymentResult() != null) {
                if (job.getPaymentResult().getAuthorizationNo() != null) {
                    authCode = job.getPaymentResult().getAuthorizationNo();
                }
            } else {
                // With no payment result, an empty PaymentResult is attached so the card number
                // below is read from an object.
                job.setPaymentResult(new PaymentResult());
            }
            completePrices = completePrices + "^" + authCode;
            String cardNumber = "";
            // A card number that starts with the prefix tested below is sent whole. Any other
            // non-empty number is cut to its last four characters, so "123456789" gives "6789",
            // and Math.max keeps a shorter number whole. An empty number is sent as "0000".
            int len = job.getPaymentResult().getCardNo().length();
            if (len != 0) {
                if (job.getPaymentResult()
                        .getCardNo()
                        .startsWith("8928")) {
                    cardNumber = job.getPaymentResult().getCardNo();
                } else {
                    cardNumber = job.getPaymentResult()
                            .getCardNo()
                            .substring(Math.max(0, len - 4), len);
                }
            } else {
                cardNumber = "0000";
            }
            completePrices = completePrices + "^" + cardNumber;

        } else if (job.getPaymentMethod() == PaymentMethod.CASH) {
            // Example: base 12.50, toll 2.00, extras 1.25, surcharge 0.50 and tip 3.00 paid in
            // cash give "1250^325^50^300^CASH^0000".
            completePrices = completePrices + "^" + "CASH" + "^" + "0000";
        }
        // Payment-only jobs from processManualFare send MCOMP and are completed here at once.
        // Other jobs stay in the list until the server's COMP or COMPM reply removes them.
        if (job.isPaymentOnly()) {
            send(Command.MCOMP, completePrices);
            complete(job);
        } else {
            if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
                send(Command.COMP, completePrices);
            } else {
                send(Command.COMPM, job.getJobNo(), completePrices);
            }
            // A split follows as SPLTM with the split amount from movePointRight(2), which keeps
            // any fraction, so 5.125 is sent as "512.5" and 5.00 as "500". The voucher number is
            // sent only for an account split, otherwise "0".
            if (job.hasSplit()) {
                send(Command.SPLTM,
                        job.getJobNo(),
                        job.getSplitAmount().movePointRight(2).toString(),
                        job.getSplitPaymentMethod() == PaymentMethod.ACCOUNT ?
                                job.getSplitVoucherNumber() :
                                "0");
            }
        }
    }

    /**
     * Sets the vehicle status to {@link VehicleStatus#FLAG}.
     */
    public void flag() {
        // Local only; no command is sent.
        setStatus(VehicleStatus.FLAG);
    }

    /**
     * Sends a {@code SOON} command for a flag trip.
     */
    public void flagTrip(int zone) {
        // Sends plain SOON with the zone, since soonToClear treats a null job as having no number.
        soonToClear(null, zone);
    }

    /**
     * Sends an {@code CMPM} command for GAC payment
     */
    public void gacPay(Job job) {
        // Sends the job's fare and toll, with surcharge and tip always "0". A job without a number
        // uses COMPP; otherwise CMPM carries the number.
        BigDecimal fare = job.getFare();
        // Whole cents, as complete() sends them: 12.5 and 12.50 both become "1250".
        String baseCharge = Integer.toString(fare.movePointRight(2).intValue());

        String toll = "0";
        if (job.getToll() != null) {
            // Truncates after moving the point, so a toll of 3.456 gives "345".
            toll = Integer.toString(job.getToll().movePointRight(2).intValue());
        }
        String surcharge = "0";
        String tipAmount = "0";

        String completePrices = baseCharge + "^" + toll + "^" + surcharge + "^" + tipAmount;
        Log.d("GACPAY", "GACPAY being sent");
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.COMPP, completePrices);
        } else {
            send(Command.CMPM, job.getJobNo(), completePrices);
        }
    }

    /**
     * Sets the current location (with speed & heading info) and sends a
     * zone GPS update if the zones have changed.
     *
     * @param context
     *            the context used to look up the location service
     * @param lat
     *            the latitude
     * @param lng
     *            the longitude
     * @param speed
     *            the speed
     * @param heading
     *            the direction of travel, in degrees
     * @param zones
     *            the list of zones
     * @return {@code true} if the zones list has changed
     */
    public boolean setLocation(Context context, double lat, double lng,
            int speed,
            int heading, Set<Zone> zones) {
        // Position, speed and heading are stored on every call; a GPS message goes out only when
        // the zone set differs.
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.heading = heading;
        // Set equality compares contents, so the same zones in another set object send nothing. On
        // a change the contents are replaced in place.
        if (this.zones.equals(zones))
            return false;
        this.zones.clear();
        this.zones.addAll(zones);
        sendGpsUpdate(context, 'Z');
        return true;
    }

    /**
     * Sends a {@code GPS} update, unless the GPS provider is disabled.
     *
     * @param updateType
     *            the type of GPS update, e.g. 'Z' when the zones have changed
     */
    public void sendGpsUpdate(Context context, char updateType) {
        // Checks the provider on every call. With GPS off nothing is sent and lastGpsUpdate keeps
        // its old value.
        LocationManager locationManager =
                (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.w(TAG, "not sending GPS update; provider disabled");
        } else {
            Log.d(TAG, "sending GPS update, type \"" + updateType + "\"");
            // Builds "hemisphere magnitude,hemisphere magnitude,speed,heading,type,zones". A
            // latitude of -33.8 gives "S " followed by 33.8 as formatted by
            // TranAirActivity.latlongFormat. Zone ids are joined with '^' in the set's iteration
            // order, and an empty set leaves the last field empty.
            StringBuilder sb = new StringBuilder();
            // latitude, longitude
            sb.append(lat >= 0 ? "N " : "S ");
            sb.append(TranAirActivity.latlongFormat.format(Math.abs(lat)));
            sb.append(',');
            sb.append(lng >= 0 ? "E " : "W ");
            sb.append(TranAirActivity.latlongFormat.format(Math.abs(lng)));
            sb.append(',');
            // speed, heading
            sb.append(speed);
            sb.append(',');
            sb.append(heading);
            sb.append(',');
            // type, zone ids
            sb.append(updateType);
            sb.append(',');
            if (zones.size() > 0) {
                for (Zone zone : zones) {
                    sb.append(zone.getId());
                    sb.append('^');
                }
                // Runs only when there are zones, because with none there is no trailing '^' and
                // cutting one character would remove the comma.
                sb.setLength(sb.length() - 1); // trim the extra '^'
            }
            send(Command.GPS, sb.toString());
            // Synchronized with getLastGpsUpdate so a reader on another thread sees the whole new
            // long value.
            synchronized (this) {
                lastGpsUpdate = System.currentTimeMillis();
            }
        }
    }

    public synchronized long getLastGpsUpdate() {
        return lastGpsUpdate;
    }

    /**
     * Sends a {@code LOAD} command.
     */
    public void load(Job job) {
        // Without a job number it sends LOAD and BMILE; with one it sends LOADM and BMILM with
        // that number. Each is followed by the odometer in tenths. The job is marked loaded only
        // on the server's reply.
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.LOAD);
            send(Command.BMILE, getOdometerAsString());
        } else {
            send(Command.LOADM, job.getJobNo());
            send(Command.BMILM, job.getJobNo(), getOdometerAsString());
        }
    }

    /**
     * Sets the vehicle status to {@link VehicleStatus#LOADED_TIME_OFF}.
     */
    public void timeOff() {
        // Local only; no command is sent.
        setStatus(VehicleStatus.LOADED_TIME_OFF);
    }

    /**
     * Sends a {@code LOGOF} command.
     */
    public void logoff() {
        // Status becomes OFF only when the server's LOGOF reply passes isDataOk.
        send(Command.LOGOF);
    }

    /**
     * Sends a {@code LOGON} command.
     */
    public void logon(String pin) {
        // The PIN travels as data. send logs only the command name for LOGON, so the PIN does not
        // reach the log.
        send(Command.LOGON, pin);
    }

    /**
     * Sends a {@code EMILx} command with the current odometer reading.
     */
    public void mileageEnd(Job job) {
        // Uses the stored odometer in tenths, so 1234.5 gives "12345".
        mileageEnd(job, getOdometerAsString());
    }

    /**
     * Sends a {@code EMILx} command with the specified value.
     */
    public void mileageEnd(Job job, String value) {
        // Every '.' is removed, so "123.4" gives "1234" and "123.45" gives "12345".
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.EMILE, value.replace(".", ""));
        } else {
            send(Command.EMILM, job.getJobNo(), value.replace(".", ""));
        }
    }

    /**
     * Sends a {@code BMILx} command with the specified value.
     */
    public void mileageStart(Job job, String value) {
        // Removes dots the same way as mileageEnd, so "88.0" is sent as "880".
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.BMILE, value.replace(".", ""));
        } else {
            send(Command.BMILM, job.getJobNo(), value.replace(".", ""));
        }
    }

    /**
     * Sends a {@code DMILE} command with the specified value.
     */
    public void odometerStart(String value) {
        // Stores the reading before sending. Text that Float.parseFloat rejects throws
        // NumberFormatException and nothing is sent; "12345.6" is stored as a float and sent as
        // "123456".
        TranAirSettings.setOdometer(Float.parseFloat(value));
        send(Command.DMILE, value.replace(".", ""));
    }

    /**
     * Sends a {@code MSG} command.
     */
    public void message(int code) {
        // The message code is sent as decimal text, so 7 is sent as "7".
        String message = Integer.toString(code);
        send(Command.MSG, message);
    }

    /**
     * Sends a {@code NOSHx} command.
     */
    public void noShow(Job job) {
        // The job is removed only when the server's NOSHO or NOSHM reply arrives.
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.NOSHO);
        } else {
            send(Command.NOSHM, job.getJobNo());
        }
    }

    /**
     * Sets the status of {@code job} to {@link JobStatus#PAYMENT}.
     */
    public void pay(Job job) {
        // Local only. A job event fires and the vehicle status is left unchanged.
        setJobStatus(job, JobStatus.PAYMENT);
    }

    /**
     * Sends a {@code REJCx} command.
     */
    public void reject(Job job) {
        // The job is removed only when the server's REJCT or REJCM reply arrives.
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.REJCT);
        } else {
            send(Command.REJCM, job.getJobNo());
        }
    }

    /**
     * Sends a {@code CALLx} command.
     */
    public void requestCallout(Job job) {
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.CALL);
        } else {
            send(Command.CALLM, job.getJobNo());
        }
    }

    /**
     * Sends a {@code START} command, unless one is already pending.
     */
    public void start() {
        // See newStart: a START already sent blocks another until a reply or send result clears
        // the flag.
        if (!newStart) {
            newStart = true;
            send(Command.START);
        }
    }

    /**
     * Sends a {@code MPMT} command.
     */
    public void sendManualTransaction(String paymentType) {
        // MPMT has no job-number form, unlike sendTransaction.
        send(Command.MPMT, paymentType);
    }

    /**
     * Sends a {@code EPMTx} command with the specified value.
     *
     * @param paymentType
     */
    public void sendTransaction(Job job, String paymentType) {
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.EPMT, paymentType);
        } else {
            send(Command.EPMTM, job.getJobNo(), paymentType);
        }
    }

    /**
     * Sends a {@code SOONx} command for the given zone.
     */
    public void soonToClear(Job job, int zone) {
        // A null job and a job without a number both send plain SOON.
        if (job == null) {
            send(Command.SOON, Integer.toString(zone));
        } else if(job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.SOON, Integer.toString(zone));
        } else {
            send(Command.SOONM, job.getJobNo(), Integer.toString(zone));
        }
    }

    /**
     * Sends an {@code EACCT} or {@code EACTM} command.
     */
    public void voucher(Job job) {
        // Sends the job's voucher number. The server's EACCT and EACTM replies are only
        // acknowledged.
        if (job.getJobNo() == null || job.getJobNo().isEmpty()) {
            send(Command.EACCT, job.getVoucherNo());
        } else {
            send(Command.EACTM, job.getJobNo(), job.getVoucherNo());
        }
    }

    /**
     * Sends a {@code ZONEA} command.
     */
    public void zone() {
        // The server's ZONEA reply is stored by processZone.
        send(Command.ZONEA);
    }

    /**
     * Sends the specified command along with data to the server.
     */
    private void send(Command command, String... data) {
        // The id is taken before the increment. For LOGON only the command is logged, so the PIN
        // data stays out of the log.
        Message m = new Message(nextMessageId++, command, data);
        Log.d("comms", "sending " + (Command.LOGON.equals(command) ? command.toString() : m.toString()));
        sendMessage(m, Command.START.equals(command));
    }

    /**
     * Processes a message received from the server.
     *
     * @param message the message received from the server
     */
    void messageReceived(Message message) {
        // Most commands are acknowledged and processed only when their data count matches exactly.
        // A mismatch is neither acknowledged nor processed but still becomes previousMessage.
        // Commands not listed fall to default and get no ack.
        Log.d("comms", "received " + message.toString());
        switch (message.getCommand()) {
            case BOOK:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processBook(message);
                }
                break;
            case BUSY:
                sendAck(message);
                processBusy(message);
                break;
            case CALL:
            case CALLM:
                sendAck(message);
                break;
            case CLEAR:
                sendAck(message);
                processClear(message);
                break;
            case COMP:
                sendAck(message);
                processJobComplete();
                break;
            case COMPM:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processMultiJobComplete(message);
                }
                break;
            case CMPG:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processGACJobComplete(message);
                }
                break;
            case CMPGM:
                if (message.getDataLength() == 2) {
                    sendAck(message);
                    processMultiGACJobComplete(message);
                }
                break;
            case DELJM:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processDeleteJob(message);
                }
                break;
            case DUMP:
                sendAck(message);
                dumpLog();
                break;
            case EACCT:
            case EACTM:
                sendAck(message);
                break;
            case EPMTM:
                if (message.getDataLength() == 2) {
                    sendAck(message);
                    processEpayment(message);
                }
                break;
            case FLAGM:
                sendAck(message);
                processFlagTrip(message);
                break;
            case GPS:
                sendAck(message);
                break;
            case JOB:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processJob(message);
                }
                break;
            case JOBM:
                if (message.getDataLength() == 2) {
                    sendAck(message);
                    processMultiJob(message);
                }
                break;
            case JOBO:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processJobOffer(message);
                }
                break;
            case JOBOM:
                if (message.getDataLength() == 2) {
                    sendAck(message);
                    processMultiJobOffer(message);
                }
                break;
            case LOAD:
                sendAck(message);
                processJobLoaded();
                break;
            case LOADM:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processMultiJobLoaded(message);
                }
                break;
            case LOGOF:
                sendAck(message);
                processLogoff(message);
                break;
            case LOGON:
                sendAck(message);
                processLogon(message);
                break;
            case MSG:
            case MSGF:
            case MSGN:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processMessage(message);
                }
                break;
            case NOSHO:
                sendAck(message);
                processNoShow();
                break;
            case NOSHM:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processMultiNoShow(message);
                }
                break;
            case REJCT:
                sendAck(message);
                processJobRejected();
                break;
            case REJCM:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processMultiJobRejected(message);
                }
                break;
            case SOON:
            case SOONM:
                sendAck(message);
                break;
            case START:
                sendAck(message);
                processStart(message);
                break;
            // Unlike every other case, the message is processed before the ack is sent.
            case STARTM:
                processStartMulti(message);
                sendAck(message);
                break;
            case STAT:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processStat(message);
                }
                break;
            case ZONE:
            case ZONEA:
                if (message.getDataLength() == 1) {
                    sendAck(message);
                    processZone(message);
                }
                break;
            default:
        }
        // Recorded after processing, so the offer and STARTM handlers still compare against the
        // message before this one.
        previousMessage = message;
    }

    //region Commands
    /**
     * Sends an ACK to the server.
     *
     * @param m the message whose ID is acknowledged
     */
    private void sendAck(Message m) {
        // Acks bypass send, so they take no number from nextMessageId. They go through
        // commSystem.send rather than sendHttp.
        String s = "ACK|" + m.getIdAsHexString();
        DataParcel toSendData = new DataParcel(wrapXML(s.getBytes()), TranAirSettings.getHostIp() + "/message");
        SendParcel toSend = new SendParcel();
        toSend.sendData = toSendData;
        HttpSendParcel httpSend = new HttpSendParcel(toSend, 2);
        // Registering this makes the ack's result reach onSendSuccess or onSendError, and both
        // clear newStart.
        toSend.listeners.add(this);
        commSystem.send(httpSend);
    }

    /**
     * Sends the specified Message object to the server.
     */
    void sendMessage(Message message, boolean isStart) {
        // With no comm system the message is logged and dropped, with no retry.
        if (commSystem == null) {
            Log.w(TAG, "failed to send \"" + (Command.LOGON.equals(message.getCommand()) ? message.getCommand() : message) + "\"; comm system is null");
        } else {
            // Posted to the host from TranAirSettings with "/message" appended.
            byte[] buf = wrapXML(message.toString().getBytes());
            DataParcel toSendData =
                    new DataParcel(buf,
                            TranAirSettings.getHostIp() + "/message");
            Log.d(TAG,
                    "Sending message to: " + TranAirSettings.getHostIp() +
                            "/message");
            SendParcel toSend = new SendParcel();
            toSend.sendData = toSendData;
            HttpSendParcel httpSend = new HttpSendParcel(toSend, 2);
            toSend.listeners.add(this);
            commSystem.sendHttp(httpSend);
        }
    }

    //endregion
    private byte[] wrapXML(byte[] buf) {
        // A fresh random UUID is made for each envelope and logged, so a payload can be matched to
        // its log entry. The message text goes between the message-data tags that parsePayload
        // looks for on receive.
        String messageId = UUID.randomUUID().toString();
        String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<message>"
                + "<message-id>" + messageId + "</message-id>"
                + "<message-timestamp>" + getIso8601DateTime() + "</message-timestamp>"
                + "<message-data>" + new String(buf) + "</message-data>"
                + "<device><device-type>tranair-android</device-type>"
                + "<device-id>" + deviceId + "</device-id>"
                + "</device>"
                + "<vehicle><vehicle-no>" + unitId + "</vehicle-no></vehicle>"
                + "</message>";
        Log.d(TAG, "Message payload id: " + messageId);
        return payload.getBytes();
    }

    /**
     * The Z pattern gives an offset such as "+1000"; inserting a colon two characters from the end
     * turns it into "+10:00", the extended ISO 8601 form. A new formatter per call means no
     * SimpleDateFormat, which is not thread-safe, is shared between threads.
     */
    static String getIso8601DateTime() {
        DateFormat format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                        Locale.US);
        // Capacity 29 fits the result: 23 characters of date and time, 5 of offset and the
        // inserted colon.
        StringBuffer sb = new StringBuffer(29);
        format.format(new Date(), sb, new FieldPosition(0));
        sb.insert(sb.length() - 2, ':');
        return sb.toString();
    }

    //region Message Processing
    private void processBook(Message message) {
        // BOOK is ignored while any active job exists. Otherwise it books in, fires a booking
        // event and sets CLEAR.
        if (getActiveJob() == null) {
            parseBookingData(message.getData(0));
            fireBookingChanged();
            setStatus(VehicleStatus.CLEAR);
        }
    }

    private void processBusy(Message message) {
        // Status changes only when isDataOk passes.
        if (message.isDataOk()) {
            setStatus(VehicleStatus.BUSY);
        }
    }

    private void processClear(Message message) {
        if (message.isDataOk()) {
            setStatus(VehicleStatus.CLEAR);
        }
    }

    private void processDeleteJob(Message message) {
        // Unknown job numbers are ignored. The cancel event fires before removal, and the status
        // is then recomputed from the remaining jobs.
        Job deletedJob = getJob(message.getData(0));
        if (deletedJob != null) {
            setJobStatus(deletedJob, JobStatus.CANCELLED);
            jobs.remove(deletedJob);
            setStatusFromActiveJobs();
        }
    }

    /**
     * Maps the earliest active job's status: ACCEPTED or OFFERED gives ASSIGNED, LOADED or
     * SOON_TO_CLEAR gives LOADED, any other status is logged and gives ASSIGNED, and no active job
     * gives CLEAR. The booking is then always cleared, which fires a booking event.
     */
    private void setStatusFromActiveJobs() {
        Job nextJob = getActiveJob();
        if (nextJob == null) {
            setStatus(VehicleStatus.CLEAR);
        } else {
            switch (nextJob.getStatus()) {
                case ACCEPTED:
                case OFFERED:
                    setStatus(VehicleStatus.ASSIGNED);
                    break;
                case LOADED:
                case SOON_TO_CLEAR:
                    setStatus(VehicleStatus.LOADED);
                    break;
                default:
                    Log.w("OMGWTFBBQ",
                            "unexpected job status in setStatusFromActiveJobs(): "
                                    + nextJob.getStatus().name());
                    Log.w("OMGWTFBBQ", "setting vehicle status to ASSIGNED");
                    setStatus(VehicleStatus.ASSIGNED);
            }
        }
        clearBooking();
    }

    private void processEpayment(Message message) {
        // Acts on TranAirActionParams.CURRENT_JOB, not on the job numbered in data[0], and only
        // when the result field is "1". A null current job is ignored by setJobStatus.
        if (message.getData(1).equals("1")) {
            Job job = TranAirActionParams.CURRENT_JOB;
            setJobStatus(job, JobStatus.PAYMENT);
        }
    }

    private void processFlagTrip(Message message) {
        // FLAGM data: job number, then flag, then optional job text.
        int length = message.getDataLength();
        String flag;
        // the flag is the second data element
        if (length > 1) {
            flag = message.getData(1);
        } else {
            flag = " ";
        }
        // A blank or absent flag sets CLEAR and creates no job.
        if (flag.equals(" ")) {
            setStatus(VehicleStatus.CLEAR);
        } else {
            String s;
            if (message.getDataLength() > 2) {
                s = message.getData(2);
            } else {
                s = "FLAG TRIP";
            }
            String jobNum = message.getData(0);
            // A known job number is left as it is. A new job is added as a multi job with text
            // defaulting to "FLAG TRIP". Only flag "P" marks it loaded; any other non-blank flag
            // adds it without a status change.
            if (getJob(jobNum) == null) {
                Job job = new Job(jobNum, s);
                job.setMultiJob(true);
                jobs.add(job);
                if (flag.equals("P")) {
                    setJobStatus(job, JobStatus.LOADED);
                    setStatus(VehicleStatus.LOADED);
                }
            }
        }

    }

    private void processJob(Message message) {

        // Updates the description of the first job in the list, whatever its status, and turns an
        // offered job into an accepted one. With no jobs, a new accepted job is added.
        if (jobs.size() > 0) {
            Job job = jobs.get(0);
            job.setDescription(message.getData(0));
            if (job.getStatus() == JobStatus.OFFERED) {
                setJobStatus(job, JobStatus.ACCEPTED);
            }
        } else {
            Job jobChange = new Job(message.getData(0));
            jobs.add(jobChange);
            setJobStatus(jobChange, JobStatus.ACCEPTED);
        }
        // Only CLEAR moves to ASSIGNED; any other vehicle status is kept.
        if (status == VehicleStatus.CLEAR) {
            setStatus(VehicleStatus.ASSIGNED);
        }
    }

    /**
     * Adds the job to the loaded jobs
     * <p/>
     * Parsed Strings: JOBM, Data[0] (Job No), Data[1] (Job text)
     * <p/>
     * First Checks to see if job No is in the list
     * If Job no is in the list it sets the description to Data[1]
     * Else It adds the Job to the list as accepted.
     * <p/>
     * An offered job is changed to accepted, then the vehicle status is
     * set to ASSIGNED if it is CLEAR.
     *
     * @param message the message
     */
    private void processMultiJob(Message message) {
        if (jobs.size() > 0) {
            Job job = getJob(message.getData(0));
            if (job != null) {
                job.setDescription(message.getData(1));
            } else {
                job = new Job(message.getData(0), message.getData(1));
                jobs.add(job);
                setJobStatus(job, JobStatus.ACCEPTED);
            }
            // New jobs are already ACCEPTED, so this only changes an existing offered job.
            if (job.getStatus() == JobStatus.OFFERED) {
                setJobStatus(job, JobStatus.ACCEPTED);
            }
        } else {
            Job job = new Job(message.getData(0), message.getData(1));
            jobs.add(job);
            setJobStatus(job, JobStatus.ACCEPTED);
        }
        if (status == VehicleStatus.CLEAR) {
            setStatus(VehicleStatus.ASSIGNED);
        }
    }

    /**
     * Acts on the first job in the list. With an empty list the null job is skipped and nothing is
     * removed, but the status is still recomputed, which gives CLEAR.
     */
    private void processJobComplete() {
        Job job = getJob();
        setJobStatus(job, JobStatus.COMPLETE);
        jobs.remove(job);
        setStatusFromActiveJobs();
    }

    // Data: fare^extras^surcharge^tip^auth[^last four digits], amounts in cents
    private void processGACJobComplete(Message message) {
        // Acts on the first job. Fields are read by position and are in cents, so "1250" gives
        // 12.5. Dividing by 100 always terminates, so BigDecimal.divide cannot throw here. A
        // non-numeric field becomes zero, and an absent sixth field leaves the card digits at
        // "0000".
        Job job = getJob();
        String dataString = message.getData(0);
        // split takes a regex, so the caret is escaped to split on a literal '^'.
        String[] splitData = dataString.split("\\^");

        String baseCharge = splitData[0];
        String toll = splitData[1];
        String surcharge = splitData[2];
        String tip = splitData[3];
        String authCode = splitData[4];
        String lastFourDigits = "0000";
        if (splitData.length > 5) {
            lastFourDigits = splitData[5];
        }

        if (job != null) {
            BigDecimal bcD;

            try {
                bcD = new BigDecimal(baseCharge);
                job.setFare(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setFare(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(surcharge);
                job.setSurcharge(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setSurcharge(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(tip);
                job.setTip(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setTip(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(toll);
                job.setToll(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setToll(BigDecimal.ZERO);
            }
            // Recorded as a complete credit payment whatever method the job had before.
            job.getPaymentResult().setCardNo(lastFourDigits);
            job.getPaymentResult().setComplete(true);
            job.getPaymentResult().setPaymentMethod(PaymentMethod.CREDIT);
            job.setPaymentMethod(PaymentMethod.CREDIT);
            job.getPaymentResult().setAuthorizationNo(authCode);

            // Only jobs where isGACJob is true move to GAC_PAYMENT; other jobs get the amounts but
            // keep their status.
            if (job.isGACJob()) {
                setJobStatus(job, JobStatus.GAC_PAYMENT);
            }
        }
    }

    /**
     * Applies the fare, extras, surcharge, tip, authorization code and card
     * digits from a multi-job GAC completion to the matching job, and moves a
     * GAC job to {@link JobStatus#GAC_PAYMENT}.
     *
     * @param message
     */
    private void processMultiGACJobComplete(Message message) {
        // Same parsing as processGACJobComplete, but the job is looked up by the number in data[0]
        // and the payment string is data[1].
        Log.d("GACString", message.getData(1));
        Job job = getJob(message.getData(0)); // look up the job by its number
        String dataString = message.getData(1);
        String[] splitData = dataString.split("\\^"); //Splits the payment details string
        Log.d("GACString", Integer.toString(splitData.length));

        Log.d("GACString", Integer.toString(splitData.length));
        String baseCharge = splitData[0];
        String toll = splitData[1];
        String surcharge = splitData[2];
        String tip = splitData[3];
        String authCode = splitData[4];
        Log.d("AuthCode", "GAC string auth-code: " + authCode);
        String lastFourDigits = "0000";
        if (splitData.length > 5) {
            lastFourDigits = splitData[5];
        }

        if (job != null) {
            BigDecimal bcD;
            try {
                bcD = new BigDecimal(baseCharge);
                job.setFare(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setFare(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(surcharge);
                job.setSurcharge(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setSurcharge(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(tip);
                job.setTip(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setTip(BigDecimal.ZERO);
            }
            try {
                bcD = new BigDecimal(toll);
                job.setToll(bcD.divide(new BigDecimal("100")));
            } catch (NumberFormatException e) {
                job.setToll(BigDecimal.ZERO);
            }
            job.getPaymentResult().setComplete(true);
            job.getPaymentResult().setCardNo(lastFourDigits);
            job.getPaymentResult().setPaymentMethod(PaymentMethod.CREDIT);
            job.setPaymentMethod(PaymentMethod.CREDIT);
            job.getPaymentResult().setAuthorizationNo(authCode);

            Log.d("AuthCode",
                    "Job hash in VehicleImpl: " + Integer.toString(job.hashCode()));
            Log.d("AuthCode",
                    "PaymentResult hash in VehicleImpl: " +
                            Integer.toString(job.getPaymentResult().hashCode()));

            if (job.isGACJob()) {
                setJobStatus(job, JobStatus.GAC_PAYMENT);
            }
        }
    }

    /**
     * An unknown job number is logged, and jobs and status stay as they are.
     */
    private void processMultiJobComplete(Message message) {
        Job job = getJob(message.getData(0));

        if (job == null) {
            Log.w(getClass().getSimpleName(),
                    "received " + "complete for job not in list");
        } else {
            setJobStatus(job, JobStatus.COMPLETE);
            jobs.remove(job);
            setStatusFromActiveJobs();
        }
    }

    /**
     * Marks the first job loaded. The vehicle becomes LOADED even if the list is empty.
     */
    private void processJobLoaded() {
        setJobStatus(getJob(), JobStatus.LOADED);
        setStatus(VehicleStatus.LOADED);
    }

    /**
     * Looks the job up by number. An unknown number is skipped by setJobStatus, but the vehicle
     * still becomes LOADED.
     */
    private void processMultiJobLoaded(Message message) {
        setJobStatus(getJob(message.getData(0)), JobStatus.LOADED);
        setStatus(VehicleStatus.LOADED);
    }

    private void processJobOffer(Message message) {
        // Skipped only when the id and job text both match the previous message. Since
        // messageReceived records every message, only a back-to-back repeat is dropped. A new
        // non-multi job is added as OFFERED and the vehicle status is not touched.
        if (previousMessage == null
                || message.getId() != previousMessage.getId()
                || !message.getData(0).equals(previousMessage.getData(0))) {
            Job job = new Job(message.getData(0));
            job.setMultiJob(false);
            jobs.add(job);
            setJobStatus(job, JobStatus.OFFERED);
            previousMessage = message;
        }
    }

    private void processMultiJobOffer(Message message) {
        if (previousMessage == null
                || message.getId() != previousMessage.getId()
                || !message.getData(0).equals(previousMessage.getData(0))) {
            // An existing job is marked multi and offered again, and its description is kept.
            Job job = getJob(message.getData(0));
            if (job != null) {
                job.setMultiJob(true);
                setJobStatus(job, JobStatus.OFFERED);
            } else {
                Job multiJob = new Job(message.getData(0), message.getData(1));
                multiJob.setMultiJob(true);
                jobs.add(multiJob);
                setJobStatus(multiJob, JobStatus.OFFERED);
            }
            previousMessage = message;
        }
    }

    /**
     * Acts on the first job in the list, like processJobComplete.
     */
    private void processJobRejected() {
        Job job = getJob();
        setJobStatus(job, JobStatus.REJECTED);
        jobs.remove(job);
        setStatusFromActiveJobs();
    }

    /**
     * An unknown number fires nothing and removes nothing, but the status is still recomputed.
     */
    private void processMultiJobRejected(Message message) {
        Job job = getJob(message.getData(0));
        setJobStatus(job, JobStatus.REJECTED);
        jobs.remove(job);
        setStatusFromActiveJobs();
    }

    private void processLogoff(Message message) {
        if (message.isDataOk()) {
            setStatus(VehicleStatus.OFF);
        }
    }

    private void processLogon(Message message) {
        // Optional fields are stored in TranAirSettings only when present: data[1] as driver name,
        // data[2] as driver number, data[3] as taxi number. A reply that fails isDataOk sets
        // INVALIDINPUT.
        if (message.isDataOk()) {
            setStatus(VehicleStatus.CLEAR);
            if (message.getDataLength() >= 2) {
                TranAirSettings.setDriverName(message.getData(1));
                Log.d("LOGON",
                        "Vendor Driver ID: " + message.getData(1));
            }
            if (message.getDataLength() >= 3) {
                TranAirSettings.setDriverNumber(message.getData(2));
                Log.d("LOGON",
                        "Operator ID: " + TranAirSettings.getDriverNumber());
            }
            if (message.getDataLength() >= 4) {
                TranAirSettings.setTaxiNumber(message.getData(3));
                Log.d("LOGON",
                        "Taxi Number: " + TranAirSettings.getTaxiNumber());
            }
        } else {
            setStatus(VehicleStatus.INVALIDINPUT);
        }
    }

    /**
     * Adds a local payment-only job already in PAYMENT. complete(job, base, final) later sends
     * MCOMP for it and removes it.
     */
    public void processManualFare() {
        Job manualFareJob = new Job("Manual Fare");
        manualFareJob.setPaymentOnly();
        jobs.add(manualFareJob);
        setJobStatus(manualFareJob, JobStatus.PAYMENT);
    }

    private void processMessage(Message message) {
        // "&#xd;" is the XML character reference for a carriage return. It is shown as a space.
        String text = message.getData(0).replace("&#xd;", " ");
        // Listeners are told on a separate thread after the message is at the head of the list.
        VehicleMessage vm = new VehicleMessage(text);
        ((LinkedList<VehicleMessage>) messages).addFirst(vm);
        fireMessageReceived(vm);
    }

    private void processNoShow() {
        // After NO_SHOW the vehicle is set to CLEAR and then recomputed from the remaining jobs.
        // With another active job it passes through CLEAR to that job's status, so two status
        // events fire.
        Job job = getActiveJob();
        if (job != null) {
            setJobStatus(job, JobStatus.NO_SHOW);
            setStatus(VehicleStatus.CLEAR);
            jobs.remove(job);
            setStatusFromActiveJobs();
        }
    }

    private void processMultiNoShow(Message message) {
        Job noShowJob = getJob(message.getData(0));
        if (noShowJob != null) {
            setJobStatus(noShowJob, JobStatus.NO_SHOW);
            jobs.remove(noShowJob);
            setStatusFromActiveJobs();
        }
    }

    private void processStart(Message message) {
        // Rebuilds state from scratch: status OFF and jobs, messages and booking cleared.
        // Listeners stay.
        resetFields();
        int length = message.getDataLength();
        String flag;
        // The flag is data[0]. Blank means clear, "O" off, "A" an accepted job and ASSIGNED, "P" a
        // loaded job and LOADED, "N" BUSY, "M" a soon-to-clear job and LOADED, "m" a loaded flag
        // trip and FLAG. Any other flag is logged and the vehicle stays OFF.
        if (length > 0) {
            flag = message.getData(0);
        } else {
            flag = " ";
        }
        if (flag.equals(" ")) {
            if (length == 2) {
                // With a blank flag, data[1] starting with 'N' posts a "New Job Offered" message
                // instead of booking in.
                if (message.getData(1).charAt(0) == 'N') {
                    VehicleMessage vm = new VehicleMessage("New Job Offered");
                    ((LinkedList<VehicleMessage>) messages).addFirst(vm);
                    fireMessageReceived(vm);
                } else {
                    String[] zoneInfo = message.getData(1).split(",");
                    // Booking data must split into exactly two comma parts, so "12,Rank A" books
                    // zone "12" with text "Rank A". Any other count is logged and ignored.
                    if (zoneInfo.length == 2) {
                        parseBookingData(message.getData(1));
                        fireBookingChanged();
                    } else {
                        Log.e(TAG,
                                "START received with malformed zone info!\n"
                                        + message.toString());
                    }
                }
            }
            setStatus(VehicleStatus.CLEAR);
        } else if (flag.equals("O")) {
            setStatus(VehicleStatus.OFF);
            if (length == 2) {
                VehicleMessage vm = new VehicleMessage(message.getData(1));
                ((LinkedList<VehicleMessage>) messages).addFirst(vm);
                fireMessageReceived(vm);
            }
        } else if (flag.equals("A")) {
            if (message.getDataLength() > 1) {
                String jobString = message.getData(1);
                Job jobA = new Job(jobString);
                jobs.add(jobA);
                setJobStatus(jobA, JobStatus.ACCEPTED);
                setStatus(VehicleStatus.ASSIGNED);
            } else {
                Log.e(TAG,
                        "Received START|A with no job string!\n"
                                + message.toString());
            }
        } else if (flag.equals("P")) {
            if (message.getDataLength() > 1) {
                String jobString = message.getData(1);
                Job loadedJob = new Job(jobString);
                jobs.add(loadedJob);
                setJobStatus(loadedJob, JobStatus.LOADED);
                setStatus(VehicleStatus.LOADED);
            } else {
                Log.e(TAG,
                        "Received START|P with no job string!\n"
                                + message.toString());
            }
        } else if (flag.equals("N")) {
            setStatus(VehicleStatus.BUSY);
        } else if (flag.equals("M")) {
            if (message.getDataLength() > 1) {
                String jobString = message.getData(1);
                Job jobS = new Job(jobString);
                jobs.add(jobS);
                setJobStatus(jobS, JobStatus.SOON_TO_CLEAR);
                setStatus(VehicleStatus.LOADED);
            } else {
                Log.e(TAG,
                        "Received START|M with no job string!\n"
                                + message.toString());
            }
        } else if (flag.equals("m")) {
            String jobString = "FLAG TRIP";
            Job jobS = new Job(jobString);
            jobs.add(jobS);
            setJobStatus(jobS, JobStatus.LOADED);
            setStatus(VehicleStatus.FLAG);
        } else {
            Log.e(TAG,
                    "Unknown START flag received\n" + message.toString());
        }
        // Every START ends by sending a reset event on a new thread, whatever the flag, and clears
        // newStart so start() may send again.
        requestReset(message);
        newStart = false;
    }

    /**
     * Builds the vehicle status as per the multi-job start command.
     * <p/>
     * The vehicle is reset unless the previous message was also STARTM.
     * A blank flag means the vehicle is clear.
     * <p/>
     * Message Structure
     * Job No - Data 0
     * Status flag - Data 1
     * Job text - Data 2
     * <p/>
     *
     * @param message the message
     */
    private void processStartMulti(Message message) {
        // Fields are reset only for the first STARTM of a run, so consecutive STARTM messages each
        // add a job to the same list.
        if (previousMessage == null) {
            resetFields();
        } else if (!previousMessage.getCommand().equals(Command.STARTM)) {
            resetFields();
        }

        int length = message.getDataLength();
        String flag;
        // the status flag is the second data element
        if (length > 1) {
            flag = message.getData(1);
        } else {
            flag = " ";
        }

        // A blank flag sets CLEAR and sends no reset event. newStart is not cleared here.
        if (flag.equals(" ")) {
            setStatus(VehicleStatus.CLEAR);
        } else {
            String s;
            if (message.getDataLength() > 2) {
                s = message.getData(2);
            } else {
                s = "FLAG TRIP";
            }

            String jobNum = message.getData(0);
            // A new number adds a multi job, and a known number marks the existing job multi. Flag
            // "A" gives ACCEPTED and ASSIGNED, and "B" gives LOADED and LOADED. Any other
            // non-blank flag adds or keeps the job with no status change.
            if (getJob(jobNum) == null) {
                Log.d(TAG, "getJob(...) returned null");
                Job newJob = new Job(jobNum, s);
                newJob.setMultiJob(true);
                jobs.add(newJob);

                if (flag.equals("A")) {
                    setJobStatus(newJob, JobStatus.ACCEPTED);
                    setStatus(VehicleStatus.ASSIGNED);
                } else if (flag.equals("B")) { // Equating to 66 in Dec
                    setJobStatus(newJob, JobStatus.LOADED);
                    setStatus(VehicleStatus.LOADED);
                }
            } else {
                Job temp = getJob(jobNum);
                temp.setMultiJob(true);
                if (flag.equals("A")) {
                    setJobStatus(temp, JobStatus.ACCEPTED);
                    setStatus(VehicleStatus.ASSIGNED);
                } else if (flag.equals("B")) { // Equating to 66 in Dec
                    setJobStatus(temp, JobStatus.LOADED);
                    setStatus(VehicleStatus.LOADED);
                }
            }

            // Only the first STARTM of a run sends a reset event.
            if (previousMessage == null) {
                requestReset(message);
            } else if (!previousMessage.getCommand().equals(Command.STARTM)) {
                requestReset(message);
            }
            newStart = false;
            previousMessage = message;
        }
    }

    private void processStat(Message message) {
        // STAT updates the booking silently, with no booking event and no status change.
        parseBookingData(message.getData(0));
    }

    private void processZone(Message m) {
        zoneString = m.getData(0);
        // Updates are held back while TranAirActionParams.firstLoadZones is true; the text is
        // stored either way.
        if (!TranAirActionParams.firstLoadZones) {
            fireZonesUpdated(m);
        }
    }

    public String getZoneString() {
        return zoneString;
    }

    //endregion
    //region Event Firing
    private void fireBookingChanged() {
        // Each booking event runs on its own thread, off the receive thread, so events from quick
        // successive calls may arrive in any order. Zone and text are read when the thread runs,
        // not when the fire method was called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookingEvent event = new BookingEvent(Vehicle.this, bookedZone, bookedText);
                missedVehicleEvent = event;
                statusChangeTime = System.currentTimeMillis();
                for (VehicleStatusListener listener : vehicleStatusListeners) {
                    listener.bookingChanged(event);
                    missedVehicleEvent = null;
                }
            }
        }).start();
    }

    /**
     * Each message event runs on its own thread, so two messages may reach listeners in either
     * order.
     */
    private void fireMessageReceived(final VehicleMessage message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VehicleMessageEvent event = new VehicleMessageEvent(Vehicle.this, message);
                missedVehicleMessageEvent = event;
                for (VehicleMessageListener listener : vehicleMessageListeners) {
                    listener.messageReceived(event);
                    missedVehicleMessageEvent = null;
                }
            }
        }).start();
    }

    private void fireZonesUpdated(final Message m) {

        // Like the other fire methods, the event carries the whole ZONE message and runs on a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZoneUpdateEvent event = new ZoneUpdateEvent(Vehicle.this, m);
                missedVehicleEvent = event;
                for (VehicleStatusListener listener : vehicleStatusListeners) {
                    listener.zonesUpdated(event);
                    missedVehicleEvent = null;
                }
            }
        }).start();

    }

    /**
     * Sets the vehicle status to OFF.
     */
    public void errorLogin() {
        // Local only; nothing is sent.
        setStatus(VehicleStatus.OFF);
    }

    /**
     * Gets a descriptive string for the current vehicle status. Usually
     * identical to {@code Vehicle.getStatus().toString()}, but for CLEAR
     * status includes the current booking/queue info.
     *
     * @return a String describing the vehicle status
     */
    public String getStatusDescription() {
        String s;
        switch (status) {
            case BUSY:
                s = "Busy";
                break;
            case CLEAR:
                // CLEAR with zone "12" and text "Rank A" gives "Booked In 12, Rank A"; an empty
                // zone gives "Not Booked In".
                s = (bookedZone != null && bookedZone.isEmpty()) ?
                        "Not Booked In"
                        : "Booked In " + bookedZone + ", " + bookedText;
                break;
            default:
                s = status.toString();
                break;
        }
        return s;
    }

    /**
     * Unlike reset, this keeps listeners, zones, the message id counter and previousMessage.
     * Status goes to OFF first, so status listeners see that change.
     */
    private void resetFields() {
        setStatus(VehicleStatus.OFF);
        bookedZone = "";
        bookedText = "";
        statusChangeTime = System.currentTimeMillis();
        jobs.clear();
        messages.clear();
    }

    /**
     * Always fires a booking event, even when the booking was already empty.
     */
    private void clearBooking() {
        bookedZone = "";
        bookedText = "";
        fireBookingChanged();
    }

    private void requestReset(final Message m) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The event carries the START or STARTM message that caused it.
                VehicleResetEvent event = new VehicleResetEvent(Vehicle.this, m);
                missedVehicleResetEvent = event;
                for (VehicleStatusListener listener : vehicleStatusListeners) {
                    listener.resetRequested(event);
                    missedVehicleResetEvent = null;
                }
            }
        }).start();
    }

    private void setStatus(VehicleStatus newStatus) {
        // No event fires when the status is unchanged. Listeners are called on the caller's
        // thread, unlike the fire methods. The event carries the prior status, and the new one is
        // read with getStatus.
        if (status == newStatus) {
            return;
        }
        final VehicleStatus priorStatus = status;
        status = newStatus;
        VehicleStatusEvent event = new VehicleStatusEvent(this, priorStatus);
        missedVehicleEvent = event;
        statusChangeTime = System.currentTimeMillis();
        for (VehicleStatusListener listener : vehicleStatusListeners) {
            listener.statusChanged(event);
            missedVehicleEvent = null;
        }
    }

    void setJobStatus(Job job, JobStatus status) {
        // A null job is ignored. Unlike setStatus, an event fires even when the status is
        // unchanged.
        if (job != null) {
            JobStatus priorStatus = job.getStatus();
            job.setStatus(status);
            JobStatusEvent event = new JobStatusEvent(this, job, priorStatus);
            missedJobEvent = event;
            statusChangeTime = System.currentTimeMillis();
            for (JobStatusListener listener : jobStatusListeners) {
                listener.statusChanged(event);
                missedJobEvent = null;
            }
        }
    }

    /**
     * Text before the first comma is the zone and the rest, trimmed, is the description. "12, Main
     * St" gives "12" and "Main St". Input with no comma is taken whole as the zone, with an empty
     * description.
     */
    private void parseBookingData(String s) {
        // zone point precedes the first comma; the rest is the description
        int i = s.indexOf(",");
        // Input with no comma is trimmed.
        if (i < 0) {
            bookedZone = s.trim();
            bookedText = "";
            return;
        }
        // The zone before the comma is not trimmed, so " 12 , Main St" gives zone " 12 " and text
        // "Main St".
        bookedZone = s.substring(0, i);
        bookedText = s.substring(i + 1).trim();
    }

    public Set<Zone> getZones() {
        // A copy, so callers cannot change the vehicle's zones.
        return new HashSet<Zone>(zones);
    }

    public long getStatusChangeTime() {
        // Also updated by job events, booking events and resetFields, not only by vehicle status
        // changes.
        return statusChangeTime;
    }

    public String getDriverName() {
        return TranAirSettings.getDriverName();
    }

    public void setDriverName(String driverName) {
        TranAirSettings.setDriverName(driverName);
    }

    //endregion
    private static String getOdometerAsString() {
        // Tenths, rounded: a reading of 123.45 gives 1234.5, which rounds to "1235".
        return String.valueOf(Math.round(TranAirSettings.getOdometer() * 10));
    }

    // ********************************************************************
    // OnReceiveListener Support
    // ********************************************************************

    /**
     * Called by the comm system when a message is received.
     *
     * @param dataParcel
     *            the received data encapsulated in a {@link DataParcel} object
     */
    @Override
    public void onReceive(DataParcel dataParcel) {
        final byte[] theData = dataParcel.data;
        // A body of exactly "No Data" is ignored. Every other body is parsed and handled on its
        // own new thread, and payloads are handled one at a time.
        if (!"No Data".equals(new String(theData))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Parsing runs outside the lock and handling inside receiveLock, so messages
                    // from two payloads never interleave. Which payload goes first depends on
                    // thread scheduling.
                    List<Message> list = parsePayload(new String(theData));
                    synchronized (receiveLock) {
                        for (Message msg : list) {
                            messageReceived(msg);
                        }
                    }
                }
            }).start();
        }
    }

    private static List<Message> parsePayload(String payload) {
        Log.d("payload", payload);
        List<Message> list = new ArrayList<Message>();
        // 14 and 15 are the lengths of the open and close tags. Each pass takes the text between
        // the first pair and continues after the close tag, so two message-data blocks give two
        // messages and a payload with no tags gives an empty list.
        int openTag = payload.indexOf("<message-data>");
        int closeTag = payload.indexOf("</message-data>");
        while (openTag >= 0 && closeTag >= 0) {
            Message m = new Message(payload.substring(openTag + 14, closeTag));
            list.add(m);
            payload = payload.substring(closeTag + 15);
            openTag = payload.indexOf("<message-data>");
            closeTag = payload.indexOf("</message-data>");
        }
        if (list.size() > 1) {
            Log.d("payload", "********** list size == " + list.size());
        }
        return list;
    }

    /**
     * Called by the comm system if there's an error receiving data from the
     * server.
     *
     * @param errorParcel
     *            the received error encapsulated in a {@link ErrorParcel}
     *            object
     */
    @Override
    public void onReceiveError(ErrorParcel errorParcel) {
        // Only logged; no state changes and nothing is retried.
        StringBuilder sb = new StringBuilder();
        sb.append("onReceiveError: ");
        sb.append(errorParcel.errorString);
        if (errorParcel.data != null) {
            sb.append('\n');
            sb.append(new String(errorParcel.data.data));
        }
        Log.d("DEBUG", sb.toString());
    }

    // ********************************************************************
    // SendResultListener Support
    // ********************************************************************

    /**
     * Called by the comm system when a send has succeeded.
     *
     * @param data
     *            the data that was sent
     * @param responseData
     *            the received data from the server, or {@code null} if no data
     *            was received
     */
    @Override
    public void onSendSuccess(DataParcel data, byte[] responseData) {
        // A null response is replaced only for logging. Any successful send, acks included, clears
        // newStart.
        if (responseData == null) {
            responseData = "null".getBytes();
        }
        Log.d("DEBUG", "onSendSuccess: " + new String(responseData));
        newStart = false;
    }

    /**
     * Called by the comm system when a send has failed.
     *
     * @param error
     *            the error details
     * @param response
     *            the data received from the server, or {@code null} if no data
     *            was received
     */
    @Override
    public void onSendError(ErrorParcel error, byte[] response) {
        // A failure also clears newStart so start() can send again. The log is then uploaded
        // unless the error or its data is absent, or the data contains "TA-dump", which marks a
        // failed log upload, so one dump failure does not start another.
        if (response == null) {
            response = "null".getBytes();
        }
        if (error == null) {
            Log.e("ERROR",
                    "onSendError: (null ErrorParcel)\n"
                            + new String(response));
        } else {
            Log.e("ERROR",
                    "onSendError: " + error.errorString + "\n"
                            + new String(response));
        }
        newStart = false;
        if (error == null) {
            Log.d(TAG, "not dumping log because error is null");
        } else if (error.data == null) {
            Log.d(TAG, "not dumping log because error.data is null");
        } else if (error.data.data == null) {
            Log.d(TAG, "not dumping log because error.data.data is null");
        } else if (new String(error.data.data).contains("TA-dump")) {
            Log.d(TAG,
                    "not dumping log because the failure was a log dump");
        } else {
            Log.d(TAG, "dumping log");
            instance.dumpLog();
        }
    }

    /**
     * Sends multi-job ride options for the job. This will not update the
     * job's options.
     *
     * @param job a job whose passenger count and wheelchair flag have been set
     */
    public void multiJobRideOptions(Job job) {
        // Sends LOPTM with the job number and the options string.
        String s = buildOptionsXML(job);
        send(Command.LOPTM, job.getJobNo(), s);
    }

    /**
     * Sends ride options for the job. This will not update the job's
     * options.
     *
     * @param job a job whose passenger count and wheelchair flag have been set
     */
    public void jobRideOptions(Job job) {
        // Sends LOPT with the options string and no job number.
        String s = buildOptionsXML(job);
        send(Command.LOPT, s);
    }

    /**
     * Builds the ride options string.
     *
     * @param job a job instance with passenger count and wheelchair fields set
     * @return the options string
     */
    private static String buildOptionsXML(Job job) {
        // Three passengers with a wheelchair give "passengers=3;attributes=WC"; without one the
        // attributes value is empty.
        String s = "passengers=" + job.getPassengerCount() +
                ";attributes=";
        s += job.isWheelchairJob() ? "WC" : "";
        Log.d("FOO", s);
        return s;
    }

    void dumpLog() {
        // Raw log text, not wrapped in the message envelope, is posted to the endpoint from
        // TranAirSettings. This object is registered, so a failure reaches onSendError.
        String s = Log.dump();
        byte[] buf = s.getBytes();
        DataParcel toSendData =
                new DataParcel(buf,
                        TranAirSettings.getEndpoint("https://webservices.example/TA/endpoint.php"));
        SendParcel toSend = new SendParcel();
        toSend.listeners.add(this);
        toSend.sendData = toSendData;
        HttpSendParcel httpSend =
                new HttpSendParcel(toSend, 1);

        commSystem.sendHttp(httpSend);
    }
}
