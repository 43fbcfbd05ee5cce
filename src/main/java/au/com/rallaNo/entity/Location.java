/*
 * Location record that holds the sessions attached to it, creating the list on first add, and
 * finds the session running now.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class Location {
	public int Id;
	public String Name;
	public String Description;
	public String ImgUrl;
	public int MapId;
	public int SortOrder;
	public int PinX;
	public int PinY;
	public String Direction;

	public ArrayList<Session> Sessions;

	public void AddSession(Session session) {
		if (Sessions == null)
			Sessions = new ArrayList<Session>();

		Sessions.add(session);
	}

	public void deleteSessions() {
		if (Sessions != null)
			Sessions.clear();
	}

	/**
	 * Returns the first session, in the order added, whose isSessionOnNow is true, or null when
	 * there is none or no list yet.
	 */
	public Session getOnNowSessions() {
		if (Sessions == null)
			return null;

		ArrayList<Session> onNowList = new ArrayList<Session>();
		for (Session s : Sessions) {
			if (s.isSessionOnNow()) {
				onNowList.add(s);
			}
		}
		return onNowList.size() > 0 ? onNowList.get(0) : null;
	}
}
