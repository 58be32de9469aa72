/*
 * Robolectric tests for SoundboardService playback. send starts the service on the first intent
 * and afterwards calls onStartCommand on the same instance. The tests then check the playback
 * state, the media player, the foreground notification and audio focus. The main looper clock is
 * advanced after every intent so that preparation callbacks and focus changes are delivered before
 * the assertions.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	private static final String PREFIX = "com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.";
	private SoundboardService service;

	@Before
	public void knowTheSounds()
	{
		// Each sound is declared 60000 ms long with a 10 ms preparation delay, so the 100 ms idled
		// in send covers preparation.
		for(String sound : new String[] { "sounds/drum.mp3", "beatbox_intro.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 10));
		// Passes null so that no playlist from an earlier test is in effect.
		AudioService.onPlaylistLoaded(null);
	}

	private void send(String action, String sound)
	{
		Intent intent = new Intent(PREFIX + action).putExtra(AudioService.EXTRA_SOURCE, sound).putExtra(AudioService.EXTRA_TITLE, "Drum");
		// The first intent creates the service with startId 1; later ones reuse that instance with
		// startId 2.
		if(service == null) service = Hosts.start(SoundboardService.class, intent);
		else service.onStartCommand(intent, 0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void playStartsTheSoundAndPlayAgainRestartsIt()
	{
		send("PLAY", "sounds/drum.mp3");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertEquals(true, service.player.isPlaying());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Drum (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Two seconds of looper time move playback to at least 2000 ms. A second PLAY must restart
		// from the start, so after the 100 ms idle in send the position is below 200.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(true, service.player.getCurrentPosition() >= 2000);
		send("PLAY", "sounds/drum.mp3");
		assertEquals(true, service.player.getCurrentPosition() < 200);
		assertEquals(true, service.player.isPlaying());
	}

	@Test
	public void pauseThenPlayIfPausedResumes()
	{
		send("PLAY", "sounds/drum.mp3");
		send("PAUSE", null);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(false, service.player.isPlaying());
		send("PLAY_IF_PAUSED", null);
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertEquals(true, service.player.isPlaying());
	}

	@Test
	public void headphonesPulledPause()
	{
		send("PLAY", "sounds/drum.mp3");
		// A global broadcast, not a local one; the service must pause on it as it would when
		// headphones are unplugged.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void stopAbandonsFocus()
	{
		send("PLAY", "sounds/drum.mp3");
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		send("STOP", null);
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
		ShadowAudioManager audio = shadowOf((AudioManager)service.getSystemService(AudioManager.class));
		// The request that was abandoned must be the same object the service used to request
		// focus.
		assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
	}
}
