package unnamed;

public final class LowFirstProfile implements AudioProfile {
    @Override
    public final int[] getPowerFrequencies() {
        int[] frequencies = { 8000 };
        return frequencies;
    }

    @Override
    public final int[] getChannels() {
        int[] channels = { AudioHelper.channelLeft, AudioHelper.channelRight };
        return channels;
    }

    @Override
    public final int[] getSampleRates() {
        // These are the same values as HighFirstProfile, but 8000 leads, so SettingsStore defaults
        // to 8000 when no rate is saved.
        int[] rates = { 8000, 22050, 16000 };
        return rates;
    }

    @Override
    public final short[][] getCommandSignals() {
        short[][] signals = new short[][] {{-32768, 32767}, {32767, -32768}};
        return signals;
    }
}
