/*
 * Records stored EmptyBall and FilledBall instances together with their holes; ballsType becomes
 * the first character of the latest one's bname, and reset clears both.
 */
package com.galvitix.mbilliard;

import java.util.ArrayList;
import java.util.List;

public class BallStorage {
	
	public String ballsType = null;
	
	public List<BallHolePair> balls = new ArrayList<BallHolePair>();
	
	public void storeBall(Ball ball, Ball hole){
		if(ball instanceof FilledBall || ball instanceof EmptyBall){
			balls.add(new BallHolePair(ball, hole));
			ballsType = "" + ball.bname.charAt(0);
		}
	}
	
	public void reset(){
		balls.clear();
		ballsType = null;
	}
}
