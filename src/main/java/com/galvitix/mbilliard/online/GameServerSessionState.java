/*
 * Stages of a session's connection, from READY through login to DISCONNECTED.
 */
package com.galvitix.mbilliard.online;

public enum GameServerSessionState {
  READY, CONNECTING, CONNECTED, LOGGING_IN, LOGGED_IN, DISCONNECTED
}
