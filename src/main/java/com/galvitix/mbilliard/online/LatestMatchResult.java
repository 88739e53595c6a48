/*
 * Holder for one match outcome: the opponent, the win flag, the result code, the points earned and
 * both players' daily match limits, all set by the constructor.
 */
package com.galvitix.mbilliard.online;

public class LatestMatchResult {
  public boolean won;
  public String opponent = "";
  public int gameResult = 0;
  public int pointsEarned = 0;

  public int winnerDailyMatchLimit = 0;
  public int looserDailyMatchLimit = 0;

  public LatestMatchResult(String opponent, boolean won, int gameResult, int pointsEarned,
      int winnerDailyMatchLimit, int looserDailyMatchLimit) {
    this.gameResult = gameResult;
    this.looserDailyMatchLimit = looserDailyMatchLimit;
    this.opponent = opponent;
    this.pointsEarned = pointsEarned;
    this.winnerDailyMatchLimit = winnerDailyMatchLimit;
    this.won = won;
  }
}
