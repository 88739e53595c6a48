/*
 * Checks that MBilliardSettings writes its values to a scrambled file on external storage and that
 * a fresh instance reads them back. reload() drops the in-memory instance through its static field
 * and resets the static sound flag, so any value checked afterwards has to come from the file. The
 * first test sets one of each kind of setting, waits for the saves, reloads and compares, then
 * descrambles the raw bytes to see the XML and to confirm that no password is in it. The second
 * test writes a scrambled file by hand and polls it until the next save appears.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galvitix.mbilliard.online.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Job 5: the settings file on external storage, scrambled, written and read back. */
public class SettingsFileTest extends AppTestBase {

	/**
	 * Both tests read and write this exact path, so it has to be where MBilliardSettings keeps its
	 * file, or reload finds nothing.
	 */
	private File settingsFile() {
		return new File(Environment.getExternalStorageDirectory(), ".sys/dkmp-sys");
	}

	private MBilliardSettings reload() throws Exception {
		// Clearing the static field named me drops the object the test wrote through, so the next
		// getSettings gives values loaded from storage.
		setStatic(MBilliardSettings.class, "me", null);
		// The test itself set soundsOn to false, so setting it back to true here means the later
		// assertFalse only passes if loading the file turned it off again.
		MBilliardSettings.soundsOn = true;
		return MBilliardSettings.getSettings();
	}

	@Test
	public void everySettingIsWrittenScrambledAndReadBack() throws Exception {
		MBilliardSettings settings = MBilliardSettings.getSettings();
		settings.setTutorialFinished();
		settings.setSoundsOn(false);
		settings.setCurrentLanguage("ko_KR");
		settings.setLoggedInPlayer(new UserInfo(7, "anna", "Anna", "token7", "hr", 5, true, false));
		settings.rememberLastCredentials("anna", "secret");
		settings.rememberGuestLogin("guest_x1", "guestpw");
		settings.matchPlayed(false, true);
		settings.addOfflineRewardedTokens(3, true);
		// Saves finish in the background (the second test has to poll the file for one), so
		// without this wait the reload could read a file that lacks the latest calls.
		awaitSaves();

		MBilliardSettings loaded = reload();
		// The expected 13 includes the 3 tokens added above; the other 10 must already be counted
		// before the reload.
		assertEquals(13, loaded.getOfflineRewardedTokens());
		assertEquals(1, loaded.getMatchesPlayed());
		assertTrue(loaded.isTutorialFinished());
		assertFalse(MBilliardSettings.soundsOn);
		assertEquals("ko_KR", loaded.getCurrentLanguage());
		assertEquals("anna", loaded.getLoggedInPlayer().userName);
		assertEquals("token7", loaded.getLoggedInPlayer().authToken);
		assertEquals("anna", loaded.lastUserName);
		assertEquals("guest_x1", loaded.guestUserName);

		byte[] onDisk = Files.readAllBytes(settingsFile().toPath());
		// ISO-8859-1 maps each byte to exactly one char, so any byte sequence turns into a string
		// and the check looks at raw bytes; finding no "settings" shows the file is not stored as
		// plain XML.
		assertFalse(new String(onDisk, "ISO-8859-1").contains("settings"));
		String plain = new String(Encriptor.descramble(onDisk), "UTF-8");
		assertTrue(plain.startsWith("<settings"));
		// Passwords never go to the shared storage (LoginActivity keeps them private).
		assertFalse(plain, plain.contains("secret") || plain.contains("guestpw"));
	}

	@Test
	public void playHistoryKeepsOnlyTheLastSevenDays() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		Calendar calendar = Calendar.getInstance();
		// Going back 8 days puts this entry outside the seven-day window, while the entry for
		// today stays inside it.
		calendar.add(Calendar.DATE, -8);
		String old = format.format(calendar.getTime());
		String today = format.format(new Date());
		String xml = "<settings><playHistory><day date=\"" + old + "\" matches=\"4\"/><day date=\"" + today
				+ "\" matches=\"2\"/></playHistory></settings>";
		// The hidden directory may not exist yet in fresh test storage, and Files.write does not
		// create parent directories.
		settingsFile().getParentFile().mkdirs();
		Files.write(settingsFile().toPath(), Encriptor.scramble(xml.getBytes("UTF-8")));

		// One more match today should raise today's entry from 2 to 3 and drop the old entry with
		// 4 matches.
		reload().matchPlayed(false, false);
		// waitFor keeps polling until the lambda returns non-null; matchesPlayed="1" marks the
		// save that includes this match, so the text is checked only after that save is written.
		String saved = waitFor(() -> {
			String text = new String(Encriptor.descramble(Files.readAllBytes(settingsFile().toPath())), "UTF-8");
			return text.contains("matchesPlayed=\"1\"") ? text : null;
		});
		assertTrue(saved.contains("date=\"" + today + "\" matches=\"3\""));
		assertFalse(saved.contains(old));
	}
}
