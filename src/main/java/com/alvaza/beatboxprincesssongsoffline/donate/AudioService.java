/*
 * Subclasses supply the actions, focus calls, notification id and callbacks, while this class runs
 * the player's states. A request goes through play, which resumes, ignores or calls playSource.
 * playSource releases the old player, builds a new one, requests focus and prepares it
 * asynchronously. The prepared callback starts playback unless a pause or stop came first.
 * playbackState, focusState and the static playlist and index are read and changed by play, pause,
 * skip, stop and the focus listener, and stop tears everything down and ends the service.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback services: one player for the current source (a URL or a file path, from
 * the intent's SOURCE extra or the current track of the playlist that the playlist manager
 * loaded), audio focus through FocusHelper, and a foreground notification while it plays.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String EXTRA_SOURCE = "com.alvaza.beatboxprincesssongsoffline.donate.extra.SOURCE";
	static final String EXTRA_TITLE = "com.alvaza.beatboxprincesssongsoffline.donate.extra.TITLE";
	static final String EXTRA_URL = "com.alvaza.beatboxprincesssongsoffline.donate.extra.URL";

	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

	static final class MediaCommand
	{
		enum Command { START, PAUSE, SEEK_TO }
	}

	/** A MediaPlayer that keeps its state, so supports() tells which commands that state allows. */
	static final class Player extends MediaPlayer
	{
		enum State { Idle, Preparing, Prepared, Started, Paused }

		State state = State.Idle;

		/**
		 * PAUSE needs a started or paused player, and START and SEEK_TO also accept Prepared. Idle
		 * and Preparing allow nothing, which keeps MediaPlayer from throwing
		 * IllegalStateException.
		 */
		boolean supports(MediaCommand.Command command)
		{
			switch(command)
			{
			case PAUSE:
				return state == State.Started || state == State.Paused;
			default:
				return state == State.Prepared || state == State.Started || state == State.Paused;
			}
		}

		@Override
		public void prepareAsync()
		{
			super.prepareAsync();
			state = State.Preparing;
		}

		@Override
		public void start()
		{
			super.start();
			state = State.Started;
		}

		@Override
		public void pause()
		{
			super.pause();
			state = State.Paused;
		}
	}

	/** Wraps AudioManager; each call answers whether the system granted it. */
	final class FocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType)
		{
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.Focused;
				// play(null) carries no new source, so on a paused player it takes the resume
				// branch.
				if(resumeOnFocusGain && playbackState == PlaybackState.Paused) play(null);
				resumeOnFocusGain = false;
			}
			else
			{
				// A loss that allows ducking is recorded as NoFocusCanDuck, yet playback is still
				// paused below like any other loss.
				focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
				// A transient loss resumes on regain; a lasting one waits for the user.
				if(playbackState == PlaybackState.Playing)
				{
					resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
					pause(true);
				}
			}
		}
	}

	/**
	 * Static, so the playlist and current track are shared by every instance and subclass of this
	 * service.
	 */
	private static Playlist playlist;
	private static int trackIndex;

	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocusNoDuck;
	Player player;
	FocusHelper focusHelper;
	private String source;
	private String title;
	private boolean resumeOnFocusGain;
	/**
	 * Bound to the main looper, so progress reports run on the main thread.
	 */
	private final Handler progressHandler = new Handler(Looper.getMainLooper());
	private final Runnable progressTask = new Runnable()
	{
		@Override
		public void run()
		{
			// The task posts itself again every 1000 ms and stops on its own once playback leaves
			// Playing or the player is released.
			if(playbackState == PlaybackState.Playing && player != null)
			{
				onMediaProgress(source, player.getCurrentPosition());
				progressHandler.postDelayed(this, 1000);
			}
		}
	};

	abstract int getServiceType();
	abstract int getForegroundId();
	abstract AudioFocusRequest getAudioFocusRequest();
	abstract void requestFocus();
	abstract void abandonFocus();
	public abstract String getActionPlay();
	public abstract String getActionPause();
	public abstract String getActionStop();
	public abstract String getActionSkip();
	public abstract String getActionRewind();
	protected abstract void onSourceChanged(String source);
	protected abstract void onPlaybackStopped();
	protected abstract void onPlaybackPaused();
	protected abstract void onPlaybackResumed();
	protected abstract void onPlaybackCompleted();
	protected abstract void onMediaProgress(String source, long position);

	/** The playlist manager loaded a playlist: its first track is the current one. */
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
		trackIndex = 0;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusHelper = new FocusHelper();
	}

	@Override
	public void onDestroy()
	{
		progressHandler.removeCallbacks(progressTask);
		releasePlayer();
		super.onDestroy();
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	String getTitle()
	{
		return title != null ? title : getString(R.string.app_name);
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
	}

	/** Resumes when paused, plays the intent's SOURCE when it is new, else the playlist's current track. */
	void play(Intent intent)
	{
		// Trace: with a paused player and no SOURCE extra, sameSource is true and the first branch
		// resumes. A different SOURCE starts that source. No SOURCE while stopped plays trackIndex
		// from the playlist, and that does nothing when no playlist is loaded.
		String newSource = intent == null ? null : intent.getStringExtra(EXTRA_SOURCE);
		boolean sameSource = newSource == null || newSource.equals(source);
		// supports(START) also rules out a player that is still preparing, such as one paused
		// before its prepared callback.
		if(sameSource && playbackState == PlaybackState.Paused && player != null && player.supports(MediaCommand.Command.START))
		{
			requestFocus();
			player.start();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackResumed();
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startProgressTimer();
		}
		else if(sameSource && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing))
			return;
		else if(newSource != null)
			playSource(newSource, intent.getStringExtra(EXTRA_TITLE));
		else
			playTrack(trackIndex);
	}

	/** Plays the playlist's track at index; false when there is no such track. */
	private boolean playTrack(int index)
	{
		// Without a playlist, or past its last track, nothing starts, and skip turns the false
		// into stop.
		if(playlist == null || index >= playlist.tracks.size()) return false;
		trackIndex = index;
		playSource(playlist.tracks.get(index).file, playlist.tracks.get(index).title);
		return true;
	}

	void playUrl(Intent intent)
	{
		String url = intent.getStringExtra(EXTRA_URL);
		if(url != null) playSource(url, intent.getStringExtra(EXTRA_TITLE));
	}

	private void playSource(String newSource, String newTitle)
	{
		// Releasing first keeps a single player alive, and each source gets a fresh Player in
		// state Idle.
		releasePlayer();
		source = newSource;
		title = newTitle;
		player = new Player();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Records Prepared before the check, so that supports allows START later, for
				// example when a pause came during preparation and play then resumes.
				player.state = Player.State.Prepared;
				// A pause or stop while preparing keeps it from starting.
				if(playbackState != PlaybackState.Preparing) return;
				player.start();
				// AudioService declares OnPreparedListener without defining onPrepared, so the
				// subclass's version runs here, after playback has started.
				AudioService.this.onPrepared(mp);
			}
		});
		try
		{
			player.setDataSource(newSource);
		}
		catch(IOException e)
		{
			stop();
			return;
		}
		requestFocus();
		// Preparing must be set before prepareAsync, since the prepared callback starts playback
		// only in that state.
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
		onSourceChanged(newSource);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	/** With ignoreIfStopped, a pause while nothing plays does nothing. */
	void pause(boolean ignoreIfStopped)
	{
		if(ignoreIfStopped && playbackState == PlaybackState.Stopped) return;
		if(player != null && player.supports(MediaCommand.Command.PAUSE)) player.pause();
		// The state becomes Paused even when the player cannot pause yet, such as while preparing;
		// the prepared callback then sees this and does not start.
		setPlaybackState(PlaybackState.Paused);
		onPlaybackPaused();
		updateNotification(getTitle());
	}

	void pauseIfPlaying()
	{
		if(playbackState == PlaybackState.Playing) pause(true);
	}

	void playIfPaused(Intent intent)
	{
		if(playbackState == PlaybackState.Paused) play(intent);
	}

	/** The playlist's next track; with none left, stops. */
	void skip()
	{
		if(!playTrack(trackIndex + 1)) stop();
	}

	void rewind()
	{
		// A rewind while idle or preparing is ignored.
		if(player != null && player.supports(MediaCommand.Command.SEEK_TO)) player.seekTo(0);
	}

	void stop()
	{
		// The timer and player go first, then focus and the foreground notification; stopSelf
		// comes last, after subclasses have heard onPlaybackStopped.
		progressHandler.removeCallbacks(progressTask);
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		abandonFocus();
		stopForeground(true);
		onPlaybackStopped();
		stopSelf();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		onPlaybackCompleted();
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Reports onMediaProgress every second while playing. */
	void startProgressTimer()
	{
		// Removing first keeps a second call from starting a second one-second chain.
		progressHandler.removeCallbacks(progressTask);
		progressHandler.post(progressTask);
	}

	/** Shows the foreground notification with getTitle() and the text. */
	void updateNotification(String text)
	{
		// Each service type gets its own channel id; on Android O and later the channel must exist
		// before startForeground posts on it.
		String channel = "audio_service_" + getServiceType();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		// Each call posts again under getForegroundId(), replacing the previous notification, and
		// keeps the service in the foreground.
		startForeground(getForegroundId(), new NotificationCompat.Builder(this, channel).setContentTitle(getTitle()).setContentText(text).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build());
	}
}
