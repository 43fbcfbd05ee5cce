/*
 * Groups the sessions held in one room, with its map pin position and display fields, and picks
 * one session that is running now from that list.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class Room {
    public int Id;

    public int MapId;
    public int PinX;
    public int PinY;

    public String Name;
    public String Description;
    public String Direction;
    public int SortOrder;

    public ArrayList<Session> Sessions;

    /**
     * The list is created on the first add, so Sessions stays null until then.
     */
    public void AddSession(Session session) {
        if (Sessions == null) {
            Sessions = new ArrayList<Session>();
        }

        Sessions.add(session);
    }

    public void deleteSessions(){
        if (Sessions != null) {
            Sessions.clear();
        }
    }

    /**
     * Returns the first running session in list order, or null when the list is null or nothing is
     * running.
     */
    public Session getOnNowSessions() {
        if (Sessions == null) {
            return null;
        }
        ArrayList<Session> onnowList = new ArrayList<Session>();
        for (Session s : Sessions) {
            if (s.isSessionOnNow()) {
                onnowList.add(s);
            }
        }

        return onnowList.size() > 0? onnowList.get(0) : null;
    }
}
