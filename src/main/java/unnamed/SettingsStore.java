package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    public SharedPreferences prefs = null;
    public String label = null;
    public int powerFrequency = 0;
    public int powerChannel = 0;
    public short defaultCommandSignal = 0;
    public short otherCommandSignal = 0;
    public int sampleRate = 0;
    public short filterSignal = 600;
    public boolean readable = false;
    public boolean writable = false;

    /**
     * This pads to four bits per hex digit: "0c" gives "1100", which becomes "00001100". Empty or
     * non-hex input throws NumberFormatException, as does any value above Long.MAX_VALUE.
     */
    public static String hexToBinary(String hex) {
        String binary = Long.toBinaryString(Long.parseLong(hex, 16));
        int binLength = hex.length() * 4;
        int leadingZeroes = binLength - binary.length();
        StringBuffer zeroBuffer = new StringBuffer();

        for (int i = 1; i <= leadingZeroes; ++i) {
            zeroBuffer.append("0");
        }

        binary = zeroBuffer.toString() + binary;
        return binary;
    }

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("imagpay", 0);
        // Each fallback is element 0 of the selected profile's array. A value saved in the
        // preference file overrides it.
        powerFrequency = prefs.getInt("powerfrequency", ProfileSelector.selectProfile().getPowerFrequencies()[0]);
        powerChannel = prefs.getInt("powerchannel", ProfileSelector.selectProfile().getChannels()[0]);
        short[][] signals = ProfileSelector.selectProfile().getCommandSignals();
        short[] defaultPair = signals[0];
        defaultCommandSignal = (short) prefs.getInt("defaultcommandsignal", defaultPair[0]);
        otherCommandSignal = (short) prefs.getInt("othercommandsignal", defaultPair[1]);
        // The short cast keeps rates up to 32767. 22050 and 8000 pass unchanged, but 44100 would
        // become -21436.
        sampleRate = (short) prefs.getInt("samplerate", ProfileSelector.selectProfile().getSampleRates()[0]);
        filterSignal = (short) prefs.getInt("filtersignal", 600);
        readable = prefs.getBoolean("readable", false);
        writable = prefs.getBoolean("writable", false);
    }

    public final void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("powerfrequency", powerFrequency);
        editor.putInt("powerchannel", powerChannel);
        editor.putInt("defaultcommandsignal", defaultCommandSignal);
        editor.putInt("othercommandsignal", otherCommandSignal);
        editor.putInt("samplerate", sampleRate);
        editor.putInt("filtersignal", filterSignal);
        editor.putBoolean("readable", readable);
        editor.putBoolean("writable", writable);
        // commit writes synchronously. These keys must match the ones read in the constructor.
        editor.commit();
    }
}
