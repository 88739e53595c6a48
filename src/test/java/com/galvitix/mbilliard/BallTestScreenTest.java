package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: each tap on the ball test screen rolls the test ball one step. */
public class BallTestScreenTest extends AppTestBase {

	@Test
	public void tapRollsTheBallOneStep() throws Exception {
		BallTest screen = Robolectric.buildActivity(BallTest.class).setup().get();
		View view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The same PointF is read after the tap, so the ball must move it in place for the asserts
		// to see the step.
		PointF position = (PointF) getField(getField(view, "b1"), "position");
		tap(view);
		assertEquals(103f, position.x, 0.001f);
		assertEquals(98f, position.y, 0.001f);
	}
}
