/*
 * Records a pocketed ball together with the index of the hole it fell into and the id of the
 * player who sank it, which the boxed Long allows to be null.
 */
package com.galvitix.mbilliard.util;

import com.galvitix.mbilliard.Ball;

public class FalledInBall
{
    public FalledInBall(Ball ball, int hole, Long playerWhoInsertedIt)
    {
        this.ball = ball;
        this.hole = hole;
        this.playerWhoInsertedIt = playerWhoInsertedIt;
    }

    public Ball ball;
    public int hole;
    public Long playerWhoInsertedIt;
}
