/*
 * Holds a user's identity and account fields and treats two users as the same when their numeric
 * id matches, for equality, hashing and sorting alike. toJSon writes only id, name, token, country
 * and real name, and fromJSon reads those back. Credits, adsEnabled and advancePointer therefore
 * return to their defaults of 0, true and false after a round trip.
 */
package com.galvitix.mbilliard.online;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Comparable, Serializable
{
	public String userName;
    public String authToken;
    public long userId;
    public String countryCode = null;
    public String realName;
	public int credits = 0;
	public boolean adsEnabled = true;
	public boolean advancePointer = false;

    public UserInfo(long userId, String userName)
    {
        this.userId = userId;
		this.userName = userName;
	}

	public UserInfo(long userId, String userName, String realName, String authToken, String countryCode, int credits, boolean adsEnabled, boolean advancePointer)
	{
		this.userId = userId;
		this.userName = userName;
		this.realName = realName;
		this.authToken = authToken;
		this.countryCode = countryCode;
		this.credits = credits;
		this.adsEnabled = adsEnabled;
		this.advancePointer = advancePointer;
	}

	@Override
    public boolean equals(Object obj)
    {
        // Any two UserInfo objects with the same userId are equal even if their names differ; any
        // other object falls back to identity comparison.
        if( obj != null && obj instanceof UserInfo)
        {
            return ((UserInfo) obj).userId == this.userId;
        }
		return super.equals(obj);
	}

	@Override
    public int hashCode()
    {
		// The cast keeps only the low 32 bits of the id, so ids that differ only in higher bits
		// share a hash, while equal ids still hash equally as equals requires.
		return (int) userId;
	}

	public int compareTo(Object obj)
    {
        UserInfo other = (UserInfo) obj;
        // Equal ids give 0; otherwise users are ordered by name, so two users with different ids
        // and the same name also compare as 0.
        return this.userId == other.userId ? 0 : userName.compareTo(other.userName);
	}

	public String toString()
    {return userName;}

    public String toJSon()
    {
        JSONObject jobject = new JSONObject();
        try
        {
            jobject.put("userId", userId);
            jobject.put("userName", userName);
            // A null field is left out of the object by org.json's put, so fromJSon's isNull
            // checks keep it null on the way back.
            jobject.put("authToken", authToken);
            jobject.put("countryCode", countryCode);
            jobject.put("realName", realName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jobject.toString();
    }

    public static UserInfo fromJSon(String jsonString) throws JSONException
    {
        JSONObject jobject = new JSONObject(jsonString);
        // userId and userName are required; getLong or getString throws JSONException when either
        // is missing.
        UserInfo user = new UserInfo(jobject.getLong("userId"), jobject.getString("userName"));
        if( !jobject.isNull("authToken") ) user.authToken = jobject.getString("authToken");
        if( !jobject.isNull("countryCode") ) user.countryCode = jobject.getString("countryCode");
        if( !jobject.isNull("realName") ) user.realName = jobject.getString("realName");
        return user;
    }
}
