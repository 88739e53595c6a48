/*
 * Lists the trophy kinds; the scores screen shows one view per constant in this order, and server
 * type strings must match these names exactly.
 */
package com.galvitix.mbilliard.online;

public enum TrophyType {
    FIRST_GAME,
    NEXT_LEVEL,
    DOMINATION,
    TOP_TEN_SOCIETY,
    WINNER_OF_THE_WEEK,
    ALL_TIME_WINNER;
}
