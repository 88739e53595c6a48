/*
 * Lists the three states a ball can be in.
 */
package com.galvitix.mbilliard;

public enum BallState{ ON_TABLE, FALLING_IN, STORED}
