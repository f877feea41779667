/*
 * Base for command track builders: setConfig stores a config copy, checkInitializationState
 * rejects use before that, and subclasses build the AudioTrack.
 */
package com.zallatia.unipaysdk.io;

import android.media.AudioTrack;

import com.zallatia.unipay.StructConfigParameters;

public abstract class PlayerAudioTrack {
	public StructConfigParameters config;

	public void setConfig(StructConfigParameters newConfig) {
		config = newConfig.clone();
	}

	public void checkInitializationState() {
		if (config == null) {
			throw new IllegalStateException("Player not initialized");
		}
	}

	abstract public AudioTrack getCommandAudioTrack(byte[] commandString);

}
