/*
 * Gives each test its own local pool server. The server is started before the test, with the
 * account, room list, credits and scores URLs pointed at it, and stopped after the test.
 */
package com.galvitix.mbilliard.online;

import com.galvitix.mbilliard.AppTestBase;
import com.galvitix.mbilliard.MBilliardSettings;

import org.junit.After;
import org.junit.Before;

import standin.PoolServerStandIn;

/** Points the app's server settings at the stand-in servers, started on this machine. */
public abstract class OnlineTestBase extends AppTestBase {

	protected PoolServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = PoolServerStandIn.start();
		MBilliardSettings.accountsServerUrl = server.httpUrl();
		MBilliardSettings.roomListServerUrl = server.httpUrl();
		MBilliardSettings.creditsServerUrl = server.httpUrl();
		MBilliardSettings.scoresServerUrl = server.httpUrl();
	}

	@After
	public void stopServer() {
		// The session is static, so it is disposed of and cleared before the server stops;
		// otherwise the next test would inherit it.
		if (RoomActivity.gameServerSession != null) {
			RoomActivity.gameServerSession.dispose();
			RoomActivity.gameServerSession = null;
		}
		server.stop();
	}
}
