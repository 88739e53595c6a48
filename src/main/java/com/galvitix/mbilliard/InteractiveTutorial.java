/*
 * Runs the tutorial as a pool game with only bijela and the ball named p5 left on the table. It
 * starts with a welcome message and ACTION_START_AIM. startAimPractice enables the stick, and
 * after each shot moveFinished either retries or ends the tutorial, marking it done in settings.
 * infoMessageResId and infoMessageAction carry the current message and its follow-up action, and
 * -1 is the starting message value.
 */
package com.galvitix.mbilliard;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.math.IBVector;

import java.util.Iterator;

public class InteractiveTutorial extends AbstractPoolGame {

    public static int ACTION_START_AIM = 1;
    public static int ACTION_EXIT = 2;
    protected int infoMessageResId = -1;
    public int infoMessageAction = 0;

    public InteractiveTutorial() {
        // keep only the white ball and p5 on the table, p5 is moved a bit
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while (iterator.hasNext()) {
            Ball ball = iterator.next();
            if (ball.bname.equals("p5")) {
                ball.position.y += th / 4.0;
            } else if (ball != bijela) {
                putBallAway(ball, null, true);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over kugleNaStolu.
                iterator.remove();
            }
        }

        controlMode = ControlMode.NONE;

        MBilliardSettings settings = MBilliardSettings.getSettings();
        infoMessageResId = settings.isTutorialFinished() ? R.string.tutorial_welcome_finished
                : R.string.tutorial_welcome_not_finished;
        infoMessageAction = ACTION_START_AIM;

        /* point the stick to the right */
        stick.direction = new IBVector(1, 0);
        stick.visible = true;

        updatePointer();
    }

    @Override
    public void hitWhite(double i, double j) {
        super.hitWhite(i, j);
        // Any shot clears the current message.
        infoMessageResId = -1;
    }

    public void startAimPractice() {
        infoMessageResId = R.string.tutorial_aim;
        infoMessageAction = 0;
        gameUI.enableStickControl();
        controlMode = ControlMode.AIMING;
        stick.visible = true;
        updatePointer();
    }

    @Override
    protected String getPlayerOnTheMoveName() {
        return null;
    }

    @Override
    protected void whiteBallMovingFinished() {
    }

    @Override
    protected String getBallsType(String playerName) {
        return null;
    }

    @Override
    public void moveFinished(String upadnute, String nastolu, String firstHit) {
        // The outcome depends on how many balls are left in kugleNaStolu. With one ball and bijela
        // hidden it calls restoreWhite and retries, and with two it retries. Any other count, for
        // example one ball with bijela still visible, ends the tutorial.
        if (kugleNaStolu.size() == 1 && !bijela.visible) {
            // white was pocketed: put it back and try again
            restoreWhite();
            startAimPractice();
        } else if (kugleNaStolu.size() == 2) {
            // the target ball is still on the table: try again
            startAimPractice();
        } else {
            boolean alreadyFinished = MBilliardSettings.getSettings()
                    .isTutorialFinished();
            // The message depends on whether the tutorial had already been finished; this is read
            // before setTutorialFinished records it.
            infoMessageResId = alreadyFinished ? R.string.tutorial_finish_nonrewarded
                    : R.string.tutorial_finish_rewarded;
            MBilliardSettings.getSettings().setTutorialFinished();

            ((InteractiveTutorialUI) gameUI).playWinSound();
            infoMessageAction = ACTION_EXIT;
            gameUI.disableStickControl();
        }
    }

}
