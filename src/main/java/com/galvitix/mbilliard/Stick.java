/*
 * Holds the cue stick's state as public mutable fields: aim direction, length, visibility,
 * movability and pull-back distance.
 */
package com.galvitix.mbilliard;

import com.galvitix.mbilliard.math.IBVector;

public class Stick {
    public IBVector direction = new IBVector(1, 2).normalize();
    public double length = 28;
    public boolean visible = false;
    public boolean movable = false;

    public double pullDistance = 0;
}
