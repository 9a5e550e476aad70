/*
 * A CometD client extension that rewrites only outgoing non-meta messages whose data carries tid
 * "Move", adding a "clockms" entry to the nested move map; received messages and meta messages
 * pass through with true. The value is derived from the move's clock and, unless the clock is a
 * multiple of 600, from a digit computed by calculateMs over the game id, sequence number and
 * session id.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * Adds a "clockms" value to outgoing move messages.
 */
public class ClockMsExtension implements ClientSession.Extension, Constants {

	public boolean rcv(ClientSession session, Message.Mutable message) {
		return true;
	}

	public boolean rcvMeta(ClientSession session, Message.Mutable message) {
		return true;
	}

	public boolean send(ClientSession session, Message.Mutable message) {
		try {
			Map<String, Object> dataAsMap = message.getDataAsMap();
			String tid = (String) dataAsMap.get("tid");
			if ("Move".equals(tid)) {
				@SuppressWarnings({"unchecked"})
				Map<String, Object> move = (Map) dataAsMap.get("move");
				Long gid = (Long) move.get("gid");
				Integer seq = (Integer) move.get("seq");
				Long clock = (Long) move.get("clock");
				long clockMsUpdated;
				// A clock that divides evenly by 600 is simply scaled, e.g. 1200 gives 120000, and
				// calculateMs is skipped.
				if ((clock % 600) == 0) {
					clockMsUpdated = clock * 100;
				} else {
					// The clock is narrowed to int here, so calculateMs sees only its low 32 bits.
					clockMsUpdated = calculateMs(session.getId(), gid, seq, clock.intValue());
				}
				move.put("clockms", clockMsUpdated);
				message.setData(dataAsMap);
			}
		} catch (Exception x) {
			// malformed messages are sent unchanged
		}
		// Returning true on every path, including the swallowed ClassCastException or
		// NullPointerException from missing or mistyped fields, keeps the message from ever being
		// dropped.
		return true;
	}

	public boolean sendMeta(ClientSession session, Message.Mutable message) {
		return true;
	}

	/**
	 * Builds a string of game id, sequence number and client id, folds it into h, then returns
	 * clock * 100 plus ((clock * 2) % 10) * 10 plus h % 10; e.g. clock 1234 gives 123400 + 80 + (h
	 * % 10).
	 */
	private static Integer calculateMs(String clientId, Long gameId, int seq, int clock) {
		String s = gameId.longValue() + Integer.toString(seq) + clientId;
		int h = clock;
		for (int i = 0; i < s.length(); i++) {
			h = calculateMsPart(h, s, i);
		}
		return clock * 100 + clock * 2 % 10 * 10 + h % 10;
	}

	private static int calculateMsPart(int h, String s, int i) {
		// Both terms are multiplied by 255 and XORed before % 100, so h stays strictly between
		// -100 and 100 and a negative h can make the final digit negative.
		return (h * 255 ^ s.charAt(i) * 255) % 100;
	}
}
