/*
 * Callbacks through which a session reports changes to users, games, chat, toasts and its
 * connection; most calls come from the session's socket-reading thread.
 */
package com.galvitix.mbilliard.online;

public interface GameServerSessionListener {
  void removeUser(UserInfo userInfo);

  void removeGame(GameInfo gameInfo);

  void showToast(String message, int duration);

  void gameChanged(GameInfo game);

  void addGame(GameInfo gameInfo);

  void gameJoined(GameInfo gameInfo, String role);

  void addUser(UserInfo user);

  void chatMessageReceived();

  void connectionStateChanged(GameServerSessionState state);

  void gameOverMessageReceived(String winer, String looser);
}
