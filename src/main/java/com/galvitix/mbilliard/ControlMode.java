/*
 * Control states a game can be in; the tutorial uses NONE and AIMING.
 */
package com.galvitix.mbilliard;

public enum ControlMode {
	AIMING_AND_SHOOTING, AIMING, SHOOTING, CHOOSE_HOLE, MOVE_WHITE, NONE
}
