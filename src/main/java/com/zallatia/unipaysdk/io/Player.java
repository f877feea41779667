/*
 * Plays reader commands as audio: a PlayerAudioTrack builds an AudioTrack for each command, chosen
 * in the constructor by communicationType, while Player starts and stops that track and releases
 * it before reconfiguring or replaying. synthesizeSquareWavePeriod builds one period of a stereo
 * 8-bit square wave from the config's output direction.
 */
package com.zallatia.unipaysdk.io;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.unipay.StructConfigParameters;

class Player {
	static final int kAUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
	static final int kAUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	/**
	 * One frame is one unsigned byte for each of the two stereo channels.
	 */
	private static final int kFRAME_SIZE = 2;
	/**
	 * With this value of 1 the constructor always selects UARTPlayerAudioTrack.
	 */
	int communicationType = 1;

	PlayerAudioTrack playerAudioTrack;
	private AudioTrack command_At;

	/* start */

	public Player() {

		// buffer and sample rate parameters are assigned in setConfig
		command_At = null;
		playerAudioTrack = null;

		switch (communicationType) {
		case 0:
			playerAudioTrack = new FreqCommPlayerAudioTrack();

			break;
		case 1:
			playerAudioTrack = new UARTPlayerAudioTrack();

			break;

		default:
			playerAudioTrack = new FreqCommPlayerAudioTrack();
			break;
		}

	}

	public void release() {
		stopCommand();
		if (command_At != null) {
			command_At.release();
			command_At = null;
		}
	}

	/* square wave */

	// freq = Hz
	// sampleRate = samples (frames) per second
	// generating 2-channel 8-bit PCM
	static byte[] synthesizeSquareWavePeriod(StructConfigParameters config, int squareWaveFrequency, int playbackFrequency) {
		// The two channels are driven with opposite polarity in each frame.
		final byte[] positivePeriodFrame = { (byte) 0xFF, 0x01 };
		final byte[] negativePeriodFrame = { 0x01, (byte) 0xFF };

		if (squareWaveFrequency <= 0 || playbackFrequency <= 0) {
			throw new IllegalArgumentException();
		}

		// At 44100 Hz playback and 2000 Hz, 44100 / 2000 = 22.05 rounds to 22 frames per period,
		// so the half is 11.
		final int frameCount_total = (int) Math.round((double) playbackFrequency / squareWaveFrequency);
		final int frameCount_half = frameCount_total / 2;

		// half-round up
		final int frameCount_pos = (frameCount_half - 1) + (frameCount_total & 1);
		// One frame of each half goes to a midpoint frame: for 22 frames both halves get 10, and
		// for 23 frames the positive half gets 11.
		final int frameCount_neg = (frameCount_half - 1);

		// 0x80 is the midpoint of unsigned 8-bit PCM.
		byte[] zeroFrame = { (byte) 0x80, (byte) 0x80 };

		byte[] posFrame = positivePeriodFrame;
		byte[] negFrame = negativePeriodFrame;

		// swap wave
		if (config.getDirectionOutputWave() != 0) {
			// A non-zero output direction swaps the polarity of the two halves.
			byte[] xchg = posFrame;
			posFrame = negFrame;
			negFrame = xchg;
		}

		byte[] ret = new byte[frameCount_total * kFRAME_SIZE];
		int retI = 0;

		System.arraycopy(zeroFrame, 0, ret, retI, kFRAME_SIZE);
		retI += kFRAME_SIZE;

		for (int i = 0; i < frameCount_pos; i++) {
			System.arraycopy(posFrame, 0, ret, retI, kFRAME_SIZE);
			retI += kFRAME_SIZE;
		}
		System.arraycopy(zeroFrame, 0, ret, retI, kFRAME_SIZE);
		retI += kFRAME_SIZE;
		for (int i = 0; i < frameCount_neg; i++) {
			System.arraycopy(negFrame, 0, ret, retI, kFRAME_SIZE);
			retI += kFRAME_SIZE;
		}

		return ret;
	}

	/* play */

	public void setConfig(StructConfigParameters newConfig) {
		// Reconfiguring while a command is still playing is rejected.
		if (command_At != null && command_At.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			throw new IllegalStateException();
		}

		// no config?
		if (newConfig == null) {
			throw new NullPointerException();
		} else {
			// Any current track is stopped and released before the track builder gets the new
			// config.
			release();
			playerAudioTrack.setConfig(newConfig);
		}
	}

	public void startPlayingCommand1(byte[] commandName) {
	}

	/**
	 * Requires a prior setConfig; each call replaces the previous track, so only one command plays
	 * at a time.
	 */
	public void startPlayingCommand2(byte[] commandString) {
		if (commandString == null) {
			throw new NullPointerException();
		}
		checkInitializationState();
		stopCommand();
		command_At = playerAudioTrack.getCommandAudioTrack(commandString);
		command_At.play();
	}

	/**
	 * A track is stopped and released once and then dropped, so repeated calls are harmless.
	 */
	public void stopCommand() {
		if (command_At != null) {
			command_At.stop();
			command_At.release();
			command_At = null;
		}
	}

	private void checkInitializationState() {
		playerAudioTrack.checkInitializationState();
	}
}
