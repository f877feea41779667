package com.tallemex.tranair;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short alert sounds.
 */
public class Sounds {

	/** Plays a raw sound resource once and releases the player when it ends. */
	public static void playSound(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
