/*
 * Test helpers that play the Android host under Robolectric: waitFor drives the main looper until
 * a condition holds, and runStarted drains the intents the app passed to startService, building
 * each named service and handing it its intent through start. Each queued intent is consumed as it
 * is read, so it runs once.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: runs what the app started, and waits on the main looper. */
final class Hosts
{
	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is checked only after the condition fails, so a condition that already
		// holds returns without asserting.
		long end = System.currentTimeMillis() + 10000;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping between idles lets other threads make progress before the next check.
			Thread.sleep(10);
		}
	}

	/** The next started service intent, or null. */
	static Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Starts every service that the app asked for since the last call. */
	@SuppressWarnings("unchecked")
	static void runStarted() throws ClassNotFoundException
	{
		for(Intent intent = nextStarted(); intent != null; intent = nextStarted())
			start((Class<Service>)Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Creates the service that the intent names and hands it the intent, as the system would. */
	static <T extends Service> T start(Class<T> type, Intent intent)
	{
		T service = Robolectric.buildService(type, intent).create().get();
		// Flags 0 and startId 1, as for a first start.
		service.onStartCommand(intent, 0, 1);
		return service;
	}
}
