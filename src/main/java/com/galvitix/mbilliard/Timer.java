/*
 * Counts down from the shared totalTime of 30 seconds; start restarts the count.
 */
package com.galvitix.mbilliard;

public class Timer {
	
	public static float totalTime = 30.0f;
	
	private long startTime = System.currentTimeMillis();
	private int timeLeft;

	public void stop() {
	}
	
	public void start() {
		startTime = System.currentTimeMillis();
	}
	
	public float getTimeLeft() {
		// Counts whole seconds only: after 12.7 s this is 12 and the result is 18.0, and after 45
		// s the result is clamped to 0.
		int timePassedFromStart = (int) ((System.currentTimeMillis() - startTime)/1000);
		return Math.max(totalTime - timePassedFromStart, 0);
	}
}
