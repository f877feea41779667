/*
 * Drives a card reader plugged into the audio jack. It sends power and command tones on the stereo
 * channels and reports lifecycle and data events to registered listeners. The constructor
 * registers a plug receiver. handleConnect and handleDisconnect flip the connected flag. powerOn
 * and startPower build a MagReader, an optional SwipeSender and a SwipeDecoder, each run on its
 * own thread, and stopPower signals each one to stop and waits for it to report stopped.
 * Calibration values live in a shared SettingsStore: frequency, channel, command signals, sample
 * rate, and the readable and writable flags. test and quickTest fill it by probing profile
 * candidates, and powerOff or onDestroy save it. writeCipherCode sends a command, and
 * getDataWithCipherCode polls parsedData, which onParseData sets.
 */
package com.fenrino;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AudioHelper;
import unnamed.AudioProfile;
import unnamed.CommandCodes;
import unnamed.DecoderLoop;
import unnamed.GcWatchdogThread;
import unnamed.HeadsetReceiver;
import unnamed.MagReader;
import unnamed.MagReaderLoop;
import unnamed.PlaybackLoop;
import unnamed.ProfileSelector;
import unnamed.SettingsStore;
import unnamed.SwipeDecoder;
import unnamed.SwipeSender;

public class SwipeHandler {
    /**
     * The two accepted values for mode; setMode rejects anything else.
     */
    public static final int MODE_MAG_CARD = 1;
    public static final int MODE_IC_CARD = 2;
    /**
     * Stream whose volume is maximised on connect and power-on and muted on disconnect.
     */
    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private Context context;

    private SettingsStore config;
    private HeadsetReceiver receiver;
    private MagReader magReader;
    private SwipeSender icReader;
    private SwipeDecoder decoder;

    /**
     * Copy-on-write so that adding or removing a listener while an event loop is iterating cannot
     * throw ConcurrentModificationException; each loop sees a snapshot.
     */
    private List swipeListeners = new CopyOnWriteArrayList();
    private int mode = MODE_MAG_CARD;
    /**
     * Set only by handleConnect and handleDisconnect; isConnected ignores it when checkConnection
     * is false.
     */
    private boolean connected = false;
    /**
     * True from startPower's commit until the end of stopPower; detect, writeCipherCode and the
     * wait helpers all read it.
     */
    private boolean powered = false;
    /**
     * Set by powerOff so the busy-wait loops in startPower, test and the wait helpers exit early;
     * cleared again by powerOn, startPower, quickTest and test.
     */
    private boolean stopped = false;

    private boolean readonly = false;
    /**
     * Marks a start or stop in progress; both startPower and stopPower spin while it is set and
     * clear it at their end.
     */
    private boolean busy = false;
    private boolean debug = false;
    private boolean highSpeed =  false;
    /**
     * When false, isConnected always answers true and plug state is ignored.
     */
    private boolean checkConnection = true;
    /**
     * Extra attempts beyond the first in getDataWithCipherCode: 0 gives one attempt, 2 gives
     * three, and any negative value gives none.
     */
    private int retryCount = 0;
    /**
     * Seconds per attempt in getDataWithCipherCode, polled in 200 ms steps, so 5 allows up to 25
     * sleeps.
     */
    private int timeout = 5;
    /**
     * Latest value passed to onParseData; getDataWithCipherCode resets it to null before each
     * attempt and polls it.
     */
    private String parsedData = null;

    /**
     * Registers for plug and becoming-noisy broadcasts and saves current volumes; onDestroy undoes
     * both, so every instance needs a matching onDestroy.
     */
    public SwipeHandler(Context context) {
        this.context = context;
        this.config = new SettingsStore(this.context);
        receiver = new HeadsetReceiver(this, (byte) 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(receiver, filter);
        AudioHelper.saveVolumes(this.context);
    }

    /**
     * Static accessor for code that holds a handler reference but needs its context.
     */
    public static Context getContext(SwipeHandler swipeHandler) {
        return swipeHandler.context;
    }

    /**
     * The contains check keeps each listener registered at most once, so it never receives an
     * event twice.
     */
    public void addSwipeListener(SwipeListener swipeListener) {
        if (!swipeListeners.contains(swipeListener)) {
            swipeListeners.add(swipeListener);
        }
    }

    public void removeSwipeListener(SwipeListener swipeListener) {
        swipeListeners.remove(swipeListener);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        if (!(mode == MODE_MAG_CARD || mode == MODE_IC_CARD)) {
            throw new IllegalArgumentException("The mode must be" +
                    " SwipeHandler.MODE_MAG_CARD or SwipeHandler.MODE_IC_CARD");
        }
        this.mode = mode;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isCheckConnection() {
        return checkConnection;
    }

    public void setCheckConnection(boolean checkConnection) {
        this.checkConnection = checkConnection;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * No range check; a negative value makes getDataWithCipherCode skip its loop and return null.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * No range check; zero or a negative value means each attempt writes once and never waits.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isReadonly() {
        return readonly;
    }

    /**
     * When true, powerOn starts without a SwipeSender, so writeCipherCode returns without sending.
     */
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isHighSpeed() {
        return highSpeed;
    }

    /**
     * Disables the lowest sample rate in test and forces noNoiseFilter on in startPower.
     */
    public void setHighSpeed(boolean highSpeed) {
        this.highSpeed = highSpeed;
    }

    /**
     * Reads flags only: true when powered and the stored calibration says readable, without
     * probing the device.
     */
    public boolean detect() {
        return (isPowerOn() && isReadable());
    }

    public boolean isPowerOn() {
        return powered;
    }

    /**
     * Tears down any running session, then runs test() when the stored flags leave a needed
     * capability unproven. Example: not readonly and not writable triggers test even when
     * readable. It then fills any calibration still missing from the first profile entries, and
     * starts with writable set to !readonly.
     */
    public synchronized void powerOn() {
        powerOff();

        stopped = false;
        if ((isConnected() && isReadonly() && !isReadable())
                || (!isReadonly() && !isWritable())) {
            // Needs auto-detect device capability.
            test();
        }

        // Unreadable after testing means nothing usable is stored, so every setting is taken from
        // the profile; readable but needing write only replaces the command signals.
        if (!isReadable()) {
            // auto detect profile
            AudioProfile profile = ProfileSelector.selectProfile();
            config.powerFrequency = profile.getPowerFrequencies()[0];
            config.powerChannel = profile.getChannels()[0];

            // auto detect command signal
            short[][] commandSignals = profile.getCommandSignals();
            config.defaultCommandSignal = commandSignals[0][0];
            config.otherCommandSignal = commandSignals[0][1];
            config.sampleRate = profile.getSampleRates()[0];
        } else if (!isReadonly() && !isWritable()) {
            // auto detect command signal only
            AudioProfile profile = ProfileSelector.selectProfile();
            short[][] commandSignals = profile.getCommandSignals();
            config.defaultCommandSignal = commandSignals[0][0];
            config.otherCommandSignal = commandSignals[0][1];
        }

        // stopped may have been set by powerOff or handleDisconnect during test, in which case
        // power is not restarted.
        if (isConnected() && !stopped) {
            startPower(config.powerFrequency, config.powerChannel,
                    !isReadonly(), config.defaultCommandSignal,
                    config.otherCommandSignal, config.sampleRate, config.filterSignal);
        }
    }

    /**
     * Ignores stored calibration and always asks for a writable session; startPower copies these
     * values into config, so a later save persists them.
     */
    public synchronized void powerOnWithDefaultEnvironment() {
        AudioProfile profile = ProfileSelector.selectProfile();
        short[][] commandSignals = profile.getCommandSignals();
        startPower(profile.getPowerFrequencies()[0],
                profile.getChannels()[0], true, commandSignals[0][0],
                commandSignals[0][1], profile.getSampleRates()[0], config.filterSignal);
    }

    public synchronized void powerOn(int powerFrequency, int powerChannel,
                                     short defaultCommandSignal, short otherCommandSignal,
                                     int sampleRate) {
        // Equal signals are taken to mean no writing, so no SwipeSender is created.
        if (defaultCommandSignal == otherCommandSignal) {
            startPower(powerFrequency, powerChannel, false, defaultCommandSignal, otherCommandSignal, sampleRate, config.filterSignal);
        } else {
            startPower(powerFrequency, powerChannel, true, defaultCommandSignal, otherCommandSignal, sampleRate, config.filterSignal);
        }
    }

    /**
     * Stops any current session first, then starts only when connected and not powered. Every
     * parameter is copied into config so the values of the last start are what powerOff or
     * onDestroy save.
     */
    private synchronized void startPower(int powerFrequency, int powerChannel,
                                         boolean writable, short defaultCommandSignal,
                                         short otherCommandSignal, int sampleRate, short filterSignal) {
        stopped = false;
        stopPower();
        if (isConnected() && !isPowerOn()) {
            while (busy) { // Prevent re-entrance
            }

            // powered is set before the threads start so the wait loops below and in test see the
            // session as live.
            powered = true;
            busy = true;
            config.powerFrequency = powerFrequency;
            config.powerChannel = powerChannel;
            config.defaultCommandSignal = defaultCommandSignal;
            config.otherCommandSignal = otherCommandSignal;
            config.sampleRate = sampleRate;
            config.filterSignal = filterSignal;

            AudioManager audioManager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            // Speakerphone is turned off so the tones are routed to the jack.
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }

            AudioHelper.maxMusicVolume(context, STREAM_TYPE);
            // Trace: highSpeed false at 44100 Hz keeps true; highSpeed false at 8000 Hz gives
            // false; highSpeed true always gives true.
            boolean noNoiseFilter = true;
            if (highSpeed || sampleRate < 16000) {
                noNoiseFilter = highSpeed;
            }

            try {
                // The reader and sender always sit on opposite channels: power on left puts the
                // sender on right, and any other channel value reverses them. Both generate at
                // 44100 regardless of sampleRate, which only the decoder receives.
                if (powerChannel == AudioHelper.channelLeft) {
                    magReader = new MagReader(powerFrequency, 44100,
                            AudioHelper.channelLeft);
                    if (writable) {
                        icReader = new SwipeSender(this, 1320,
                                44100, AudioHelper.channelRight, defaultCommandSignal,
                                otherCommandSignal, noNoiseFilter);
                    } else {
                        icReader = null;
                    }
                } else {
                    magReader = new MagReader(powerFrequency, 44100,
                            AudioHelper.channelRight);
                    if (writable) {
                        icReader = new SwipeSender(this, 1320,
                                44100, AudioHelper.channelLeft, defaultCommandSignal,
                                otherCommandSignal, noNoiseFilter);
                    } else {
                        icReader = null;
                    }
                }

                decoder = new SwipeDecoder(this, sampleRate,
                        filterSignal, "0", 6, noNoiseFilter);
                // A freshly built decoder has running false, so its flags are reset and its thread
                // started; stopPower relies on that thread setting stopped.
                if (!decoder.running) {
                    decoder.running = true;
                    decoder.stopped = false;
                    decoder.ready = false;
                    new Thread(new DecoderLoop(decoder)).start();
                }
            } catch (Exception e) {
                // A failure leaves powered true with whichever objects were built, so a later
                // stopPower still releases them.
                Log.e("SwipeHandler", "Power on fail!", e);
            }

            // Milliseconds to wait for decoder.ready: 50 by default, 1000 for the listed
            // manufacturers or API level 14 and above.
            int waitCount = 50;
            String manufacturer = Build.MANUFACTURER;
            int buildVersion = Build.VERSION.SDK_INT;
            if ("samsung".equalsIgnoreCase(manufacturer)
                    || "coolpad".equalsIgnoreCase(manufacturer)
                    || "yulong".equalsIgnoreCase(manufacturer)
                    || "lenovo".equalsIgnoreCase(manufacturer)
                    || "unknown".equalsIgnoreCase(manufacturer)
                    || buildVersion >= 14) {
                waitCount = 1000;
            }

            long startTime = System.currentTimeMillis();
            // Spins until the decoder is ready, the jack is unplugged, powerOff is requested or
            // the time runs out; a null decoder from a failed build ends it at once.
            while (isConnected() && decoder != null && !decoder.ready
                    && !stopped && (System.currentTimeMillis() - startTime) < waitCount) {
            }

            // The reader thread is started only after the decoder wait.
            if (isConnected() && magReader != null) {
                if (!magReader.running) {
                    magReader.running = true;
                    magReader.stopped = false;
                    new Thread(new MagReaderLoop(magReader)).start();
                }
            }

            // onStarted fires only if the device is still connected after the wait.
            if (isConnected()) {
                for (Iterator iterator = swipeListeners.iterator();
                     iterator.hasNext(); ) {
                    SwipeListener listener = (SwipeListener) iterator.next();
                    listener.onStarted(new SwipeEvent(
                            this,
                            SwipeEvent.TYPE_STARTED,
                            "Desvice is started!"));
                }
            }

            new GcWatchdogThread(this, this.magReader).start();
            // Cleared last so a concurrent start or stop waits until the session is fully set up.
            busy = false;
        }
    }

    /**
     * Setting stopped first makes the wait loops of a running start or test exit. Settings are
     * saved only when readable, so an unproven calibration is not persisted.
     */
    public synchronized void powerOff() {
        stopped = true;
        stopPower();
        if (isReadable()) {
            config.save(); // Auto save environment settings.
        }
    }

    /**
     * No-op when not powered. Stops the decoder, sender and reader in that order: each running
     * flag is cleared, then the loop spins until that thread sets stopped, and then its audio
     * objects are released. Release exceptions are swallowed so teardown continues, and every
     * field is nulled even on failure.
     */
    private synchronized void stopPower() {
        if (!powered) {
            return;
        }

        while (busy) { // Prevent re-entrance
        }

        busy = true;
        if (decoder != null) {
            try {
                if (decoder.running) {
                    decoder.running = false;
                    while (!decoder.stopped) { // Busy-wait until stopped.
                    }
                }
                try {
                    if (decoder.audioTrack != null)
                        decoder.audioTrack.release();
                } catch (Exception e) {
                }
                decoder.audioTrack = null;

                try {
                    if (decoder.audioRecord != null)
                        decoder.audioRecord.stop();
                } catch (Exception e) {
                }
                decoder.audioRecord = null;

                try {
                    if (decoder.audioEffect != null)
                        decoder.audioEffect.release();
                } catch (Exception e) {
                }
                decoder.audioEffect = null;
            } catch (Exception e) {
            }
        }
        decoder = null;

        if (icReader != null) {
            try {
                if (icReader.playing) {
                    icReader.playing = false;
                    while (!icReader.stopped) { // Busy-wait until stopped
                    }
                    // Pending commands are dropped only after the playback thread has stopped.
                    icReader.commands.clear();
                }
                try {
                    if (icReader.audioTrack != null)
                        icReader.audioTrack.release();
                } catch (Exception e) {
                }
                icReader.audioTrack = null;
            } catch (Exception e) {
            }
        }
        icReader = null;

        if (magReader != null) {
            try {
                if (magReader.running) {
                    magReader.running = false;
                    while (!magReader.stopped) { // Busy-wait until stopped
                    }
                }
                try {
                    if (magReader.audioTrack != null)
                        magReader.audioTrack.release();
                } catch (Exception e) {
                }
                magReader.audioTrack = null;
            } catch (Exception e) {
            }
        }
        magReader = null;

        // powered is cleared before listeners are told, so onStopped handlers see the session as
        // off.
        powered = false;

        Iterator iterator = swipeListeners.iterator();
        while (iterator.hasNext()) {
            SwipeListener listener = (SwipeListener) iterator.next();
            listener.onStopped(new SwipeEvent(
                    this, SwipeEvent.TYPE_STARTED, "Desvice is stopped!"));
        }
        busy = false;
    }

    /**
     * With checkConnection off this is always true, so power and test can run without a plug
     * broadcast.
     */
    public boolean isConnected() {
        return !isCheckConnection() || connected;
    }

    /**
     * Order matters: the flag is cleared first so the waits inside powerOff end quickly, then
     * audio is muted and the session stopped before listeners hear of the disconnect.
     */
    public static void handleDisconnect(SwipeHandler swipeHandler) {
        swipeHandler.connected = false;
        AudioHelper.muteMusic(swipeHandler.context, STREAM_TYPE);
        swipeHandler.powerOff();
        Iterator iterator = swipeHandler.swipeListeners.iterator();
        while (iterator.hasNext()) {
            SwipeListener listener = (SwipeListener) iterator.next();
            listener.onDisconnected(new SwipeEvent(
                    swipeHandler, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }
    }

    /**
     * Repeated calls while already connected do nothing, so listeners get one onConnected per
     * connection; it does not power on.
     */
    public static void handleConnect(SwipeHandler swipeHandler) {
        if (!swipeHandler.connected) {
            swipeHandler.connected = true;
            AudioManager manager = (AudioManager)
                    swipeHandler.context.getSystemService(Context.AUDIO_SERVICE);
            if (manager.isSpeakerphoneOn()) {
                manager.setSpeakerphoneOn(false);
            }

            AudioHelper.maxMusicVolume(swipeHandler.context, STREAM_TYPE);
            Iterator iterator = swipeHandler.swipeListeners.iterator();
            while (iterator.hasNext()) {
                SwipeListener listener = (SwipeListener) iterator.next();
                listener.onConnected(new SwipeEvent(
                        swipeHandler, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
            }
        }
    }

    /**
     * Forwards raw reader data to listeners without storing it.
     */
    public void onReadData(String msg) {
        Iterator iterator = swipeListeners.iterator();
        while (iterator.hasNext()) {
            SwipeListener listener = (SwipeListener) iterator.next();
            listener.onReadData(new SwipeEvent(this, SwipeEvent.TYPE_READDATA, msg));
        }
    }

    public void onParseData(String data) {
        // Stored before notifying so a polling getDataWithCipherCode can return it.
        this.parsedData = data;
        Iterator iterator = swipeListeners.iterator();
        while (iterator.hasNext()) {
            SwipeListener listener = (SwipeListener) iterator.next();
            listener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
        }
    }

    /**
     * Clears both flags in preferences and in memory; other calibration values stay. A later
     * connected powerOn then runs test().
     */
    public void clearEnvironment() {
        SettingsStore settings = config;
        SharedPreferences.Editor editor = settings.preferences.edit();
        editor.putBoolean("readable", false);
        editor.putBoolean("writable", false);
        editor.commit();
        settings.readable = false;
        settings.writable = false;
    }

    public boolean isReadable() {
        return config.readable;
    }

    public void setReadable(boolean readable) {
        config.readable = readable;
    }

    public boolean isWritable() {
        return config.writable;
    }

    public void setWritable(boolean writable) {
        config.writable = writable;
    }

    public int getPowerFrequency() {
        return config.powerFrequency;
    }

    public int getPowerChannel() {
        return config.powerChannel;
    }

    public short getDefaultCommandSignal() {
        return config.defaultCommandSignal;
    }

    public short getOtherCommandSignal() {
        return config.otherCommandSignal;
    }

    public int getSampleRate() {
        return config.sampleRate;
    }

    public short getFilterSignal() {
        return config.filterSignal;
    }

    public boolean isDownloadEnvironment() {
        return false;
    }

    public void setDownloadEnvironment(boolean downloadEnvironment) {
    }

    public boolean isUploadEnvironment() {
        return false;
    }

    public void setUploadEnvironment(boolean uploadEnvironment) {
    }

    /**
     * Backed by config.label; test checks its prefix to choose a command-signal order.
     */
    public String getReaderVersion() {
        return config.label;
    }

    public void setReaderVersion(String label) {
        config.label = label;
    }

    /**
     * Blank input throws; whitespace-only input passes the check and is sent trimmed to empty.
     * Nothing happens while unplugged, unpowered or without a sender.
     */
    public void writeCipherCode(String input) {
        if (input == null || "".equals(input)) {
            throw new IllegalArgumentException("The cipher code must be not null.");
        }

        if (!isConnected() || !isPowerOn() || icReader == null) {
            return;
        }

        // The playback thread starts lazily on the first write. waitForPowerOn then spins for up
        // to one second while the session stays powered.
        if (!icReader.playing) {
            SwipeSender sender = icReader;
            if (!sender.playing) {
                sender.playing = true;
                sender.stopped = false;
                new Thread(new PlaybackLoop(sender)).start();
            }
            waitForPowerOn();
        }

        // Sending the cmdS code switches the handler into IC card mode.
        if (getMode() != MODE_IC_CARD && CommandCodes.cmdS.equalsIgnoreCase(input.trim())) {
            setMode(MODE_IC_CARD);
        }

        // Checked again because the wait above may have outlasted a disconnect or powerOff.
        if (isConnected() && isPowerOn() && icReader != null) {
            icReader.send(input.trim());
        }
    }

    /**
     * Makes retryCount+1 attempts. Each one clears parsedData, writes the code and polls every 200
     * ms for up to timeout seconds. It returns the first reply not starting with cmdX, cmdY or
     * cmdZ, or else the last parsedData, which may be null. Example: retryCount 1 and timeout 5
     * give at most two attempts of about five seconds each.
     */
    public String getDataWithCipherCode(String cipherCode) {
        String str1 = null;
        // Cleared here and again before each attempt.
        this.parsedData = null;
        int attempt = retryCount;
        for (++attempt; attempt > 0; attempt--) {
            // Power lost between attempts ends the call with null.
            if (!this.isPowerOn()) {
                str1 = null;
                return str1;
            }

            this.parsedData = null;
            writeCipherCode(cipherCode);
            int count = 0;

            while (this.parsedData == null && count < timeout * 1000) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and returns whatever reply has arrived.
                    Thread.currentThread().interrupt();
                    return this.parsedData;
                }
                count += 200;
            }

            if (this.parsedData != null && !this.parsedData.startsWith(CommandCodes.cmdX) && !this.parsedData.startsWith(CommandCodes.cmdY) && !this.parsedData.startsWith(CommandCodes.cmdZ)) {
                str1 = this.parsedData;
                return str1;
            }
        }
        str1 = this.parsedData;
        return str1;
    }

    public boolean testDevice() {
        return test();
    }

    /**
     * Read-only probe: for each profile channel it starts a non-writable session at the first
     * frequency and sample rate, waits up to a second for readable, and stops. It returns true on
     * the first channel that becomes readable. Config keeps the last values tried, because
     * startPower stores them.
     */
    public boolean quickTest() {
        if (!isConnected()) {
            return false;
        }

        if (isPowerOn()) {
            powerOff();
        }

        stopped = false;
        // Flags are reset so a true result comes only from this probe.
        setReadable(false);
        setWritable(false);
        int[] sampleRates = ProfileSelector.selectProfile().getSampleRates();
        int[] powerFrequencies = ProfileSelector.selectProfile().getPowerFrequencies();
        int[] powerChannels = ProfileSelector.selectProfile().getChannels();

        for (int i = 0; i < powerChannels.length; i++) {
            startPower(powerFrequencies[0], powerChannels[i],
                    false, (short) 0, (short) 0, sampleRates[0], (short) 600);
            waitForReadable();
            stopPower();
            if (isReadable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sweeps sample rates, then frequencies, then channels. For each combination it first runs a
     * read probe, then a writable probe if needed, then tries command signals when writing is
     * wanted. It returns true at the first accepted combination, and config then holds its values.
     * An exception ends the sweep and falls through to the fixed-device fallback below.
     */
    public boolean test() {
        boolean tested = true;
        if (!isConnected()) {
            return false;
        }

        if (isPowerOn()) {
            powerOff();
        }

        stopped = false;
        try {
            int[] sampleRates = ProfileSelector.selectProfile().getSampleRates();
            int[] powerFrequencies = ProfileSelector.selectProfile().getPowerFrequencies();
            int[] powerChannels = ProfileSelector.selectProfile().getChannels();
            waitForPowerOn();
            for (int i = 0; i < sampleRates.length; i++) {
                // With highSpeed, the first, lowest-listed sample rate is skipped.
                if (highSpeed && i == 0) {
                    continue;
                }

                for (int j = 0; j < powerFrequencies.length; j++) {
                    for (int k = 0; k < powerChannels.length; k++) {
                        if (!isConnected()) {
                            setReadable(false);
                            setWritable(false);
                            return false;
                        }

                        int powerFrequency = powerFrequencies[j];
                        int powerChannel = powerChannels[k];
                        int sampleRate = sampleRates[i];
                        boolean isGoodDevice = true;
                        // Labelled block: break check ends probing of this combination and goes
                        // straight to the isGoodDevice verdict.
                        check:
                        if (isConnected() && !stopped) {
                            short[][] commandSignals = ProfileSelector.selectProfile().getCommandSignals();
                            setReadable(false);
                            setWritable(false);
                            startPower(powerFrequency, powerChannel,
                                    false, (short) 0, (short) 0, sampleRate, (short) 600);
                            waitForReadable();
                            stopPower();
                            waitForPowerOn();
                            // The read-only probe failed, so a writable session with the first
                            // command signal is tried, sending cmdL if readable still has not
                            // appeared.
                            if (!isReadable() && isConnected()) {
                                if (!stopped) {
                                    startPower(powerFrequency, powerChannel, true,
                                            commandSignals[0][0], commandSignals[0][1], sampleRate, (short) 600);
                                    waitForReadable();
                                    if (!isReadable() && isConnected()) {
                                        writeCipherCode(CommandCodes.cmdL);
                                        waitForWritable();
                                    }
                                    stopPower();
                                }

                                // Becoming writable alone does not qualify; an unreadable
                                // combination is rejected.
                                if (!isReadable()) {
                                    isGoodDevice = false;
                                    break check;
                                }
                            }

                            // readable is always true at this point, so the block runs only when
                            // not readonly.
                            if (!isReadonly() || !isReadable()) {
                                // Try each command signal until the reader is both readable and writable.
                                int l = 0;
                                while (l < commandSignals.length) {
                                    if (!isConnected() || stopped) {
                                        isGoodDevice = false;
                                        break check;
                                    }

                                    short[] commandSignal = commandSignals[l];
                                    startPower(powerFrequency, powerChannel, true, commandSignal[0],
                                            commandSignal[1], sampleRate, (short) 600);
                                    // cmdL is sent and writable awaited for up to two seconds,
                                    // with one resend if it still fails.
                                    writeCipherCode(CommandCodes.cmdL);
                                    waitForWritable();
                                    if (!isWritable() && isConnected() && !stopped) {
                                        writeCipherCode(CommandCodes.cmdL);
                                        waitForWritable();
                                    }

                                    stopPower();
                                    String manufacturer = Build.MANUFACTURER;
                                    // For one manufacturer with this reader version prefix, the
                                    // first signal's result is discarded and the index jumps from
                                    // 0 to 2, skipping index 1.
                                    if ("htc".equalsIgnoreCase(manufacturer) && getReaderVersion() != null
                                            && getReaderVersion().startsWith("iMixPay") && l == 0) {
                                        setWritable(false);
                                        l += 2;
                                        continue;
                                    }
                                    // readable is not reset inside the loop, so this waits only on
                                    // writable.
                                    if (isWritable() && isReadable()) {
                                        break check;
                                    }
                                    l++;
                                }

                                // When no signal made the reader writable but the profile selector
                                // reports a workaround, the first command signals are stored and
                                // writable is forced true.
                                if (!isWritable() && isReadable()
                                        && ProfileSelector.needsAudioWorkaround()) {
                                    short[][] commandSignals2 = ProfileSelector.selectProfile().getCommandSignals();
                                    config.defaultCommandSignal = commandSignals2[0][0];
                                    config.otherCommandSignal = commandSignals2[0][1];
                                    setWritable(true);
                                }

                                // readable is true here, so a combination that stays unwritable is
                                // still accepted, with writable left false.
                                if (!isWritable() && !isReadable()) {
                                    isGoodDevice = false;
                                }
                            }
                        } else {
                            // Disconnected or stopped before probing, so this combination is
                            // rejected.
                            isGoodDevice = false;
                        }

                        if (isGoodDevice) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        {
            // Reached after the sweep finds nothing or throws. Listed manufacturers or models get
            // hard-coded calibration with both flags forced true, without probing.
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if ("coolpad".equalsIgnoreCase(manufacturer)
                    || "yulong".equalsIgnoreCase(manufacturer)
                    || model.toLowerCase().indexOf("coolpad") >= 0
                    || model.toLowerCase().indexOf("yulong") >= 0) {
                tested = true;
                AudioProfile audioProfile = ProfileSelector.selectProfile();
                config.powerFrequency = audioProfile.getPowerFrequencies()[0];
                config.powerChannel = audioProfile.getChannels()[0];
                short[][] commandSignals = audioProfile.getCommandSignals();
                config.defaultCommandSignal = commandSignals[0][0];
                config.otherCommandSignal = commandSignals[0][1];
                config.sampleRate = audioProfile.getSampleRates()[0];
                setReadable(true);
                setWritable(true);
                return tested;
            } else if ("unknown".equalsIgnoreCase(manufacturer)
                    && ("B710".equalsIgnoreCase(model)
                    || "M707-W".equalsIgnoreCase(model))) {
                tested = true;
                // Fixed values used as-is for two specific models reporting an unknown
                // manufacturer.
                config.powerFrequency = 8000;
                config.powerChannel = AudioHelper.channelRight;
                config.defaultCommandSignal = Short.MAX_VALUE;
                config.otherCommandSignal = Short.MIN_VALUE;
                config.sampleRate = 8000;
                setReadable(true);
                setWritable(true);
                return tested;
            } else {
                // Any other device fails, with the flags left as the last probe set them.
                return false;
            }
        }
    }

    /**
     * Spins while connected and powered, for at most 1000 ms; returns at once if power is already
     * off.
     */
    private void waitForPowerOn() {
        long startTime = System.currentTimeMillis();
        while (isConnected() && isPowerOn()
                && (System.currentTimeMillis() - startTime) < 1000) {
            // Busy-wait
        }
    }

    /**
     * Spins until readable is set elsewhere, or the device is unplugged, powered off or stopped,
     * or 1000 ms pass.
     */
    private void waitForReadable() {
        long startTime = System.currentTimeMillis();
        while (!isReadable() && isConnected() && isPowerOn() && !stopped
                && (System.currentTimeMillis() - startTime) < 1000) {
            // Busy-wait
        }
    }

    /**
     * Same exit rules as waitForReadable, but allows 2000 ms for the write handshake.
     */
    private void waitForWritable() {
        long startTime = System.currentTimeMillis();
        while (!isWritable() && isConnected() && isPowerOn() && !stopped
                && (System.currentTimeMillis() - startTime) < 2000) {
            // Busy-wait
        }
    }

    /**
     * Unlike powerOff, saves settings even when unreadable. The handler is not usable afterwards,
     * because its receiver is unregistered.
     */
    public void onDestroy() {
        powerOff();
        AudioHelper.restoreVolumes(context);
        config.save();
        context.unregisterReceiver(receiver);
    }
}
