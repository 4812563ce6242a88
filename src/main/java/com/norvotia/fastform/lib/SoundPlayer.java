/*
 * Loads each raw resource given at construction into one SoundPool, keyed by its resource id, then
 * plays one on request. stop() halts only the stream started by the latest play, since only that
 * stream id is kept.
 */
package com.norvotia.fastform.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.norvotia.fastform.RacingApplication;

/**
 * Plays the short raw sounds given at construction. Nothing plays while the sound effects setting
 * is off.
 */
public class SoundPlayer {
	private final RacingApplication app;
	private final SoundPool soundPool;
	private final SparseIntArray soundIds = new SparseIntArray();
	private int streamId;

	@SuppressWarnings("deprecation")
	public SoundPlayer(Context context, int... rawIds) {
		app = (RacingApplication) context.getApplicationContext();
		// The pool allows as many streams at once as there are sounds.
		soundPool = new SoundPool(rawIds.length, AudioManager.STREAM_MUSIC, 0);
		for (int rawId : rawIds) {
			soundIds.put(rawId, soundPool.load(context, rawId, 1));
		}
	}

	public void play(int rawId) {
		// SparseIntArray gives 0 for an id that was not given at construction, so play skips such
		// an id.
		int soundId = soundIds.get(rawId);
		if (soundId != 0 && app.getSoundEffects()) {
			streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
		}
	}

	public void stop() {
		// streamId is 0 before any play and after a stop, so a repeated stop does nothing.
		if (streamId != 0) {
			soundPool.stop(streamId);
			streamId = 0;
		}
	}
}
