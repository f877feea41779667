package com.zallatia.unipay;

/**
 * The audio profile a UniPayReader connects with (connectWithProfile).
 */
public class StructConfigParameters {

	private short directionOutputWave;
	private int frequenceInput;
	private int frequenceOutput;
	private int recordBufferSize;
	private int recordReadBufferSize;
	private int waveDirection;
	private short _Low;
	private short _High;
	private short __Low;
	private short __High;
	private short highThreshold;
	private short lowThreshold;
	private double device_Apm_Base;
	private short min;
	private short max;
	private int baudRate;
	private short preAmbleFactor;
	private byte shuttleChannel;
	private short forceHeadsetPlug;
	private short useVoiceRecognition;
	private short volumeLevelAdjust;
	/**
	 * How long (ms) the reader is powered before each command; the reader uses 200 when it has no
	 * profile.
	 */
	private int powerupLastBeforeCMD = 200;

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
		_Low = value;
	}

	public void set_High(short value) {
		_High = value;
	}

	public void set__Low(short value) {
		__Low = value;
	}

	public void set__High(short value) {
		__High = value;
	}

	public void sethighThreshold(short value) {
		highThreshold = value;
	}

	public void setlowThreshold(short value) {
		lowThreshold = value;
	}

	public void setdevice_Apm_Base(double value) {
		device_Apm_Base = value;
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

	public int getPowerupLastBeforeCMD() {
		return powerupLastBeforeCMD;
	}
}
