/*
 * Checks the About screen: two buttons each start a view intent for their own web address, and the
 * back button finishes the activity.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvitix.billiards.pool.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: About opens two web pages and goes back. */
public class AboutTest extends AppTestBase {

	@Test
	public void linksOpenPagesAndBackCloses() {
		// setup runs create, start and resume, so the views can be found and clicked.
		AboutGameActivity about = Robolectric.buildActivity(AboutGameActivity.class).setup().get();
		about.findViewById(R.id.playmbg).performClick();
		// getNextStartedActivity takes the oldest started intent off the queue, so each click's
		// intent is read in turn.
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://game.example", site.getDataString());
		about.findViewById(R.id.playfb).performClick();
		assertEquals("https://www.facebook.com/examplegame", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.aboutbacktomm).performClick();
		assertTrue(about.isFinishing());
	}
}
