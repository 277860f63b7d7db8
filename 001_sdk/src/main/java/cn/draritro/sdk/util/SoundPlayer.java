/*
 * Plays short sounds by resource id through one process-wide SoundPool on the system stream,
 * caching the sample id for each resource id. The first playSound call for a resource only starts
 * loading it; onLoadComplete then plays the sample once it is loaded. Later calls play the cached
 * sample directly.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

import java.util.HashMap;

public class SoundPlayer implements OnLoadCompleteListener {

	private static SoundPlayer instance = null;
	private Context appContext;
	private SoundPool soundPool;

	private HashMap<Integer, Integer> loadedSounds = new HashMap<Integer, Integer>();

	/**
	 * Holds the application context, so the singleton keeps no activity alive; the pool mixes at
	 * most two streams.
	 */
	private SoundPlayer(Context appContext) {
		this.appContext = appContext.getApplicationContext();
		this.soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
		this.soundPool.setOnLoadCompleteListener(this);
	}

	public static SoundPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new SoundPlayer(context.getApplicationContext());
		}
		return instance;
	}

	public void loadSound(int resId) {
		// The map records the sample id as soon as load is called, so isLoaded is true before
		// decoding finishes.
		loadedSounds.put(resId, soundPool.load(appContext, resId, 1));
	}

	public boolean isLoaded(int resId) {
		return loadedSounds.containsKey(resId);
	}

	public void playSound(int resId) {
		if (isLoaded(resId)) {
			soundPool.play(loadedSounds.get(resId), 1.0f, 1.0f, 0, 0, 1.0f);
		}
		else {
			loadSound(resId);
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Runs for every load, so calling loadSound on its own also plays the sound once it is
		// ready.
		this.soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

}
