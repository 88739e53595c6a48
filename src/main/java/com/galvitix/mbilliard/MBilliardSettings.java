/*
 * Keeps the game's stored preferences and counters in one shared instance, which getSettings
 * creates and fills once from a scrambled XML file on external storage, and which each setter
 * writes back through save. Loading reads the file, descrambles the bytes, parses them with JDOM
 * and copies each attribute or child that is present onto the instance or the static soundsOn, so
 * a missing one keeps its default. Saving builds the same XML tree from the current field values,
 * scrambles it and overwrites the file on a single background thread. Play history counts matches
 * per calendar day, keyed by a dd.MM.yyyy string, and the next load drops days older than a week.
 */
package com.galvitix.mbilliard;

import android.os.Environment;

import com.galvitix.mbilliard.online.UserInfo;
import com.galvitix.mbilliard.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MBilliardSettings {
	/**
	 * The same pattern formats day keys in matchPlayed and parses them on load, so changing it
	 * makes earlier stored keys fail to parse.
	 */
	private static final String dateFormat = "dd.MM.yyyy";

	public static boolean paidVersion = false;

	public static String settingsKey = "com.galvitix.mbilliard";

	public static String freeVersionMarketUrl = "market://details?id=com.galvitix.billiards.pool";
	public static String paidVersionMarketUrl = "market://details?id=com.galvitix.billiards.pool";
	public static String freeVersionHttpUrl = "https://play.google.com/store/apps/details?id=com.galvitix.billiards.pool";
	public static String accountsServerUrl = "https://game-server.example";
	public static String roomListServerUrl = "https://rooms.example";
	public static String creditsServerUrl = "http://pool-game.example";
	public static String scoresServerUrl = "https://pool-server.example";

	public static boolean soundsOn = true;

	/**
	 * loaded becomes true after the first load attempt whether or not it succeeded, and me is
	 * never cleared here, so the file is read at most once per process.
	 */
	private static boolean loaded = false;
	private static MBilliardSettings me = null;
	// One thread writes the file, so saves run one after another in the order they were asked for.
	private static final ExecutorService saver = Executors.newSingleThreadExecutor();

	private boolean adsEnabled = true;
	private boolean shotGuideEnabled = false;

	private int matchesPlayed = 0;
	private int onlineMatchesWon = 0;
	private boolean tutorialFinished = false;
	private String currentLanguage = null;
	private int offlineRewardedTokens = 0;
	public String lastUserName = "";
	public String lastPassword = "";

	public String guestUserName = "";
	public String guestPassword = "";

	private Integer purchasedPackageId = null;
	public long lastAdTime = 0;
	/**
	 * A concurrent map, because matchPlayed writes to it on the caller's thread while save
	 * iterates it on the saver thread.
	 */
	private Map<String, Integer> playHistory = new ConcurrentHashMap<String, Integer>();
	private UserInfo loggedInPlayer = null;

	/**
	 * Any exception while reading, such as a missing file, bad XML or an unparsable number, is
	 * printed and swallowed; fields read before it keep their file values and the rest keep their
	 * defaults.
	 */
	public static MBilliardSettings getSettings() {
		if (me == null) {
			me = new MBilliardSettings();
			loaded = false;
		}
		if (!loaded) {
			FileInputStream is = null;
			String fileName = "dkmp-sys";
			try {

				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard.getAbsolutePath() + "/.sys/");
				// Creating the directory only ensures the path exists; on a first run the file
				// itself is absent, the stream constructor throws, and every setting stays at its
				// default.
				dir.mkdirs();
				File file = new File(dir, fileName);

				is = new FileInputStream(file);

				SAXBuilder sb = new SAXBuilder();
				// external entities resolve to nothing
				sb.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				byte[] data = IOUtils.toByteArray(is);
				// save writes the output of Encriptor.scramble, so this call and that one must
				// stay inverses or no saved file will parse.
				data = Encriptor.descramble(data);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);

				Document document = sb.build(bis);
				Element settings = document.getRootElement();
				// Each attribute is optional and checked before use, so an older file without it
				// leaves the field at its initializer value.
				if(settings.getAttribute("adsEnabled") != null) {
					me.adsEnabled = settings.getAttribute("adsEnabled")
							.getBooleanValue();
				}
				if (settings.getAttribute("soundsOn") != null) {
					soundsOn = settings.getAttribute("soundsOn")
							.getBooleanValue();
				}
				if (settings.getAttribute("purchasedPackageId") != null) {
					me.purchasedPackageId = settings.getAttribute(
							"purchasedPackageId").getIntValue();
				}
				if(settings.getAttribute("tokens") != null) {
					me.offlineRewardedTokens = settings.getAttribute("tokens")
							.getIntValue();
				}
				if(settings.getAttribute("shotGuideEnabled") != null) {
					me.shotGuideEnabled = settings.getAttribute("shotGuideEnabled").getBooleanValue();
				}
				if(settings.getAttribute("currentLanguage") != null) {
					me.currentLanguage = settings.getAttribute("currentLanguage").getValue();
				}
				if(settings.getChild("playHistory") != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					Element playHistoryEl = settings.getChild("playHistory");
					Calendar calendar = Calendar.getInstance();
					// Example: if today is the 10th, sevenDaysAgo is the 3rd at the current time;
					// a stored 03 day parses to midnight of the 3rd, which is not after it and is
					// dropped, while the 4th is kept.
					calendar.add(Calendar.DATE, -7);
					Date sevenDaysAgo = calendar.getTime();
					for(Element dayEl : playHistoryEl.getChildren()) {
						String dayString = dayEl.getAttribute("date").getValue();
						Integer matches = dayEl.getAttribute("matches").getIntValue();
						// A date that fails to parse throws out of the whole load, so settings
						// read after this point, such as loggedInPlayer and tutorialFinished, stay
						// at their defaults.
						Date date = sdf.parse(dayString);
						if(date.after(sevenDaysAgo)) {
							me.playHistory.put(dayString, matches);
						}

					}
				}
				if(settings.getChild("loggedInPlayer") != null) {
					// The player is stored as JSON text inside this child element, matching what
					// save writes with toJSon.
					String userInfoJson = settings.getChildText("loggedInPlayer");
					me.loggedInPlayer = UserInfo.fromJSon(userInfoJson);
				}

				if(settings.getAttribute("tutorialFinished") != null) {
					me.tutorialFinished = settings.getAttribute("tutorialFinished").getBooleanValue();
				}

				if(settings.getAttribute("matchesPlayed") != null) {
					me.matchesPlayed = settings.getAttribute("matchesPlayed").getIntValue();
				}

				if(settings.getAttribute("onlineMatchesWon") != null) {
					me.onlineMatchesWon = settings.getAttribute("onlineMatchesWon").getIntValue();
				}
				Element credentials = settings.getChild("credentials");
				if(credentials != null) {
					// getAttributeValue returns null for an absent attribute; files written by
					// save carry no password attribute, so after loading one of them lastPassword
					// is null.
					me.lastUserName = credentials.getAttributeValue("userName");
					me.lastPassword = credentials.getAttributeValue("password");
				}

				Element guestLogin = settings.getChild("guestLogin");
				if(guestLogin != null) {
					me.guestUserName = guestLogin.getAttributeValue("userName");
					me.guestPassword = guestLogin.getAttributeValue("password");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null)
					IOUtils.closeQuietly(is);
			}
			loaded = true;
		}
		return me;
	}

	/**
	 * Queues a write of the whole settings tree; the task reads me's fields when it runs rather
	 * than when save was called, so getSettings must have created me before any save. Only
	 * IOException is caught.
	 */
	public static void save() {
		saver.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Element settings = new Element("settings");
					// Values are written as their string forms, such as true or 10, which load
					// turns back with getBooleanValue and getIntValue.
					settings.setAttribute("adsEnabled", "" + me.adsEnabled);
					settings.setAttribute("tokens", "" + me.offlineRewardedTokens);
					settings.setAttribute("matchesPlayed", "" + me.matchesPlayed);
					settings.setAttribute("onlineMatchesWon", "" + me.onlineMatchesWon);
					settings.setAttribute("shotGuideEnabled", "" + me.shotGuideEnabled);
					settings.setAttribute("soundsOn", "" + soundsOn);
					settings.setAttribute("tutorialFinished", "" + me.tutorialFinished);
					// A null language or package id is left out instead of written, so a later
					// load keeps it null.
					if (me.currentLanguage != null) {
						settings.setAttribute("currentLanguage", "" + me.currentLanguage);
					}
					if (me.purchasedPackageId != null) {
						settings.setAttribute("purchasedPackageId", ""
								+ String.valueOf(me.purchasedPackageId));
					}
					if (me.loggedInPlayer != null) {
						Element lpEl = new Element("loggedInPlayer");
						lpEl.setText(me.loggedInPlayer.toJSon());
						settings.addContent(lpEl);
					}
					// Passwords stay out of this shared file; LoginActivity keeps them in the app's
					// private preferences.
					Element credentials = new Element("credentials");
					credentials.setAttribute("userName", me.lastUserName);
					settings.addContent(credentials);

					Element guestLogin = new Element("guestLogin");
					guestLogin.setAttribute("userName", me.guestUserName);
					settings.addContent(guestLogin);

					Element playHistoryEl = new Element("playHistory");
					// Iteration over the concurrent map tolerates matchPlayed adding a day at the
					// same time.
					for (Map.Entry<String, Integer> entry : me.playHistory.entrySet()) {
						Element dayEl = new Element("day");
						dayEl.setAttribute("date", entry.getKey());
						dayEl.setAttribute("matches", "" + String.valueOf(entry.getValue()));
						playHistoryEl.addContent(dayEl);
					}
					settings.addContent(playHistoryEl);

					String fileName = "dkmp-sys";
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath() + "/.sys/");
					dir.mkdirs();
					File file = new File(dir, fileName);
					// Opening the stream truncates the existing file, so each save replaces the
					// file's contents entirely.
					FileOutputStream fos = new FileOutputStream(file);
					byte[] dataBytes = XMLUtil.xmlElementToString(settings).getBytes();
					dataBytes = Encriptor.scramble(dataBytes);
					fos.write(dataBytes);
					fos.close();
					IOUtils.closeQuietly(fos);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both values are kept in memory for this process, but save persists only the user name.
	 */
	public void rememberLastCredentials(String userName, String password) {
		lastUserName = userName;
		lastPassword = password;
		save();
	}

	public void rememberGuestLogin(String userName, String password) {
		guestUserName = userName;
		guestPassword = password;
		save();
	}

	public void setTutorialFinished() {
		if(!tutorialFinished) {
			// The ten-token reward is given only on the first completion; later calls just save
			// again.
			offlineRewardedTokens += 10; // as a reward
		}
		tutorialFinished = true;
		save();
	}


	public void setSoundsOn(boolean on) {
		soundsOn = on;
		save();
	}

	public Integer getPurchasedPackageId() {
		return purchasedPackageId;
	}

	public void setPurchasedPackageId(Integer purchasedPackageId,
									  boolean save) {
		this.purchasedPackageId = purchasedPackageId;
		save();
	}

	public void setCurrentLanguage(Locale locale) {
		// Example: language en with country us gives en_US; a locale with an empty country gives
		// en_.
		me.currentLanguage = locale.getLanguage() + "_" + locale.getCountry().toUpperCase();
		save();
	}

	public UserInfo getLoggedInPlayer() {
		return loggedInPlayer;
	}

	public void setLoggedInPlayer(UserInfo loggedInPlayer) {
		this.loggedInPlayer = loggedInPlayer;
		save();
	}

	/**
	 * Counts one more match in total and for today's date, counts an online win only when both
	 * flags are true, and returns the new total.
	 */
	public int matchPlayed(boolean online, boolean won) {
		matchesPlayed++;
		if(won && online) {
			onlineMatchesWon++;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date today = new Date();
		String dateString = sdf.format(today);
		Integer matchesPlayedToday = playHistory.get(dateString);
		if(matchesPlayedToday == null) {
			matchesPlayedToday = 0;
		}
		// Example: with no entry for today the count starts at 0 and becomes 1; with 3 stored it
		// becomes 4.
		matchesPlayedToday = ++matchesPlayedToday;
		playHistory.put(dateString, matchesPlayedToday);
		save();
		return matchesPlayed;
	}

	/**
	 * Walks back one day at a time from yesterday and stops at the first day missing from
	 * playHistory, so the result is 0 to 7. Example: entries for yesterday and the day before but
	 * not three days ago give 2.
	 */
	private int getDaysPlayedContionuslyBeforeToday(SimpleDateFormat sdf) {
		int daysPlayedContinously = 0;
		Calendar calendar = Calendar.getInstance();
		for(int i = 0; i < 7; i++) {
			calendar.add(Calendar.DATE, -1);
			Date date = calendar.getTime();
			String dateString = sdf.format(date);
			if(!playHistory.containsKey(dateString)) {
				break;
			}
			++daysPlayedContinously;
		}
		return daysPlayedContinously;
	}

	public void addOfflineRewardedTokens(int howMuch, boolean save) {
		offlineRewardedTokens += howMuch;
		save();
	}

	public void resetOfflineRewardedTokens(boolean save) {
		offlineRewardedTokens = 0;
		save();
	}

	public boolean isAdsEnabled() {
		return adsEnabled;
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	public int getMatchesPlayed() {
		return matchesPlayed;
	}

	public int getOfflineRewardedTokens() {
		return offlineRewardedTokens;
	}

	public boolean isShotGuideEnabled() {
		return shotGuideEnabled;
	}

	public boolean isTutorialFinished() {
		return tutorialFinished;
	}

	public long getLastAdTime() {
		return lastAdTime;
	}

	public void setAdsEnabled(boolean adsEnabled, boolean save) {
		this.adsEnabled = adsEnabled;
		save();
	}

	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
		save();
	}

	public void setShotGuideEnabled(boolean shotGuideEnabled, boolean save) {
		this.shotGuideEnabled = shotGuideEnabled;
		save();
	}
}
