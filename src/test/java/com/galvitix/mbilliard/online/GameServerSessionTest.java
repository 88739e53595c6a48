package com.galvitix.mbilliard.online;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvitix.mbilliard.AppTestBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** GameServerSession's framing, fed by a bare server socket: 0-ended frames, split or joined, after a '#' header. */
public class GameServerSessionTest extends AppTestBase {

	@Test
	public void framesSplitJoinedAndHeaded() throws Exception {
		// Port 0 lets the system pick a free port; binding to loopback keeps the test off the
		// network.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The 7 comes back as uid="7" in the login frame.
			GameServerSession session = new GameServerSession("127.0.0.1", listener.getLocalPort(), 7, "alice", "token");
			try (Socket peer = listener.accept()) {
				OutputStream out = peer.getOutputStream();
				// The ready frame is answered by the login frame, sent plain (the pinger's encoded
				// pings may come before it).
				out.write(frame("#<ready/>"));
				String login = readFrame(peer.getInputStream());
				// Encoded pings can come first; they are skipped until the plain login frame shows
				// up.
				while (login.startsWith("mbgp:")) {
					login = readFrame(peer.getInputStream());
				}
				assertEquals("<login name=\"alice\" uid=\"7\" android=\"true\" auth=\"token\" />", login);

				// Two frames in one write.
				ByteArrayOutputStream two = new ByteArrayOutputStream();
				two.write(frame("#<login_ok/>"));
				two.write(frame("#<server_user_list><users><user><id>8</id><name>bob</name></user></users></server_user_list>"));
				// Both frames go in one write, so one read must yield two frames.
				out.write(two.toByteArray());
				waitFor(() -> session.state == GameServerSessionState.LOGGED_IN && session.users.size() == 1);
				assertEquals("bob", session.users.iterator().next().userName);

				// One frame over two reads; the header ends at the first '#', later ones are the body's.
				byte[] created = frame("hdr#<game_created><game id=\"3\" name=\"Table #3\" twoPlayersSameIp=\"false\">"
						+ "<properties player1=\"bob\" player2=\"\" player1Country=\"\" player2Country=\"\" private=\"false\"/></game></game_created>");
				// The terminating zero is the last byte, so the first half never holds a whole
				// frame.
				int half = created.length / 2;
				out.write(Arrays.copyOfRange(created, 0, half));
				out.flush();
				// Waiting until the session's buffer holds exactly the first half keeps the two
				// writes from being read together, which would defeat the split.
				waitFor(() -> ((ByteArrayOutputStream) getField(session, "bos")).size() == half);
				// No terminator has arrived yet, so no game may be parsed.
				assertEquals(0, session.games.size());
				out.write(Arrays.copyOfRange(created, half, created.length));
				GameInfo game = waitFor(() -> session.games.isEmpty() ? null : session.games.iterator().next());
				assertEquals(3, game.id);
				assertEquals("Table #3", game.name);
				assertEquals("bob", game.player1);
				// An empty player2 attribute becomes null, not "".
				assertNull(game.player2);
			}
			// The server going away ends the reader.
			waitFor(() -> session.state == GameServerSessionState.DISCONNECTED);
		}
	}

	private static byte[] frame(String text) {
		byte[] bytes = text.getBytes(UTF_8);
		// Arrays.copyOf pads with a zero byte, the frame terminator.
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	private static String readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Stops at the zero terminator or at end of stream (-1); a closed stream gives the bytes
		// read so far.
		for (int b = in.read(); b > 0; b = in.read()) {
			frame.write(b);
		}
		return frame.toString("UTF-8");
	}
}
