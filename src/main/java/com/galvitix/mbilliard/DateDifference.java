package com.galvitix.mbilliard;

import java.util.Date;

/**
 * Time from one date to a later one, as whole days and the hours left over.
 */
public class DateDifference {

	private long millis;

	public DateDifference(Date from, Date to) {
		millis = to.getTime() - from.getTime();
	}

	public long getDays() {
		return millis / (24 * 60 * 60 * 1000);
	}

	public long getHours() {
		// Hours past the whole days: 90,000,000 ms is 25 hours, giving 1 here.
		return millis / (60 * 60 * 1000) % 24;
	}
}
