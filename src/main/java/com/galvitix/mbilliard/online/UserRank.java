/*
 * A UserInfo that also carries a point total, built from only the id and name.
 */
package com.galvitix.mbilliard.online;

public class UserRank extends UserInfo
{
	public int points = 0;

	public UserRank(long id, String name, int points)
	{
		super(id, name);
		this.points = points;
	}
}
