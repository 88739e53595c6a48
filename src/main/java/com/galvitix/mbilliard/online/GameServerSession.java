/*
 * Keeps one TCP connection to a game server, exchanging XML messages that each end with a zero
 * byte, and mirrors the server's lobby state (games, users, the last 30 chat lines) along with the
 * one game the user is in. The constructor connects at once through init, which starts a reading
 * thread running run and a pinger thread. run hands raw bytes to bytesReceived, which cuts them
 * into messages for messageReceived; that method dispatches each message by element name to a pm
 * handler, which updates the shared collections and notifies the optional listener. The server's
 * "ready" message triggers the login send, and "login_ok" completes it. A lost connection goes
 * through disconnected, which reports the change and then calls dispose to stop the threads and
 * close the socket.
 */
package com.galvitix.mbilliard.online;

import android.util.Log;
import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MessageFactory;
import com.galvitix.mbilliard.util.ByteArrayUtils;
import com.galvitix.mbilliard.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class GameServerSession implements Runnable {
  /**
   * Static, so it is shared by every session; setListener resets it to 0.
   */
  public static int roomSessionGamesStarted = 0;

  public String host = "";
  public int port = 2001;

  private Socket socket = null;
  private InputStream is = null;
  private OutputStream out = null;
  /**
   * Collects the bytes of the message being received until its terminating zero byte; it persists
   * across reads so that a message split over several reads is joined again.
   */
  private ByteArrayOutputStream bos = new ByteArrayOutputStream();
  private Thread readingThread = null;
  private Thread pingerThread = null;
  private GameServerSessionListener listener = null;

  /**
   * Copy-on-write sets let these be iterated while the reading thread adds and removes entries.
   */
  protected Set<GameInfo> games = new CopyOnWriteArraySet<GameInfo>();
  protected Set<UserInfo> users = new CopyOnWriteArraySet<UserInfo>();
  protected List<ChatMessage> chatMsgs = new CopyOnWriteArrayList<ChatMessage>();
  public MultiPlayerGame currentGame = null;
  protected String userName = null;
  protected long userId = 0;
  private String authToken = null;
  private boolean loggedIn = false;
  public GameServerSessionState state = GameServerSessionState.READY;
  /**
   * Time of the last non-ping send; Pinger measures the 300-second inactivity limit from it.
   */
  private long lastMsgSendTime = System.currentTimeMillis();

  /**
   * Terminator appended to every outgoing message; it is the same delimiter that bytesReceived
   * splits incoming data on.
   */
  byte[] zeroByte = new byte[] { 0 };
  private boolean running = true;

  /**
   * Connects before returning and throws if the socket cannot connect within 5 seconds; the
   * listener is still null here, so init's CONNECTING and CONNECTED changes reach no listener.
   */
  public GameServerSession(String host, int port, long userId, String userName, String authToken)
      throws Exception {
    this.host = host;
    this.port = port;
    this.userId = userId;
    this.userName = userName;
    this.authToken = authToken;

    init();
  }

  private void makeToast(String message, int duration) {
    if (listener != null) {
      listener.showToast(message, duration);
    }
  }

  /**
   * The streams are assigned before the threads start, so the first is.read in run and the first
   * ping always have a stream to use.
   */
  public void init() throws Exception {
    state = GameServerSessionState.CONNECTING;

    if (listener != null) {
      listener.connectionStateChanged(state);
    }
    SocketAddress sockaddr = new InetSocketAddress(host, port);
    socket = new Socket();

    socket.connect(sockaddr, 5000);

    is = socket.getInputStream();
    out = socket.getOutputStream();

    state = GameServerSessionState.CONNECTED;
    connected();

    readingThread = new Thread(this);
    readingThread.start();
    pingerThread = new Thread(new Pinger());
    pingerThread.start();
  }

  /**
   * Installing a listener also resets the shared roomSessionGamesStarted counter.
   */
  public void setListener(GameServerSessionListener listener) {
    this.listener = listener;

    // clear this static game counter
    roomSessionGamesStarted = 0;
  }

  /**
   * Pings leave lastMsgSendTime unchanged, so the pinger's own traffic never keeps an unattended
   * session alive. Any failure is printed and swallowed, so a caller never learns that a write
   * failed. Login goes out unencoded, while pings and game exits are encoded with
   * MultiPlayerUtil.encodeStr.
   */
  public void sendMessage(Element msg, boolean encodeMessage) {
    try {
      if (!msg.getName().equals("ping")) {
        lastMsgSendTime = System.currentTimeMillis();
      }

      String messageStr = XMLUtil.xmlElementToString(msg);

      Log.d("GameServerSession", "Sending message (encoded=" + encodeMessage + "): " + msg.getName());

      if (encodeMessage) {
        messageStr = MultiPlayerUtil.encodeStr(messageStr);
      }

      // For example, a 5-byte message is sent as 6 bytes, the last one being zero.
      byte[] bytesToSend = ByteArrayUtils.concatArrays(messageStr.getBytes(), zeroByte);
      IOUtils.write(bytesToSend, out);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The game exit message is sent before the streams close so that the server still receives it.
   * Closing the socket makes the blocked read in run fail, which ends the reading loop through
   * disconnected.
   */
  public void dispose() {
    discardCurrentGame();

    if (readingThread != null && readingThread.isAlive()) {
      readingThread.interrupt();
    }
    if (pingerThread != null && pingerThread.isAlive()) {
      pingerThread.interrupt();
    }

    if (is != null) {
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(out);
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // ignore
      }
    }

  }

  @Override
  public void run() {
    // A single read may hold part of a message or several whole messages; bytesReceived handles
    // both cases.
    byte[] buffer = new byte[512];

    while (running) {
      try {
        int dataLength = is.read(buffer);

        // read returns -1 when the server closes the connection, and that is handled the same way
        // as an I/O error.
        if (dataLength != -1) {
          // Only the bytes actually read are copied; a 37-byte read gives a 37-byte array.
          byte[] b = ByteArrayUtils.arraySubset(buffer, 0, dataLength);
          bytesReceived(b);
        } else {
          running = false;
          disconnected();
        }
      } catch (IOException e) {
        running = false;
        disconnected();
        e.printStackTrace();
      }
    }
  }

  /**
   * Bytes are decoded as UTF-8 only once a message is complete, so a multi-byte character split
   * across two reads is not broken. Example: the bytes 'a','b',0,'c' dispatch "ab" and leave 'c'
   * in bos for the next read.
   */
  private void bytesReceived(byte[] data) throws UnsupportedEncodingException {
    String msg;

    for (byte b : data) {
      if (b == 0) {
        msg = bos.toString("UTF-8");
        messageReceived(msg);

        bos.reset();
      } else {
        bos.write(b);
      }
    }
  }

  public void connected() {
    if (listener != null) {
      listener.connectionStateChanged(state);
    }
  }

  /**
   * The current game is told before dispose runs, because dispose discards that game and sets
   * currentGame to null.
   */
  public void disconnected() {
    state = GameServerSessionState.DISCONNECTED;

    if (listener != null) {
      listener.connectionStateChanged(state);
    }

    if (currentGame != null) {
      currentGame.disconnected();
    }

    dispose();
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  /**
   * Everything up to and including the first '#' is dropped as a header; with no '#', indexOf
   * gives -1 and the whole string is parsed. For example, "h#<ready/>" yields <ready/>. Every
   * exception, from parsing or from a handler, is printed and swallowed, because run catches only
   * IOException and an escaping runtime exception would end the reading thread.
   */
  public void messageReceived(String xml) {
    Element el;
    try {
      int msgHeaderSeparatorIndex = xml.indexOf("#");
      String msg = xml.substring(msgHeaderSeparatorIndex + 1);

      el = XMLUtil.stringToXMLElement(msg);
      String msgName = el.getName();
      if (msgName.equals("login_ok")) {
        pmLoginOK();
      } else if (msgName.equals("game_custom_message")) {
        pmCustomGameMessage(el);
      } else if (msgName.equals("game_joined")) {
        pmGameJoined(el);
      } else if (msgName.equals("server_user_list")) {
        pmServerUserList(el);
      } else if (msgName.equals("server_user_joined")) {
        pmServerUserJoined(el);
      } else if (msgName.equals("server_user_left")) {
        pmServerUserLeft(el);
      } else if (msgName.equals("server_custom_message")) {
        pmServerCustomMessage(el);
      } else if (msgName.equals("game_list")) {
        pmGameList(el);
      } else if (msgName.equals("game_created")) {
        pmGameCreated(el);
      } else if (msgName.equals("game_changed")) {
        pmGameChanged(el);
      } else if (msgName.equals("game_removed")) {
        pmGameRemoved(el);
      } else if (msgName.equals("server_full")) {
        pmServerFull();
      } else if (msgName.equals("login_name_in_use")) {
        pmLoginNameInUse();
      } else if (msgName.equals("ready")) {
        pmReady();
      } else if (msgName.equals("no_coins")) {
        pmNoCoins();
      } else if (msgName.equals("login_failed")) {
        pmLoginFailed();
      } else if (msgName.equals("invitation_received")) {
        pmInvitationReceived();
      } else if (msgName.equals("invitation_rejected")) {
        pmInvitationRejected();
      } else if (msgName.equals("invitation_canceled")) {
        pmInvitationCanceled();
      } else if (msgName.equals("invitation_accepted")) {
        pmInvitationAccepted();
      } else if (msgName.equals("tournament_round_finish")) {
        pmTournamentRoundFinished();
      } else {
        System.out.println("Unknown message received: " + msgName);
      }
    } catch (JDOMException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The game is told first, and then the user sees a long toast saying they have no tokens.
   */
  private void pmNoCoins() {
    if (currentGame != null) {
      currentGame.pmNoCoins();
    }

    if (listener != null) {
      listener.showToast(MBilliard.getL18nString(R.string.multiplayer_no_tokens),
          Toast.LENGTH_LONG);
    }
  }

  /**
   * Every 10 seconds this sends a ping. It disposes the session instead when no UI is attached and
   * no non-ping message has been sent for 300 s; for example, with no listener, no game and the
   * last send 301 s ago, the session is disposed. The loop ends once run clears running after the
   * socket closes.
   */
  class Pinger implements Runnable {
    private int waitForUITimeoutInSeconds = 300;

    @Override
    public void run() {
      while (running) {
        // if we don't have UI attached then dispose all
        boolean uiAttached = listener != null || (currentGame != null && currentGame.isUIAttached());

        if (!uiAttached && System.currentTimeMillis() - lastMsgSendTime > waitForUITimeoutInSeconds * 1000) {
          dispose();
          Log.d("GameServerSession", "Disposed session due to inactivity.");
        } else {
          sendMessage(MessageFactory.createPingMessage(), true);
        }

        try {
          Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
          // ignore
        }

      }
    }
  }

  /**
   * Tells the server the user left the game, by its id, before disposing the local game. Joining
   * another game and dispose both call this.
   */
  public void discardCurrentGame() {
    if (currentGame != null) {
      Element msg = MessageFactory.createMessageGameExit(currentGame.getData().id);
      sendMessage(msg, true);

      currentGame.dispose();
      currentGame = null;
    }
  }

  private void pmGameRemoved(Element el) {
    long gameId = Long.parseLong(el.getChildText("gameID"));

    // A key built from the id alone with an empty name; whether the removal matches depends on
    // GameInfo's equality.
    GameInfo gameInfo = new GameInfo(gameId, "");
    games.remove(gameInfo);
    if (listener != null) {
      listener.removeGame(gameInfo);
    }
  }

  /**
   * The current game's data is replaced only when the ids match.
   */
  private void pmGameChanged(Element el) {
    Element gmEl = el.getChild("game");

    try {
      GameInfo game = elToGame(gmEl);
      if (currentGame != null && currentGame.getData() != null) {
        if (game.id == currentGame.getData().id) {
          currentGame.setData(game);
        }
      }

      // Remove and then add is needed because Set.add keeps an equal element that is already
      // present; a change for a game that is not in the set is still passed to the listener but
      // not added to the set.
      if (games.remove(game)) {
        games.add(game);
      }

      if (listener != null) {
        listener.gameChanged(game);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void pmServerUserLeft(Element el) {
    long usrId = Long.parseLong(el.getChild("user").getChildText("id"));
    UserInfo userInfo = new UserInfo(usrId, "");
    users.remove(userInfo);

    if (listener != null) {
      listener.removeUser(userInfo);
    }
  }

  private void pmLoginFailed() {
    makeToast(MBilliard.getL18nString(R.string.multiplayer_login_failed), Toast.LENGTH_LONG);
  }

  /**
   * The server's "ready" message is what starts the login, using the credentials given to the
   * constructor.
   */
  private void pmReady() {
    state = GameServerSessionState.LOGGING_IN;

    if (listener != null) {
      listener.connectionStateChanged(state);
    }

    Element msg = MessageFactory.createMessageLogin(userName, userId, authToken, null);
    sendMessage(msg, false);
  }

  private void pmLoginNameInUse() {
    makeToast(MBilliard.getL18nString(R.string.multiplayer_login_username_taken),
        Toast.LENGTH_LONG);
  }

  private void pmServerFull() {
    makeToast(MBilliard.getL18nString(R.string.multiplayer_room_full), Toast.LENGTH_LONG);
  }

  private void pmServerUserJoined(Element el) {
    Element userEl = el.getChild("user");
    long userID = Long.parseLong(userEl.getChildText("id"));

    String userName = userEl.getChildText("name");

    UserInfo user = new UserInfo(userID, userName);
    // The set ignores a duplicate user, but the listener is still told about it.
    users.add(user);

    if (listener != null) {
      listener.addUser(user);
    }
  }

  private void pmTournamentRoundFinished() {
    // TODO implement

  }

  private void pmInvitationAccepted() {
    // TODO implement
  }

  private void pmInvitationCanceled() {
    // TODO implement
  }

  private void pmInvitationRejected() {
    // TODO implement
  }

  private void pmInvitationReceived() {
    // TODO implement
  }

  private void pmLoginOK() {
    loggedIn = true;
    state = GameServerSessionState.LOGGED_IN;

    if (listener != null) {
      listener.connectionStateChanged(state);
    }
  }

  /**
   * The local variable users hides the field, so the field is reached through this.users.
   */
  private void pmServerUserList(Element el) {
    Element users = el.getChild("users");

    for (Element usrEl : users.getChildren()) {
      long id = Long.parseLong(usrEl.getChildText("id"));

      String userName = usrEl.getChildText("name");

      UserInfo user = new UserInfo(id, userName);
      this.users.add(user);

      if (listener != null) {
        listener.addUser(user);
      }
    }
  }

  /**
   * Messages for any game other than the current one are dropped.
   */
  private void pmCustomGameMessage(Element el) {
    long gameID = Long.parseLong(el.getChildText("gameID"));

    if (currentGame != null && currentGame.getData() != null) {
      if (currentGame.getData().id == gameID) {
        Element msg = el.getChild("content");
        currentGame.gameMessageReceived(msg);
      }
    }
  }

  /**
   * A game that fails to parse aborts the join before anything changes; otherwise the previous
   * game is left on the server and disposed before the new one replaces it.
   */
  private void pmGameJoined(Element el) {
    try {
      Element gmEl = el.getChild("game");
      GameInfo gameInfo = elToGame(gmEl);
      String role = el.getChildText("role");

      discardCurrentGame();

      currentGame = new MultiPlayerGame(this, gameInfo);

      if (listener != null) {
        listener.gameJoined(gameInfo, role);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each direct child is one game, and a malformed entry is skipped without stopping the rest.
   */
  private void pmGameList(Element el) {
    List<Element> games = el.getChildren();

    for (Element gmEl : games) {
      try {
        GameInfo game = elToGame(gmEl);
        this.games.add(game);

        if (listener != null)
          listener.addGame(game);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Only the first child of content is read. A chat becomes a line with its sender; a game_over
   * becomes an HTML line with no sender. With 30 lines stored, a 31st line evicts the oldest. The
   * listener is notified for every server custom message, including kinds that add nothing.
   */
  private void pmServerCustomMessage(Element el) {
    Element msg = el.getChild("content").getChildren().get(0);
    String msgName = msg.getName();
    if ("chat".equals(msgName)) {
      String sender = msg.getChild("sender").getChildText("name");
      String txt = msg.getChildText("text");
      chatMsgs.add(new ChatMessage(sender, txt));
    } else if ("game_over".equals(msgName)) {

      String winer = msg.getAttributeValue("winner");
      String looser = msg.getAttributeValue("looser");
      // Escaping keeps names that contain characters such as < or & from being read as markup.
      String txt = "<span><font color='#009900'>" + StringEscapeUtils.escapeHtml4(winer)
          + "</font> beat <font color='#009900'>"
          + StringEscapeUtils.escapeHtml4(looser) + "</font></span>";
      chatMsgs.add(new ChatMessage(null, txt));
    }

    // save at most 30 chat messages
    while (chatMsgs.size() > 30) {
      chatMsgs.remove(0);
    }

    if (listener != null)
      listener.chatMessageReceived();

  }

  private void pmGameCreated(Element el) {
    try {
      Element gmEl = el.getChild("game");
      GameInfo gameInfo = elToGame(gmEl);
      this.games.add(gameInfo);

      if (listener != null)
        listener.addGame(gameInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A missing properties child, id attribute or private attribute raises a NullPointerException,
   * and a value that cannot be converted raises a JDOM conversion exception. Empty player and
   * country values become null. twoPlayersSameIp is true only for the exact text "true".
   */
  public static GameInfo elToGame(Element gmEl) throws Exception {
    Element props = gmEl.getChild("properties");

    long id = gmEl.getAttribute("id").getLongValue();
    String name = gmEl.getAttributeValue("name");

    GameInfo game = new GameInfo(id, name);

    game.player1 = props.getAttributeValue("player1");
    game.player2 = props.getAttributeValue("player2");

    game.player1Country = props.getAttributeValue("player1Country");
    game.player2Country = props.getAttributeValue("player2Country");

    game.privateGame = props.getAttribute("private").getBooleanValue();

    game.player1 = "".equals(game.player1) ? null : game.player1;
    game.player2 = "".equals(game.player2) ? null : game.player2;

    game.player1Country = "".equals(game.player1Country) ? null : game.player1Country;
    game.player2Country = "".equals(game.player2Country) ? null : game.player2Country;
    game.twoPlayersSameIp = gmEl.getAttributeValue("twoPlayersSameIp") != null
        && gmEl.getAttributeValue("twoPlayersSameIp").equals("true");

    return game;
  }
}
