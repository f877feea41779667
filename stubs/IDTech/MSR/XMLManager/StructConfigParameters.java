// Stand-in for IDTech.MSR.XMLManager.StructConfigParameters of the ID TECH UniMag reader SDK (not
// served by any repository): the audio profile a reader connects with. The stand-in reader has no
// audio, so it only keeps the values.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {

    private short directionOutputWave;
    private int frequenceInput;
    private int frequenceOutput;
    private int recordBufferSize;
    private int recordReadBufferSize;
    private int waveDirection;
    private short low;
    private short high;
    private short lowInner;
    private short highInner;
    private short highThreshold;
    private short lowThreshold;
    private double deviceApmBase;
    private short min;
    private short max;
    private int baudRate;
    private short preAmbleFactor;
    private byte shuttleChannel;
    private short forceHeadsetPlug;
    private short useVoiceRecognition;
    private short volumeLevelAdjust;

    public void setDirectionOutputWave(short value) {
        directionOutputWave = value;
    }

    public void setFrequenceInput(int value) {
        frequenceInput = value;
    }

    public void setFrequenceOutput(int value) {
        frequenceOutput = value;
    }

    public void setRecordBufferSize(int value) {
        recordBufferSize = value;
    }

    public void setRecordReadBufferSize(int value) {
        recordReadBufferSize = value;
    }

    public void setWaveDirection(int value) {
        waveDirection = value;
    }

    public void set_Low(short value) {
        low = value;
    }

    public void set_High(short value) {
        high = value;
    }

    public void set__Low(short value) {
        lowInner = value;
    }

    public void set__High(short value) {
        highInner = value;
    }

    public void sethighThreshold(short value) {
        highThreshold = value;
    }

    public void setlowThreshold(short value) {
        lowThreshold = value;
    }

    public void setdevice_Apm_Base(double value) {
        deviceApmBase = value;
    }

    public void setMin(short value) {
        min = value;
    }

    public void setMax(short value) {
        max = value;
    }

    public void setBaudRate(int value) {
        baudRate = value;
    }

    public void setPreAmbleFactor(short value) {
        preAmbleFactor = value;
    }

    public void setShuttleChannel(byte value) {
        shuttleChannel = value;
    }

    public void setForceHeadsetPlug(short value) {
        forceHeadsetPlug = value;
    }

    public void setUseVoiceRecognition(short value) {
        useVoiceRecognition = value;
    }

    public void setVolumeLevelAdjust(short value) {
        volumeLevelAdjust = value;
    }

}
