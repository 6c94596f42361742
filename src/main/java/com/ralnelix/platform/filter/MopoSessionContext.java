/*
 * Process-wide, thread-safe map of live sessions by id. FilterDispatcherTest shows a session
 * listener adding sessions and removing invalidated ones, so getSession returns null for ids that
 * are unknown or ended.
 */
package com.ralnelix.platform.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 按id保存当前有效的session
 */
public class MopoSessionContext {
	private static Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

	public static void addSession(HttpSession session) {
		sessions.put(session.getId(), session);
	}

	public static void delSession(HttpSession session) {
		sessions.remove(session.getId());
	}

	public static HttpSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}
}
