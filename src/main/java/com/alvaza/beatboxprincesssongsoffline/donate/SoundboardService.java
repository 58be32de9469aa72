/*
 * Plays soundboard clips as a subclass of AudioService, supplying its own action strings, an audio
 * focus policy and a headphone-unplug receiver. Commands arrive as intents in onStartCommand,
 * which maps each action string to a playback method, and the unplug receiver feeds a pause intent
 * back into that same method. Focus is requested and released through focusHelper and tracked in
 * the inherited focusState field, with one cached request object used for both calls.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
  /**
   * Built on the first call to getAudioFocusRequest and reused for every later request and
   * release.
   */
  protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	final int getServiceType()
	{
		return 1;
	}
	
	@Override
	final int getForegroundId()
	{
		return 2;
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// The request asks for transient focus that lets other apps duck, accepts a delayed grant
		// and reports changes to focusHelper; setWillPauseWhenDucked(true) makes the system notify
		// the listener instead of ducking this audio itself.
		if(audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return audioFocusRequest;
	}
	
	@Override
	public final String getActionPlay()
	{
		return "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause()
	{
		return "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop()
	{
		return "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.STOP";
	}

	@Override
	public final String getActionSkip()
	{
		return "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind()
	{
		return "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.REWIND";
	}
	
	/**
	 * The playback hooks from here down to onMediaProgress are empty, so these events cause no
	 * extra work in this service.
	 */
	@Override
	protected final void onSourceChanged(String source)
	{
		
	}

	@Override
	protected final void onPlaybackStopped()
	{
		
	}

	@Override
	protected final void onPlaybackPaused()
	{
		
	}

	@Override
	protected final void onPlaybackResumed()
	{
		
	}

	@Override
	protected final void onPlaybackCompleted()
	{
		
	}

	@Override
	protected final void onMediaProgress(String source, long position)
	{
		
	}
	
	@Override
	final void play(Intent intent)
	{
		//	restart from the beginning if a sound is already playing
		if(playbackState == PlaybackState.Playing && player != null)
			if(player.supports(MediaCommand.Command.SEEK_TO))
				player.seekTo(0);
		super.play(intent);
	}
	
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()	//	broadcast receiver for when headphones are disconnected
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))	//	pause if headphones have been disconnected
			{
				// The pause intent is passed straight to onStartCommand in this process rather
				// than sent through the system, so its target class plays no part in routing, and
				// the PAUSE action leads to pause(true).
				Intent pauseIntent = new Intent(SoundboardService.this.getActionPause(), null, context, AudioService.class);
				pauseIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		try	//	register receiver that pauses playback if headphones are disconnected
		{
			// Registered on the application context so onDestroy can unregister on the same
			// context; if registration fails, the service runs without pausing on unplug.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception e)	{}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try	//	unregister receiver that pauses playback if headphones get disconnected
		{
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which this catch absorbs.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch(Exception e)	{}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// State becomes Playing before the notification and progress timer start, so code running
		// in those calls sees the new state.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startProgressTimer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unrecognised action falls through with no effect.
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PLAY".equals(action))
					play(intent);
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PAUSE".equals(action))
					pause(true);
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.SKIP".equals(action))
					skip();
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.STOP".equals(action))
					stop();
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.REWIND".equals(action))
					rewind();
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.URL".equals(action))
					playUrl(intent);
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PAUSE_IF_PLAYING".equals(action))
					pauseIfPlaying();
			else if("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PLAY_IF_PAUSED".equals(action))
					playIfPaused(intent);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it until a
		// new start command arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	final void requestFocus()
	{
		// Focus is requested only when it is not already held and a helper exists; API 26 and
		// later pass the cached request, older versions request on the music stream, and
		// focusState changes only if the helper reports success.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(this.focusState != FocusState.Focused && this.focusHelper != null && this.focusHelper.requestFocus(this.getAudioFocusRequest()))
				this.focusState = FocusState.Focused;
		}
		else
		{
			if(this.focusState != FocusState.Focused && this.focusHelper != null && this.focusHelper
					.requestFocus(AudioManager.STREAM_MUSIC))
				this.focusState = FocusState.Focused;
		}
	}
	
	@Override
	final void abandonFocus()
	{
		// Mirrors requestFocus: API 26 and later pass back the same cached request, and focusState
		// drops to NoFocusNoDuck only when the helper reports the release.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(this.focusState == FocusState.Focused && this.focusHelper != null && this.focusHelper
					.abandonFocus(getAudioFocusRequest()))
				this.focusState = FocusState.NoFocusNoDuck;
		}
		else
		{
			if(this.focusState == FocusState.Focused && this.focusHelper != null && this.focusHelper
					.abandonFocus())
				this.focusState = FocusState.NoFocusNoDuck;
		}
	}
}
