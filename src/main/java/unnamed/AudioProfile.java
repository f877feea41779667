package unnamed;

/**
 * SettingsStore uses element 0 of each array, and pair 0 of the signals, as defaults.
 */
public interface AudioProfile {
    int[] getPowerFrequencies();
    int[] getChannels();
    int[] getSampleRates();
    short[][] getCommandSignals();
}
