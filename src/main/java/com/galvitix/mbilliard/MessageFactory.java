/*
 * Builds the JDOM XML elements the client sends as protocol messages: login, lobby, invitation,
 * kick and game-lifecycle requests, plus in-game events. Game events are wrapped by
 * createMessageGameCustomMessage into a game_custom_message that carries the game id and a content
 * element. Server-wide payloads go through createMessageServerCustomMessage instead. Numbers and
 * booleans become text by string concatenation, and createElement is the shared helper that adds
 * text only when it is non-null. Every method is static and returns a new detached element tree.
 */
package com.galvitix.mbilliard;

import org.jdom2.Element;

public class MessageFactory {

	/**
	 * Produces a single login element with everything as attributes. The android attribute is
	 * always "true", while auth and country are added only when their arguments are non-null, so
	 * callers can omit them.
	 */
	public static Element createMessageLogin(String login, long uid, String platfrormSpecificId, String country) {
		Element msg = new Element("login");
		msg.setAttribute("name", login);
        msg.setAttribute("uid", ""+uid);
        msg.setAttribute("android", "true");
        if (platfrormSpecificId != null) {
            msg.setAttribute("auth", platfrormSpecificId);
        }
        if (country != null) {
            msg.setAttribute("country", country);
        }
		return msg;
	}

    /**
     * Wraps the payload as server_custom_message/content/payload. The payload must not already
     * have a parent, since JDOM refuses to add an element that is attached elsewhere.
     */
    public static Element createMessageServerCustomMessage(Element gameMessageXML) {
        Element msg = new Element("server_custom_message");
        Element cnt = new Element("content");
        cnt.addContent(gameMessageXML);
        msg.addContent(cnt);
        return msg;
    }

    /**
     * Wraps the payload for one game: a gameID child comes first, then a content element holding
     * the payload. For gameID 42 and a start payload, the result is a game_custom_message with
     * gameID text "42" and a content element containing an empty start element.
     */
    public static Element createMessageGameCustomMessage(long gameID, Element gameMessageXML) {
        Element msg = new Element("game_custom_message");
        msg.addContent(createElement("gameID", ""+gameID));
        Element cnt = new Element("content");
        cnt.addContent(gameMessageXML);
        msg.addContent(cnt);
        return msg;
    }

    /**
     * Server-wide chat: a chat element with a text child, wrapped as a server custom message
     * rather than a game one.
     */
    public static Element createServerChatMessage(String msgText) {
        Element chat = new Element("chat");
        chat.addContent(createElement("text", msgText));
        Element finalMsg = createMessageServerCustomMessage(chat);
        return finalMsg;
    }

    public static Element createPingMessage() {
        return new Element("ping");
    }
	
	public static Element createMessageGameJoin(long gameID, String role) {
		Element msg = new Element("game_join");
		msg.addContent(createElement("gameID", ""+gameID));
        msg.addContent(createElement("role", role));
		return msg;
	}
    public static Element createMessageGameStart(long gameID) {
        // Passing null text leaves start empty; it reaches the server only inside the game
        // wrapper.
        Element startMsg = createElement("start", null);
        Element msg = createMessageGameCustomMessage(gameID, startMsg);
        return msg;
    }

    public static Element createGameChatMessage(long gameId, String txt) {
        Element chat = createElement("chat", null);
        chat.addContent(createElement("text", txt));
        Element msg = createMessageGameCustomMessage(gameId, chat);
        return msg;
    }

    public static Element createGameErrorMessage(long gameId, String txt) {
        Element error = createElement("error", null);
        error.addContent(createElement("text", txt));
        Element msg = createMessageGameCustomMessage(gameId, error);
        return msg;
    }

	public static Element createMessageGameExit(long gameID) {
        // Unlike game events, exit and join are sent as top-level elements with gameID as a child,
        // not wrapped in game_custom_message.
        Element msg = createElement("game_exit", null);
		msg.addContent(createElement("gameID", ""+gameID));
		return msg;
	}

    public static Element createMessageGameCreate(boolean privateGame) {
        Element msg = createElement("game_create", null);
        // The boolean becomes the text "true" or "false".
        msg.setAttribute("private", ""+privateGame);

        return msg;
    }

    public static Element createMessageInvitationSend(long userID, boolean privateGame) {
        Element message = createElement("invitation_send", null);
        message.setAttribute("private", ""+privateGame);

        message.addContent(createElement("userID", ""+userID));
        return message;
    }

    /**
     * Here the user id is an attribute, whereas the invitation messages carry it as a userID child
     * element.
     */
    public static Element createMessageKickUser(long userID, boolean blockAccount) {
        Element message = createElement("kick_user", null);
        message.setAttribute("block", ""+blockAccount);
        message.setAttribute("userID", "" + userID);
        return message;
    }

    public static Element createMessageInvitationAccept(long userID) {
        Element message = createElement("invitation_accept", null);
        message.addContent(createElement("userID", ""+userID));
        return message;
    }

    public static Element createMessageInvitationReject(long userID) {
        Element message = createElement("invitation_reject", null);
        message.addContent(createElement("userID", ""+userID));
        return message;
    }

    public static Element createMessageInvitationCancel(long userID) {
        Element message = createElement("invitation_cancel", null);
        message.addContent(createElement("userID", ""+userID));
        return message;
    }

    /**
     * Coordinates i and j are written in Java's double-to-string form, so 0.5 becomes "0.5". The
     * move number goes in the id child and timeout goes in as an attribute.
     */
    public static Element createMessageMoveMade(double i, double j, int moveNo, long gameId, boolean timeout) {
        Element moveEl = createElement("move", null);
        moveEl.addContent(createElement("i", "" + i));
        moveEl.addContent(createElement("j", "" + j));
        moveEl.addContent(createElement("id", "" + moveNo));
        moveEl.setAttribute("timeout", "" + timeout);
        Element msg = createMessageGameCustomMessage(gameId, moveEl);
        return msg;
    }

    public static Element createMessageChangeFinalHole(int holeIndex, long gameId) {
        Element finalHoleEl = createElement("changefinalhole", null);
        finalHoleEl.addContent(createElement("holeIndex", "" + holeIndex));
        Element msg = createMessageGameCustomMessage(gameId, finalHoleEl);
        return msg;
    }

    /**
     * upadnute and nastolu are concatenated with "", so a null one becomes the text "null".
     * firstHit is the only part omitted when null.
     */
    public static Element createMessageMoveFinished(int moveNo, long gameId, String upadnute, String nastolu, String firstHit) {
        Element moveEl = createElement("movefinished", null);
        moveEl.addContent(createElement("id", "" + moveNo));
        moveEl.addContent(createElement("upadnute", "" + upadnute));
        moveEl.addContent(createElement("ballsOnTable", "" + nastolu));
        if (firstHit != null) {
            moveEl.addContent(createElement("firstHit", "" + firstHit));
        }
        Element msg = createMessageGameCustomMessage(gameId, moveEl);
        return msg;
    }

    /**
     * Stick motion is sent as the attributes rot, sx and sy on a stickmotion element inside the
     * game wrapper.
     */
    public static Element createMessageStickMoved(long gameId, double rot, double sx, double sy) {
        Element moveEl = createElement("stickmotion", null);
        moveEl.setAttribute("rot", "" + rot);
        moveEl.setAttribute("sx", "" + sx);
        moveEl.setAttribute("sy", "" + sy);
        Element msg = createMessageGameCustomMessage(gameId, moveEl);
        return msg;
    }

    public static Element createMessageWhiteMoved(long gameId, double sx, double sy) {
        Element moveEl = createElement("whitemoved", null);
        moveEl.setAttribute("sx", "" + sx);
        moveEl.setAttribute("sy", "" + sy);
        Element msg = createMessageGameCustomMessage(gameId, moveEl);
        return msg;
    }



	/**
	 * Text is set only when non-null, so createElement(name, null) yields an empty element.
	 * Callers rely on this for container elements such as move and chat.
	 */
	public static Element createElement(String name, String text) {
		Element element = new Element(name);
        if (text != null) {
            element.setText(text);
        }
		return element;
	}
}
