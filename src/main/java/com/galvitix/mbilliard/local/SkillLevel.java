/*
 * Opponent difficulty levels for games against the phone, each able to give its localized display
 * label.
 */
package com.galvitix.mbilliard.local;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;

public enum SkillLevel {
	EASY, MEDIUM, HARD;
	
	public String getLabel() {
		// Any constant other than EASY or MEDIUM gets the hard label.
		return this == EASY ? MBilliard.getL18nString(R.string.singleplayer_phone_skill_easy) : this == MEDIUM ? MBilliard.getL18nString(R.string.singleplayer_phone_skill_medium) : MBilliard.getL18nString(R.string.singleplayer_phone_skill_hard);
	}
}
