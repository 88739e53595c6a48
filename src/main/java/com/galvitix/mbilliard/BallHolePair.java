/*
 * Pairs a ball with its hole, both Ball objects, for BallStorage.
 */
package com.galvitix.mbilliard;

public class BallHolePair {
	
	public Ball ball;
	public Ball hole;
	
	public BallHolePair(Ball ball, Ball hole){
		this.ball = ball;
		this.hole = hole;
	}
}
