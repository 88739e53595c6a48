package com.galvitix.mbilliard.online;

/**
 * One chat line; a null sender marks a server notice whose text is HTML.
 */
public class ChatMessage {
	public String sender;
	public String text;

	/**
	 * Both fields are stored as given, and neither is checked for null.
	 */
	public ChatMessage(String sender, String text) {
		this.sender = sender;
		this.text = text;
	}
}
