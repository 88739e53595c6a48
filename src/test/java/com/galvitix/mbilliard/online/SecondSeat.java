package com.galvitix.mbilliard.online;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.galvitix.mbilliard.MessageFactory;
import com.galvitix.mbilliard.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdom2.Element;

/**
 * The other player's phone, reduced to the protocol: a socket that logs in to the game server and
 * sends and reads frames. Its own game would move the same static balls, so it has none.
 */
public class SecondSeat {

	public final UserInfo user;
	private final Socket socket;
	private final OutputStream out;
	private final BlockingQueue<Element> received = new LinkedBlockingQueue<Element>();

	public SecondSeat(int port, UserInfo user) throws Exception {
		this.user = user;
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		// A daemon thread, so a seat that is never closed does not keep the test JVM alive.
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
		// The server sends ready first; the login frame is the one sent without encoding.
		await("ready");
		write(XMLUtil.xmlElementToString(MessageFactory.createMessageLogin(user.userName, user.userId, user.authToken, null)));
		await("login_ok");
	}

	/** Server frames are "#" + xml, each ended by a 0 byte. */
	private void read() {
		try {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// Bytes are gathered up to the 0 byte and decoded per frame, so a multi-byte UTF-8
			// character is never split.
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b != 0) {
					frame.write(b);
				} else {
					String text = frame.toString("UTF-8");
					// With no '#' in the frame, indexOf gives -1 and the whole text is parsed.
					received.add(XMLUtil.stringToXMLElement(text.substring(text.indexOf('#') + 1)));
					frame.reset();
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	/**
	 * Synchronized so that frames written from two threads do not interleave.
	 */
	private synchronized void write(String frame) throws Exception {
		out.write(frame.getBytes(UTF_8));
		out.write(0);
		out.flush();
	}

	/** Every frame but the login goes out "mbgp:" encoded. */
	public void send(Element msg) throws Exception {
		write(MultiPlayerUtil.encodeStr(XMLUtil.xmlElementToString(msg)));
	}

	/**
	 * Skips frames until one with the given name arrives; a game_custom_message is known by the
	 * name of its content.
	 */
	public Element await(String name) throws Exception {
		while (true) {
			// Each wait allows 20 seconds per frame; frames skipped on the way are dropped and
			// cannot be awaited later.
			Element msg = received.poll(20, TimeUnit.SECONDS);
			if (msg == null) {
				throw new AssertionError("second seat waited in vain for " + name);
			}
			if (msg.getName().equals("game_custom_message")) {
				msg = XMLUtil.getFirstChild(msg.getChild("content"));
			}
			if (msg.getName().equals(name)) {
				return msg;
			}
		}
	}

	public void close() throws Exception {
		socket.close();
	}
}
