/* Stand-in for the game's two online servers, which can't be had here: the accounts web service
   (HTTP POST with form parameters, JSON replies) and the room game server (TCP, XML frames ended
   by a 0 byte). Tests start it in-process on free loopback ports with start() and point the
   client's settings at httpUrl() and gamePort(). It follows shared/PROTOCOL.md §1, §2, §3 and §5;
   accounts, tables and matches live in memory only; an account has a country only when a test
   gives it one. HTTP is read by hand
   (one request per connection) because the JDK's HttpServer refuses a request path that starts
   with "//", and the client sends "//android/updateCredits". */
package standin;

import com.galvitix.mbilliard.online.StringComposer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PoolServerStandIn {

	static final int NEW_ACCOUNT_CREDITS = 10, WIN_POINTS = 10, LOSS_POINTS = 5, MAX_PLAYERS = 50;
	static final String PROTOCOL_VERSION = "10";
	static final Set<String> PASSED_ON = new HashSet<String>(
			Arrays.asList("move", "stickmotion", "whitemoved", "changefinalhole", "chat"));

	static class Account {
		long id;
		String name, password, authToken, country;
		int credits = NEW_ACCOUNT_CREDITS, points, played;
	}

	/** One socket connection; account is set once its login frame is accepted. */
	static class Client {
		final Socket socket;
		final OutputStream out;
		Account account;
		Table table;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/** Every server frame is "#" + xml + one 0 byte; a write to a dropped client is lost. */
		void send(Element xml) {
			byte[] bytes = ("#" + new XMLOutputter().outputString(xml)).getBytes(UTF_8);
			synchronized (this) {
				try {
					out.write(bytes);
					out.write(0);
					out.flush();
				} catch (IOException e) {
					// its reader thread sees the drop and cleans up
				}
			}
		}
	}

	/** A table with two seats (index 0 is player1) and the state of the rack being played. */
	static class Table {
		final long id;
		boolean privateGame;
		Client[] seats = new Client[2];
		boolean[] started = new boolean[2];
		boolean inMatch, timeout;
		int racks, onMove, moveNo;
		String[] groups = new String[2];
		int[] finalHole = { -1, -1 };
		/** Pocketed group balls, name to hole index, in the order they went in. */
		Map<String, Integer> pocketed = new LinkedHashMap<String, Integer>();

		Table(long id) {
			this.id = id;
		}
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final List<Client> clients = new ArrayList<Client>();
	private final Map<Long, Table> tables = new LinkedHashMap<Long, Table>();
	private long nextTableId = 1;
	private final SecureRandom random = new SecureRandom();
	private ServerSocket httpServer, gameServer;

	public static PoolServerStandIn start() throws IOException {
		PoolServerStandIn s = new PoolServerStandIn();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		s.httpServer = new ServerSocket(0, 50, loopback);
		s.gameServer = new ServerSocket(0, 50, loopback);
		daemon(() -> s.accept(s.httpServer, false));
		daemon(() -> s.accept(s.gameServer, true));
		return s;
	}

	public String httpUrl() {
		return "http://127.0.0.1:" + httpServer.getLocalPort();
	}

	public int gamePort() {
		return gameServer.getLocalPort();
	}

	public void stop() {
		close(httpServer);
		close(gameServer);
		synchronized (this) {
			for (Client c : clients) {
				close(c.socket);
			}
		}
	}

	public synchronized int credits(String userName) {
		return account(userName).credits;
	}

	public synchronized void setCredits(String userName, int credits) {
		account(userName).credits = credits;
	}

	public synchronized int points(String userName) {
		return account(userName).points;
	}

	public synchronized void setCountry(String userName, String countryCode) {
		account(userName).country = countryCode;
	}

	// ---- accounts web service (PROTOCOL §1) ----

	/** One request per connection: request line, headers, a Content-Length body; the reply closes. */
	private void serveHttp(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" "); // e.g. "POST //android/updateCredits HTTP/1.1"
			int length = 0;
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			String body = new String(in.readNBytes(length), UTF_8);
			int status = 200;
			byte[] reply = new byte[0];
			if (request.length < 2 || !request[0].equals("POST")) {
				status = 405;
			} else {
				// Repeated slashes count as one.
				String path = request[1].split("\\?")[0].replaceAll("/+", "/");
				try {
					JSONObject json;
					synchronized (this) {
						json = answer(path, form(body));
					}
					if (json == null) {
						status = 404;
					} else {
						reply = json.toString().getBytes(UTF_8);
					}
				} catch (JSONException | RuntimeException e) {
					e.printStackTrace();
					status = 500;
				}
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
					+ "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + reply.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
			out.write(reply);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request gets no answer
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	private JSONObject answer(String path, Map<String, String> p) throws JSONException {
		if (path.equals("/android/register")) {
			String name = p.get("username"), password = p.get("password");
			if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
				return failed("User name and password are required");
			}
			if (!md5(name + password + password + name).equals(p.get("signature"))) {
				return failed("Invalid signature");
			}
			if (byName(name) != null) {
				return failed("User name already taken");
			}
			return accountReply(newAccount(name, password), false);
		}
		if (path.equals("/android/login")) {
			Account a = byName(p.get("username"));
			if (a == null || !a.password.equals(p.get("password"))) {
				return failed("Wrong user name or password");
			}
			return accountReply(a, true);
		}
		if (path.equals("/android/fblogin")) {
			// Any token from the sign-in stand-in is good; its first characters name the account.
			String token = p.get("accessToken");
			if (token == null || token.isEmpty()) {
				return failed("No access token");
			}
			String name = "fb_" + token.substring(0, Math.min(8, token.length()));
			Account a = byName(name);
			return accountReply(a != null ? a : newAccount(name, newToken()), true);
		}
		if (path.equals("/android/roomlist")) {
			if (byToken(p) == null) {
				return failed("Not logged in");
			}
			if (!PROTOCOL_VERSION.equals(p.get("protocolVersion"))) {
				return new JSONObject().put("result", "PROTOCOL_MISMATCH");
			}
			JSONObject room = new JSONObject().put("name", "Stand-in room").put("url", "127.0.0.1")
					.put("port", gamePort()).put("playerCount", loggedIn().size()).put("maxPlayers", MAX_PLAYERS);
			return success().put("servers", new JSONArray().put(room));
		}
		if (path.equals("/android/updateCredits")) {
			Account a = byToken(p);
			String base = p.get("userId") + p.get("authToken") + p.get("creditsToAdd") + p.get("random");
			if (a == null || !md5(base).equals(p.get("signature"))) {
				return failed("Not logged in or bad signature");
			}
			// packageId is ignored: no purchase is ever paid here.
			a.credits += Integer.parseInt(p.get("creditsToAdd"));
			return success().put("credits", a.credits);
		}
		if (path.equals("/android/scores")) {
			Account a = byToken(p);
			if (a == null) {
				return failed("Not logged in");
			}
			List<Account> ranked = new ArrayList<Account>(accounts);
			ranked.sort((x, y) -> x.points != y.points ? y.points - x.points : Long.compare(x.id, y.id));
			JSONArray topList = new JSONArray(), countryTopList = a.country == null ? null : new JSONArray();
			int countryPosition = 0;
			for (Account x : ranked) {
				JSONObject rank = new JSONObject().put("id", x.id).put("userName", x.name)
						.put("userCountry", orNull(x.country)).put("points", x.points);
				topList.put(rank);
				if (countryTopList != null && a.country.equals(x.country)) {
					countryTopList.put(rank);
					if (x == a) {
						countryPosition = countryTopList.length();
					}
				}
			}
			JSONObject userRank = new JSONObject().put("points", a.points).put("position", ranked.indexOf(a) + 1)
					.put("countryPosition", countryTopList == null ? JSONObject.NULL : (Object) countryPosition);
			JSONArray trophies = new JSONArray();
			if (a.played > 0) {
				trophies.put(new JSONObject().put("type", "FIRST_GAME").put("count", 1));
			}
			JSONObject cycle = new JSONObject().put("finish", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
			return success().put("topList", topList).put("countryTopList", countryTopList == null ? JSONObject.NULL : countryTopList)
					.put("userRank", userRank).put("trophies", trophies).put("cycle", cycle);
		}
		return null;
	}

	private Account newAccount(String name, String password) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.name = name;
		a.password = password;
		a.authToken = newToken();
		accounts.add(a);
		return a;
	}

	private JSONObject accountReply(Account a, boolean login) throws JSONException {
		JSONObject reply = success().put("authToken", a.authToken).put("userId", a.id).put("userName", a.name)
				.put("countryCode", orNull(a.country)).put("credits", a.credits);
		if (login) {
			reply.put("adsEnabled", true).put("advancedPointer", false);
		}
		return reply;
	}

	private static Object orNull(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("result", "SUCCESS");
	}

	private static JSONObject failed(String error) throws JSONException {
		return new JSONObject().put("result", "FAILED").put("error", error);
	}

	private Account byName(String name) {
		for (Account a : accounts) {
			if (a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private Account byId(String id) {
		for (Account a : accounts) {
			if (String.valueOf(a.id).equals(id)) {
				return a;
			}
		}
		return null;
	}

	private Account byToken(Map<String, String> p) {
		Account a = byId(p.get("userId"));
		return a != null && a.authToken.equals(p.get("authToken")) ? a : null;
	}

	private Account account(String name) {
		Account a = byName(name);
		if (a == null) {
			throw new IllegalArgumentException("No account named " + name);
		}
		return a;
	}

	private String newToken() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	// ---- room game server (PROTOCOL §2) ----

	private void accept(ServerSocket server, boolean game) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				daemon(() -> {
					if (game) {
						serveGame(socket);
					} else {
						serveHttp(socket);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Reads the client's frames until it drops, then empties its seat and tells the room. */
	private void serveGame(Socket socket) {
		Client c;
		try {
			c = new Client(socket);
		} catch (IOException e) {
			close(socket);
			return;
		}
		synchronized (this) {
			clients.add(c);
		}
		c.send(new Element("ready"));
		try {
			InputStream in = new BufferedInputStream(c.socket.getInputStream());
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b != 0) {
					frame.write(b);
					continue;
				}
				Element msg = decode(frame.toString("UTF-8"));
				frame.reset();
				if (msg != null) {
					synchronized (this) {
						try {
							handle(c, msg);
						} catch (RuntimeException e) {
							e.printStackTrace(); // a malformed request is dropped
						}
					}
				}
			}
		} catch (IOException e) {
			// dropped connection
		}
		synchronized (this) {
			clients.remove(c);
			leaveTable(c);
			if (c.account != null) {
				toAll(new Element("server_user_left").addContent(new Element("user").addContent(el("id", c.account.id))));
			}
		}
		close(c.socket);
	}

	/**
	 * The login frame comes as plain XML; every other frame as "mbgp:" + (md5(xml + source) + "#" +
	 * xml) swapped from StringComposer.source to target. A frame that does not check out is null.
	 */
	private static Element decode(String frame) {
		boolean encoded = frame.startsWith("mbgp:");
		String xml = frame;
		if (encoded) {
			StringBuilder text = new StringBuilder();
			for (char ch : frame.substring(5).toCharArray()) {
				int pos = StringComposer.target.indexOf(ch);
				text.append(pos >= 0 ? StringComposer.source.charAt(pos) : ch);
			}
			int hash = text.indexOf("#");
			if (hash < 0) {
				return null;
			}
			xml = text.substring(hash + 1);
			if (!md5(xml + StringComposer.source).equals(text.substring(0, hash))) {
				return null;
			}
		}
		try {
			Element msg = new SAXBuilder().build(new StringReader(xml)).getRootElement();
			return encoded || msg.getName().equals("login") ? msg : null;
		} catch (JDOMException | IOException e) {
			return null;
		}
	}

	private void handle(Client c, Element msg) {
		String name = msg.getName();
		if (name.equals("login")) {
			login(c, msg);
		} else if (c.account == null) {
			return; // nothing else before login
		} else if (name.equals("game_create")) {
			leaveTable(c); // one table per player
			Table t = new Table(nextTableId++);
			t.privateGame = "true".equals(msg.getAttributeValue("private"));
			t.seats[0] = c;
			c.table = t;
			tables.put(t.id, t);
			toAll(new Element("game_created").addContent(gameElement(t)));
			c.send(joined(t));
		} else if (name.equals("game_join")) {
			Table t = tables.get(parseId(msg.getChildText("gameID")));
			int seat = t == null || c.table == t ? -1 : t.seats[0] == null ? 0 : t.seats[1] == null ? 1 : -1;
			if (seat >= 0) {
				leaveTable(c);
				t.seats[seat] = c;
				c.table = t;
				toAll(new Element("game_changed").addContent(gameElement(t)));
				c.send(joined(t));
			}
		} else if (name.equals("game_exit")) {
			if (c.table != null && c.table.id == parseId(msg.getChildText("gameID"))) {
				leaveTable(c);
			}
		} else if (name.equals("server_custom_message")) {
			Element chat = msg.getChild("content") == null ? null : msg.getChild("content").getChild("chat");
			if (chat != null) {
				Element sender = new Element("sender").addContent(el("name", c.account.name));
				toAll(serverMessage(new Element("chat").addContent(sender).addContent(el("text", chat.getChildText("text")))));
			}
		} else if (name.equals("game_custom_message")) {
			gameMessage(c, msg);
		}
		// ping and anything else: nothing to do
	}

	private void login(Client c, Element msg) {
		if (c.account != null) {
			return;
		}
		Account a = byId(msg.getAttributeValue("uid"));
		if (a == null || !a.authToken.equals(msg.getAttributeValue("auth"))) {
			c.send(new Element("login_failed"));
			return;
		}
		c.account = a;
		c.send(new Element("login_ok"));
		Element games = new Element("game_list");
		for (Table t : tables.values()) {
			games.addContent(gameElement(t));
		}
		c.send(games);
		Element users = new Element("users");
		for (Client other : loggedIn()) {
			users.addContent(userElement(other.account));
		}
		c.send(new Element("server_user_list").addContent(users));
		for (Client other : loggedIn()) {
			if (other != c) {
				other.send(new Element("server_user_joined").addContent(userElement(a)));
			}
		}
	}

	/** Empties the client's seat; a match in progress is lost by the one who leaves. */
	private void leaveTable(Client c) {
		Table t = c.table;
		if (t == null) {
			return;
		}
		int seat = t.seats[0] == c ? 0 : 1;
		t.seats[seat] = null;
		c.table = null;
		t.started[0] = t.started[1] = false;
		if (t.inMatch) {
			gameOver(t, t.seats[1 - seat].account, c.account);
		}
		if (t.seats[0] == null && t.seats[1] == null) {
			tables.remove(t.id);
			toAll(new Element("game_removed").addContent(el("gameID", t.id)));
		} else {
			toAll(new Element("game_changed").addContent(gameElement(t)));
		}
	}

	// ---- inside a match (PROTOCOL §3 and §5) ----

	private void gameMessage(Client c, Element msg) {
		Table t = c.table;
		Element content = msg.getChild("content");
		if (t == null || content == null || content.getChildren().isEmpty()
				|| t.id != parseId(msg.getChildText("gameID"))) {
			return;
		}
		Element m = content.getChildren().get(0);
		int seat = t.seats[0] == c ? 0 : 1;
		boolean onMove = t.inMatch && t.onMove == seat;
		String kind = m.getName();
		if (kind.equals("start")) {
			start(t, seat);
		} else if (kind.equals("movefinished")) {
			if (onMove) {
				moveFinished(t, m);
			}
		} else if (PASSED_ON.contains(kind)) {
			if (onMove && kind.equals("move") && "true".equals(m.getAttributeValue("timeout"))) {
				t.timeout = true;
			}
			if (onMove && kind.equals("changefinalhole")) {
				t.finalHole[seat] = Integer.parseInt(m.getChildText("holeIndex").trim());
			}
			if (t.seats[1 - seat] != null) {
				t.seats[1 - seat].send(msg);
			}
		}
	}

	/** Once both seated players sent start, each pays a credit and a new rack begins. */
	private void start(Table t, int seat) {
		if (t.inMatch) {
			return;
		}
		if (t.seats[seat].account.credits <= 0) {
			t.seats[seat].send(new Element("no_coins"));
			return;
		}
		t.started[seat] = true;
		if (!t.started[0] || !t.started[1]) {
			return;
		}
		t.started[0] = t.started[1] = false;
		t.seats[0].account.credits--;
		t.seats[1].account.credits--;
		t.inMatch = true;
		t.onMove = t.racks++ % 2; // player1 breaks the first rack, then the break alternates
		t.moveNo = 1;
		t.timeout = false;
		t.groups = new String[2];
		t.finalHole = new int[] { -1, -1 };
		t.pocketed.clear();
		sendNextMove(t, "", "", false);
	}

	/** Applies §5 to the shooter's report: upadnute is "ball-hole;" entries such as "p3-h2;crna-h5;". */
	private void moveFinished(Table t, Element m) {
		int s = t.onMove;
		String own = t.groups[s], opponents = t.groups[1 - s];
		boolean clearedBefore = cleared(t, s);
		boolean white = false, black = false, ownBall = false;
		int blackHole = -1;
		Set<String> groupsIn = new HashSet<String>();
		StringBuilder falledIn = new StringBuilder();
		for (String entry : String.valueOf(m.getChildText("upadnute")).split(";")) {
			int dash = entry.indexOf('-');
			if (dash < 0) {
				continue;
			}
			String ball = entry.substring(0, dash);
			int hole = Integer.parseInt(entry.substring(dash + 2)); // hole names are h0..h5
			falledIn.append(falledIn.length() > 0 ? ";" : "").append(ball);
			if (ball.equals("bijela")) {
				white = true;
			} else if (ball.equals("crna")) {
				black = true;
				blackHole = hole;
			} else if (ball.startsWith("p") || ball.startsWith("o")) {
				t.pocketed.put(ball, hole);
				groupsIn.add(ball.substring(0, 1));
				ownBall |= own == null || ball.startsWith(own);
			}
		}
		String firstHit = m.getChildText("firstHit");
		boolean foul = white || t.timeout
				|| (opponents != null && firstHit != null && firstHit.startsWith(opponents))
				|| ("crna".equals(firstHit) && !clearedBefore);
		if (black) {
			boolean won = clearedBefore && !foul && blackHole == t.finalHole[s];
			int winner = won ? s : 1 - s;
			gameOver(t, t.seats[winner].account, t.seats[1 - winner].account);
			return;
		}
		if (own == null && !foul && groupsIn.size() == 1) {
			t.groups[s] = groupsIn.iterator().next();
			t.groups[1 - s] = t.groups[s].equals("p") ? "o" : "p";
		}
		for (int i = 0; i < 2; i++) {
			if (t.finalHole[i] < 0 && cleared(t, i)) {
				t.finalHole[i] = lastHole(t, t.groups[i]);
			}
		}
		t.onMove = !foul && ownBall ? s : 1 - s;
		t.moveNo++;
		sendNextMove(t, String.valueOf(m.getChildText("ballsOnTable")), falledIn.toString(), foul);
	}

	private static boolean cleared(Table t, int seat) {
		String group = t.groups[seat];
		int in = 0;
		for (String ball : t.pocketed.keySet()) {
			if (group != null && ball.startsWith(group)) {
				in++;
			}
		}
		return in == 7;
	}

	private static int lastHole(Table t, String group) {
		int hole = -1;
		for (Map.Entry<String, Integer> e : t.pocketed.entrySet()) {
			if (e.getKey().startsWith(group)) {
				hole = e.getValue();
			}
		}
		return hole;
	}

	private void sendNextMove(Table t, String positions, String falledIn, boolean whiteMoveable) {
		int s = t.onMove;
		t.timeout = false;
		Element next = new Element("nextmove")
				.setAttribute("player", t.seats[s].account.name)
				.setAttribute("moveNo", "" + t.moveNo)
				.setAttribute("whiteMoveable", "" + whiteMoveable)
				.setAttribute("player1Balls", t.groups[0] == null ? "" : t.groups[0])
				.setAttribute("player2Balls", t.groups[1] == null ? "" : t.groups[1])
				.setAttribute("finalHole", "" + t.finalHole[s])
				.setAttribute("chooseFinalHole", "" + cleared(t, s));
		next.addContent(el("positions", positions)).addContent(el("falledin", falledIn));
		toTable(t, next);
	}

	private void gameOver(Table t, Account winner, Account looser) {
		t.inMatch = false;
		winner.points += WIN_POINTS;
		looser.points = Math.max(0, looser.points - LOSS_POINTS);
		winner.played++;
		looser.played++;
		toTable(t, new Element("gameover").setAttribute("winner", winner.name).setAttribute("gameResult", "1")
				.setAttribute("pointsEarned", "" + WIN_POINTS)
				.setAttribute("winnerDailyMatchLimit", "0").setAttribute("looserDailyMatchLimit", "0"));
		toAll(serverMessage(new Element("game_over").setAttribute("winner", winner.name).setAttribute("looser", looser.name)));
	}

	// ---- message helpers ----

	private static Element gameElement(Table t) {
		Element props = new Element("properties");
		for (int i = 0; i < 2; i++) {
			props.setAttribute("player" + (i + 1), t.seats[i] == null ? "" : t.seats[i].account.name);
			props.setAttribute("player" + (i + 1) + "Country", t.seats[i] == null || t.seats[i].account.country == null ? "" : t.seats[i].account.country);
		}
		props.setAttribute("private", "" + t.privateGame);
		return new Element("game").setAttribute("id", "" + t.id).setAttribute("name", "Table " + t.id)
				.setAttribute("twoPlayersSameIp", "false").addContent(props);
	}

	private static Element joined(Table t) {
		return new Element("game_joined").addContent(gameElement(t)).addContent(el("role", "player"));
	}

	private static Element userElement(Account a) {
		return new Element("user").addContent(el("id", a.id)).addContent(el("name", a.name));
	}

	private static Element serverMessage(Element content) {
		return new Element("server_custom_message").addContent(new Element("content").addContent(content));
	}

	/** Sends content, wrapped as game_custom_message, to the players seated at the table. */
	private static void toTable(Table t, Element content) {
		Element msg = new Element("game_custom_message").addContent(el("gameID", t.id))
				.addContent(new Element("content").addContent(content));
		for (Client c : t.seats) {
			if (c != null) {
				c.send(msg);
			}
		}
	}

	private void toAll(Element msg) {
		for (Client c : loggedIn()) {
			c.send(msg);
		}
	}

	private List<Client> loggedIn() {
		List<Client> in = new ArrayList<Client>();
		for (Client c : clients) {
			if (c.account != null) {
				in.add(c);
			}
		}
		return in;
	}

	private static Element el(String name, Object text) {
		return new Element(name).setText(text == null ? "" : text.toString());
	}

	private static long parseId(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---- plumbing ----

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	private static void daemon(Runnable work) {
		Thread t = new Thread(work);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
