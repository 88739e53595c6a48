/*
 * Covers the player profile, name and password login, registration, guest login and Facebook login
 * against the test server that OnlineTestBase provides. LoginManager.register seeds server
 * accounts, and most actions run in the background, so started screens, dialogs and status texts
 * are polled. restartSettings waits for pending saves and drops the in-memory settings, so later
 * checks see what a new app start would load. Each screen finishes after a button click, so a
 * fresh instance is opened, often from the same intent, for each button tested.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardSettings;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 13-17: the player profile, login, registration, guest login and Facebook login. */
public class AccountsTest extends OnlineTestBase {

	/**
	 * Builds and sets up a screen from a given intent, so a test can open the same screen again
	 * the way it was first launched.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Callers use this only where a start is expected; the cases where nothing may start are
	 * checked with assertNull directly.
	 */
	private static String started(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Settings as a new start of the app reads them, from the file once its saves are written. */
	private static void restartSettings() throws Exception {
		// The saves are waited for first, so the settings rebuilt after the field is cleared
		// include the latest login.
		awaitSaves();
		// Clearing the static field named me drops the in-memory instance, and the next
		// getSettings loads settings again.
		setStatic(MBilliardSettings.class, "me", null);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void profileOffersLoginFacebookGuestAndBack() {
		// The two arrays run in parallel: the button at index i has to start the screen at the
		// same index.
		int[] buttons = { R.id.login, R.id.login2, R.id.guest };
		Class<?>[] screens = { GalvitixLoginActivity.class, FBLoginActivity.class, GuestLoginActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// Each click finishes the profile, so every button gets a fresh profile screen.
			PlayerProfileActivity profile = Robolectric.buildActivity(PlayerProfileActivity.class).setup().get();
			profile.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(profile));
			assertTrue(profile.isFinishing());
		}
		PlayerProfileActivity profile = Robolectric.buildActivity(PlayerProfileActivity.class).setup().get();
		// The back button only finishes the profile and starts nothing, so going back is left to
		// whichever screen lies underneath.
		profile.findViewById(R.id.preloginbacktomm).performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void loginRemembersNameAndPasswordThenCancelRegisterAndBack() throws Exception {
		// This account exists on the test server before the login screen sends its request.
		LoginManager.register("alice", "secret");
		PlayerProfileActivity profile = Robolectric.buildActivity(PlayerProfileActivity.class).setup().get();
		profile.findViewById(R.id.login).performClick();
		// The intent is kept so that the login screen can be reopened later exactly as the profile
		// opened it.
		Intent loginIntent = shadowOf(profile).getNextStartedActivity();
		GalvitixLoginActivity login = open(GalvitixLoginActivity.class, loginIntent);
		// Nothing has been remembered yet, so the name field starts empty.
		assertEquals("", text(login, R.id.loginname));
		type(login, R.id.loginname, "alice");
		type(login, R.id.loginpass, "secret");
		login.findViewById(R.id.loginbtn).performClick();
		// The login runs in the background, so the room list start is waited for.
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(login).getComponent().getClassName());
		assertEquals("alice", MBilliardSettings.getSettings().getLoggedInPlayer().userName);
		assertTrue(login.isFinishing());

		// The next login screen, after the app starts again, shows the remembered name and password.
		restartSettings();
		login = open(GalvitixLoginActivity.class, loginIntent);
		assertEquals("alice", text(login, R.id.loginname));
		assertEquals("secret", text(login, R.id.loginpass));
		login.findViewById(R.id.logincancelbtn).performClick();
		assertEquals(PlayerProfileActivity.class.getName(), started(login));
		assertTrue(login.isFinishing());

		// The cancel click finished that screen, so the register and back buttons each get a fresh
		// login screen.
		login = open(GalvitixLoginActivity.class, loginIntent);
		login.findViewById(R.id.loginregbtn).performClick();
		assertEquals(RegistrationActivity.class.getName(), started(login));
		assertTrue(login.isFinishing());

		login = open(GalvitixLoginActivity.class, loginIntent);
		login.findViewById(R.id.loginbacktomm).performClick();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusedLoginKeepsTheLoginScreenAndAFailedConnectionIsRetried() throws Exception {
		LoginManager.register("alice", "secret");
		GalvitixLoginActivity login = Robolectric.buildActivity(GalvitixLoginActivity.class).setup().get();
		type(login, R.id.loginname, "alice");
		type(login, R.id.loginpass, "wrong");
		login.findViewById(R.id.loginbtn).performClick();
		// shownAlert polls until the result dialog appears, since the login request is answered in
		// the background.
		AlertDialog refused = shownAlert(login);
		assertEquals("Login failed.", shadowOf(refused).getMessage().toString());
		assertNull(MBilliardSettings.getSettings().getLoggedInPlayer());
		// A refused login remembers no name, so lastUserName stays empty.
		assertEquals("", MBilliardSettings.getSettings().lastUserName);

		// Retry here only closes the dialog: the screen stays open and nothing starts, so the user
		// can type again.
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry: type again
		waitFor(() -> !refused.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// The server can't be reached; Retry, once it is back, logs in.
		try (ServerSocket closed = new ServerSocket(0)) {
			// ServerSocket(0) binds a free port, and leaving the try block closes it, so this URL
			// points at a port with nothing listening and the request fails to connect.
			MBilliardSettings.accountsServerUrl = "http://127.0.0.1:" + closed.getLocalPort();
		}
		type(login, R.id.loginpass, "secret");
		login.findViewById(R.id.loginbtn).performClick();
		AlertDialog failed = shownAlert(login);
		assertEquals("Connection failed.", shadowOf(failed).getMessage().toString());
		// The real server URL is restored before Retry, so the resent request reaches the server
		// and the login succeeds.
		MBilliardSettings.accountsServerUrl = server.httpUrl();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(login).getComponent().getClassName());
	}

	/**
	 * The dialog field may first hold a progress dialog, and ProgressDialog is a subclass of
	 * AlertDialog, so it is excluded. Returning null while no matching dialog is showing keeps
	 * waitFor polling.
	 */
	private static AlertDialog shownAlert(LoginActivity screen) throws Exception {
		return waitFor(() -> screen.dialog instanceof AlertDialog && !(screen.dialog instanceof ProgressDialog)
				&& screen.dialog.isShowing() ? (AlertDialog) screen.dialog : null);
	}

	@Test
	public void registrationShowsMismatchAndServerErrorThenOpensTheRoomList() throws Exception {
		// bob is taken beforehand, so that name brings back the server's error.
		LoginManager.register("bob", "pw");
		GalvitixLoginActivity login = Robolectric.buildActivity(GalvitixLoginActivity.class).setup().get();
		login.findViewById(R.id.loginregbtn).performClick();
		RegistrationActivity registration = open(RegistrationActivity.class, shadowOf(login).getNextStartedActivity());

		type(registration, R.id.regusername, "carol");
		type(registration, R.id.regpassword, "pw1");
		type(registration, R.id.regpasswordconfirm, "pw2");
		registration.findViewById(R.id.regbtn).performClick();
		// The mismatch is expected to be reported in the status text, without opening the room
		// list.
		waitFor(() -> text(registration, R.id.registerstatus).equals("The passwords do not match."));

		type(registration, R.id.regusername, "bob");
		type(registration, R.id.regpasswordconfirm, "pw1");
		registration.findViewById(R.id.regbtn).performClick();
		// This text comes from the server's answer, since the passwords now match.
		waitFor(() -> text(registration, R.id.registerstatus).equals("User name already taken"));

		type(registration, R.id.regusername, "carol");
		registration.findViewById(R.id.regbtn).performClick();
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(registration).getComponent().getClassName());
		assertEquals("carol", MBilliardSettings.getSettings().getLoggedInPlayer().userName);
		// The new account has 10 credits on the test server after registering.
		assertEquals(10, server.credits("carol"));
		assertTrue(registration.isFinishing());
	}

	@Test
	public void guestRegistersOnceAndLogsInOnLaterUses() throws Exception {
		// A fixed ANDROID_ID is set before the guest screen opens, so both guest logins in this
		// test run with the same device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		GuestLoginActivity guest = Robolectric.buildActivity(GuestLoginActivity.class).setup().get();
		// The guest screen starts logging in on its own when it opens, without any click.
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(guest).getComponent().getClassName());
		String name = MBilliardSettings.getSettings().guestUserName;
		String password = MBilliardSettings.getSettings().guestPassword;
		// The test expects a name of "Guest:" and ten lowercase hex digits, and a password of ten
		// letters or digits.
		assertTrue(name, name.matches("Guest:[0-9a-f]{10}"));
		assertTrue(password, password.matches("[A-Za-z0-9]{10}"));
		assertEquals(name, MBilliardSettings.getSettings().getLoggedInPlayer().userName);

		// After a logout and a new start, the next guest login logs the remembered guest in
		// without registering.
		MBilliardSettings.getSettings().setLoggedInPlayer(null);
		// After the logout is saved and the settings reloaded, only the remembered guest
		// credentials remain.
		restartSettings();
		guest = Robolectric.buildActivity(GuestLoginActivity.class).setup().get();
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(guest).getComponent().getClassName());
		assertEquals(name, MBilliardSettings.getSettings().getLoggedInPlayer().userName);
		assertEquals(name, MBilliardSettings.getSettings().guestUserName);
		// The name and password are unchanged, which shows the second use logged the stored guest
		// in instead of registering a new one.
		assertEquals(password, MBilliardSettings.getSettings().guestPassword);
	}

	@Test
	public void facebookTokenLogsInThroughFbLogin() throws Exception {
		FBLoginActivity facebook = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
		// Facebook sign-in is started for a result, and Robolectric also records that intent as a
		// started activity, so both queues give the same intent.
		ShadowActivity.IntentForResult signIn = shadowOf(facebook).getNextStartedActivityForResult();
		assertEquals(signIn.intent, shadowOf(facebook).getNextStartedActivity());
		assertEquals(com.facebook.login.LoginManager.ACTION_LOGIN, signIn.intent.getAction());
		assertEquals(com.facebook.login.LoginManager.REQUEST_CODE_LOGIN, signIn.requestCode);

		// The result carries an access token, and the login then continues with that token.
		shadowOf(facebook).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(com.facebook.login.LoginManager.EXTRA_ACCESS_TOKEN, "EAAB1234token"));
		assertEquals(RoomListActivity.class.getName(), waitForStartedActivity(facebook).getComponent().getClassName());
		// The login task is private, so it is read by reflection; waiting for it to finish shows
		// it started no second screen after the room list.
		AsyncTask<?, ?, ?> lastLogin = (AsyncTask<?, ?, ?>) getField(facebook, "loginTask");
		waitFor(() -> lastLogin.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(shadowOf(facebook).getNextStartedActivity());
		// The test expects "fb_" followed by the token's first eight characters, here EAAB1234.
		assertEquals("fb_EAAB1234", MBilliardSettings.getSettings().getLoggedInPlayer().userName);
		// The full token is kept in private preferences under the settings key plus ".online".
		assertEquals("EAAB1234token", facebook.getSharedPreferences(MBilliardSettings.settingsKey + ".online", Context.MODE_PRIVATE)
				.getString("fbAccessToken", null));
		assertTrue(facebook.isFinishing());
	}
}
