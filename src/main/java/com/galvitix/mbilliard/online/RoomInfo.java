/*
 * Listing data for one room; full once playerCount reaches maxPlayers.
 */
package com.galvitix.mbilliard.online;

public class RoomInfo {
	public String name;
	public String url;
	public int port;
	public int maxPlayers = 2;
	public int playerCount;
	
	public boolean isFull() {
		return playerCount >= maxPlayers;
	}

}
