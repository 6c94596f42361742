/*
 * Passes container session events to MopoSessionContext, adding each session when it is created
 * and removing it when it is destroyed.
 */
package com.ralnelix.platform.filter;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class MopoSessionListener implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent hse) {
		MopoSessionContext.addSession(hse.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent hse) {
		HttpSession session = hse.getSession();
		MopoSessionContext.delSession(session);
	}

}
