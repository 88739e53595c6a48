/*
 * Plays InteractiveTutorialActivity to its end through its own view, launched with
 * PhoneSkillActivity as the screen to open next. The tutorial view is added after setup, so the
 * test polls the content frame until it appears, then reads the private tutorial by reflection. A
 * tap leaves the welcome message for aiming, aiming a ball at a pocket enables shooting, and a
 * real shot runs on the tutorial's thread until the exit action is set. The first finish pays 10
 * tokens, and a tap on the finish message starts the next screen and finishes this one.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.local.PhoneSkillActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the interactive tutorial, played through its screen, then the screen the menu asked for. */
public class TutorialTest extends AppTestBase {

	@Test
	public void aimShootPocketAndGoOn() throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InteractiveTutorialActivity.class);
		// The class passed in this extra is the screen expected to start once the finish message
		// is tapped.
		intent.putExtra("nextActivityClass", PhoneSkillActivity.class);
		InteractiveTutorialActivity screen = Robolectric.buildActivity(InteractiveTutorialActivity.class, intent).setup().get();
		// waitFor polls until the lambda returns non-null, which here means the first child of the
		// content frame has become the tutorial view.
		InteractiveTutorialUI ui = waitFor(() -> {
			Object view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			return view instanceof InteractiveTutorialUI ? (InteractiveTutorialUI) view : null;
		});
		InteractiveTutorial tutorial = (InteractiveTutorial) getField(screen, "interactiveTutorial");
		showTable(ui);
		assertEquals(R.string.tutorial_welcome_not_finished, tutorial.infoMessageResId);

		tap(ui);
		assertEquals(ControlMode.AIMING, tutorial.controlMode);
		// The table holds the white and one target, so the target is whichever of the two list
		// entries is not the white.
		Ball target = tutorial.kugleNaStolu.get(0) == AbstractPoolGame.bijela ? tutorial.kugleNaStolu.get(1) : tutorial.kugleNaStolu.get(0);
		aimAtPocket(ui, tutorial, target);
		drawFrame(ui);
		assertEquals(ControlMode.AIMING_AND_SHOOTING, tutorial.controlMode);
		assertEquals(R.string.tutorial_shoot, tutorial.infoMessageResId);

		shoot(ui, 0.6f);
		// The shot plays out on the tutorial's frame thread, so the test waits for the exit action
		// instead of checking at once.
		waitFor(() -> tutorial.infoMessageAction == InteractiveTutorial.ACTION_EXIT);
		assertEquals(R.string.tutorial_finish_rewarded, tutorial.infoMessageResId);
		assertEquals(10, MBilliardSettings.getSettings().getOfflineRewardedTokens());

		tap(ui);
		assertEquals(PhoneSkillActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
