/*
 * Holds one player's final pocket as a hole index plus a flag saying whether it may still be
 * changed.
 */
package com.galvitix.mbilliard.local;

public class FinalHole {
	public int holeIndex = 0;
	public boolean canChange = false;
	
	public FinalHole(int holeIndex, boolean canChange) {
		this.holeIndex = holeIndex;
		this.canChange = canChange;
	}
	
	public String toString() {
		return holeIndex + "-" + canChange;
	}
}
