/*
 * Uses a Robolectric test as the program's entry point. main runs it through JUnitCore; the test
 * drives the launcher screen against the stub server until its list has rows, then prints their
 * titles.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.FileServer;

/**
 * The start, not a test: launches the launcher activity under Robolectric with its feed address
 * on the stubs/ server, runs the YouTubeService that it starts (the host's part) and prints the
 * rows that the list shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(AppStart.class);
		// Failures print their traces to stderr, and the exit code is 0 only when the run passed.
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		// try-with-resources closes the server even when the run fails.
		try(FileServer server = new FileServer(new File("stubs/www")))
		{
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("URL", server.url("feed.xml"));
			YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, launch).setup().get();
			// Robolectric records started services without running them, so the refresh intent the
			// activity started is run here by hand.
			Intent refresh = Hosts.nextStarted();
			Robolectric.buildIntentService(YouTubeService.class, refresh).create().get().onHandleIntent(refresh);
			// rows counts only laid-out children, so this waits until the first visible rows
			// appear.
			Hosts.waitFor(() -> !FeedScreenTest.rows(activity).isEmpty());
			for(String row : FeedScreenTest.rows(activity)) System.out.println(row);
		}
	}
}
