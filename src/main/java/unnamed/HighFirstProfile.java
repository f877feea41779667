package unnamed;

public final class HighFirstProfile implements AudioProfile {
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
        // SettingsStore takes the first rate as its default, so the order matters here: 22050
        // leads.
        int[] rates = { 22050, 16000, 8000 };
        return rates;
    }

    @Override
    public final short[][] getCommandSignals() {
        short[][] signals = new short[][] {{-32768, 32767}, {32767, -32768}};
        return signals;
    }
}
