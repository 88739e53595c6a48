/*
 * Holds a summary of one online game: its id, its name, up to two player names with their
 * countries, and privacy flags. Equality, hashing and ordering all use only the id. As a result,
 * sorting follows ids, and update can refresh the other fields of an existing entry in place.
 */
package com.galvitix.mbilliard.online;

import java.io.Serializable;

public class GameInfo implements Serializable,Comparable {
	public long id;
	public String player1, player2;
	public String player1Country, player2Country;
	public String name;
	public boolean privateGame;
	public boolean twoPlayersSameIp = false;
	
	public GameInfo(long id,String name) {
		this.id = id;
		this.name = name;
	}
	@Override
	public String toString() {
		String text = "";
		if (player1  != null && player2 != null) {
			text = player1 + "  vs  " + player2; 
		} else if (player1 != null) {
			text = player1;
		} else if (player2 != null) {
			text = player2; 
		}
		return text;
	}
	/**
	 * A game counts as open when one seat is empty or both are.
	 */
	public boolean isOpen() {
		return player1 == null || player2 == null;
	}
	@Override
	public boolean equals(Object o) {
		// For a null or non-GameInfo argument the check falls back to Object.equals, which returns
		// false in both cases.
		if (o == null || !(o instanceof GameInfo)) return super.equals(o);
		return ((GameInfo)o).id == this.id; 
	}
	@Override
	public int hashCode() {
		return (int)id; 
	}
	@Override
	public int compareTo(Object o) {
		GameInfo other = (GameInfo)o;
		return (int)(id - other.id);
	}
	/**
	 * Copies every field except id and twoPlayersSameIp, so the entry keeps its identity while its
	 * details change.
	 */
	public void update(GameInfo other) {
		player1 = other.player1;
		player2 = other.player2;
		player1Country = other.player1Country;
		player2Country = other.player2Country;
		privateGame = other.privateGame;
		name = other.name;
	}
}
