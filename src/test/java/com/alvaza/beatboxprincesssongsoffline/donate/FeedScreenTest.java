/*
 * Checks the feed screen end to end in Robolectric. The activity points at a FileServer that
 * serves a copy of the stub feed, its started YouTubeService is run by hand, and rows reads the
 * list's titles after forcing a layout. Tests cover listing and order, skipping a fetch inside the
 * cache window, a manual refresh that drops entries gone from the feed, the animation ending on
 * failure, the column count, and thumbnail tinting.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FileServer server;
	private File feed;

	@Before
	public void serveFeed() throws Exception
	{
		feed = new File(folder.getRoot(), "feed.xml");
		Files.copy(new File("stubs/www/feed.xml").toPath(), feed.toPath());
		server = new FileServer(folder.getRoot());
	}

	@After
	public void stopServer()
	{
		server.close();
	}

	private YouTubeActivity open(String path)
	{
		return Robolectric.buildActivity(YouTubeActivity.class, new Intent().putExtra("URL", server.url(path))).setup().get();
	}

	/** Runs the YouTubeService that the screen started; false when it started none. */
	private boolean runRefresh()
	{
		Intent intent = Hosts.nextStarted();
		if(intent == null) return false;
		// Fails if the screen started any other service.
		assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
		YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, intent).create().get();
		service.onHandleIntent(intent);
		return true;
	}

	static List<String> rows(YouTubeActivity activity)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.list);
		// An exact 720 by 1280 measure and layout makes the RecyclerView bind its children, and
		// only those laid out in that area are counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	@Test
	public void openingTheScreenListsTheFeed() throws Exception
	{
		YouTubeActivity activity = open("feed.xml");
		assertEquals(true, runRefresh());
		Hosts.waitFor(() -> rows(activity).size() == 2);
		// Newest first, although the video ids sort the other way.
		assertEquals("Princess Bass Drop", rows(activity).get(0));
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		// Inside the cache window a new screen fetches nothing.
		open("feed.xml");
		assertEquals(false, runRefresh());
	}

	@Test
	public void refreshItemFetchesAtOnceAndDropsEntriesGoneFromTheFeed() throws Exception
	{
		ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class, new Intent().putExtra("URL", server.url("feed.xml"))).setup();
		YouTubeActivity activity = controller.get();
		runRefresh();
		Hosts.waitFor(() -> rows(activity).size() == 2);
		String text = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// (?s) lets .*? cross line breaks, and the reluctant match stops at the first </entry>
		// after the video id.
		Files.write(feed.toPath(), text.replaceAll("(?s)<entry>.*?vid00000002.*?</entry>", "").getBytes("UTF-8"));
		// A second screen on another feed leaves this one's feed as it was.
		open("missing.xml");
		// The failed refresh of the second screen is run here so it does not stay queued ahead of
		// the refresh below.
		runRefresh();
		assertEquals(true, shadowOf(activity).clickMenuItem(R.id.refresh));
		// The menu item starts a fetch at once, although the cache window would stop a new screen
		// from fetching.
		assertEquals(true, runRefresh());
		// One row left means the stored entry missing from the new feed was removed, not just left
		// as it was.
		Hosts.waitFor(() -> rows(activity).size() == 1);
		assertEquals("Beatbox Princess Intro", rows(activity).get(0));
	}

	@Test
	public void failedFetchStillEndsTheAnimation() throws Exception
	{
		YouTubeActivity activity = open("missing.xml");
		android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The action view is present while the refresh started by opening the screen is still
		// running.
		assertNotNull(refresh.getActionView());
		runRefresh();
		// missing.xml fails the fetch, yet YouTubeService still sends FEED_PROCESSED from its
		// finally block, and the action view is expected to clear after that.
		Hosts.waitFor(() -> refresh.getActionView() == null);
		assertEquals(0, rows(activity).size());
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void wideListGetsMoreColumns() throws Exception
	{
		// The mdpi qualifier gives density 1, so the reference width is 360 pixels.
		YouTubeActivity activity = open("feed.xml");
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.list);
		// A list 720px wide against the 360px reference of one column: two columns.
		Hosts.waitFor(() -> ((GridLayoutManager)list.getLayoutManager()).getSpanCount() == 2);
		// Attached again, the list computes its columns from the default, not from the last count.
		ViewGroup parent = (ViewGroup)list.getParent();
		parent.removeView(list);
		parent.addView(list);
		// Idling lets the work posted on re-attach run before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((GridLayoutManager)list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tintFollowsPressedState()
	{
		YouTubeActivity activity = open("feed.xml");
		View row = LayoutInflater.from(activity).inflate(R.layout.feed_item, null);
		TintableImageView image = (TintableImageView)row.findViewById(R.id.thumb);
		// Unpressed, the thumbnail carries one SRC_IN tint, and pressing the row switches it to
		// the other.
		assertEquals(new PorterDuffColorFilter(0xFF546E7A, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		row.setPressed(true);
		assertEquals(new PorterDuffColorFilter(0xFFD81B60, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		assertNotEquals(null, image.getColorFilter());
	}
}
