package net.welnebex.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import net.welnebex.android.Utils;

/**
 * Plays one audio content URI at a time for the whole app. execute starts playing; pause, resume
 * and stop control it; after stop, execute may be called again.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";
	private static AudioPlayer player;

	private final Context context;
	private MediaPlayer mediaPlayer;
	private String audioPath;
	private String playerPath;
	private boolean started = false;
	private boolean paused = false;
	private boolean prepared = false;

	private AudioPlayer(Context context) {
		this.context = context;
	}

	public static synchronized AudioPlayer getPlayer(Context context) {
		if (player == null) {
			Context app = context.getApplicationContext();
			player = new AudioPlayer(app != null ? app : context);
		}
		return player;
	}

	/** Starts playing uri from the beginning. */
	public void execute(String uri) {
		audioPath = uri;
		started = true;
		play();
	}

	public boolean isAudioStarted() {
		return started;
	}

	/** The URI for the next resume; a different one is played from its start. */
	public void setAudioPath(String uri) {
		audioPath = uri;
	}

	public void pause() {
		paused = true;
		if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Continues after pause, or plays again after the end or after a new path was set. */
	public void resume() {
		if (audioPath == null) {
			return;
		}
		started = true;
		if (mediaPlayer == null || !audioPath.equals(playerPath)) {
			play();
		} else {
			paused = false;
			if (prepared && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		}
	}

	/** Stops and releases the player; safe when nothing plays. */
	public void stop() {
		started = false;
		paused = false;
		release();
	}

	private void play() {
		release();
		paused = false;
		if (audioPath == null) {
			started = false;
			return;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(context, Uri.parse(audioPath));
			playerPath = audioPath;
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Utils.printLog(TAG, "Cannot play " + audioPath + ": " + e, 'e');
			stop();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				Utils.printLog(TAG, "Release failed: " + e, 'w');
			}
			mediaPlayer = null;
		}
		prepared = false;
		playerPath = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != mediaPlayer) {
			return;
		}
		prepared = true;
		if (!paused) {
			mp.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utils.printLog(TAG, "Playback error " + what + "/" + extra, 'e');
		if (mp == mediaPlayer) {
			stop();
		}
		return true;
	}
}
