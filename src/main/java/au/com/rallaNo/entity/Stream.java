/*
 * Groups sessions under one stream, alongside display fields and a colour code. Two streams count
 * as the same stream when their Ids match.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class Stream {
    public int Id;
    public String name;
    public String Description;
    public String ImageUrl;
    public String ColorHexCode;
    public int SortOrder;

    public ArrayList<Session> Sessions;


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
     * Returns every running session in list order. The result is an empty list, never null, when
     * there are none or Sessions is null.
     */
    public ArrayList<Session> getOnNowSessions() {
        ArrayList<Session> onnowList = new ArrayList<Session>();
        if (Sessions == null) {
            return onnowList;
        }
        for (Session s : Sessions) {
            if (s.isSessionOnNow()) {
                onnowList.add(s);
            }
        }

        return onnowList;
    }

    /**
     * Equality uses only Id, so two Stream objects with Id 4 but different names are equal. The
     * getClass check means a subclass instance never equals a plain Stream.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Stream other = (Stream) obj;
        if (this.Id != other.Id) {
            return false;
        }
        return true;
    }

    /**
     * Matches equals by hashing on Id alone.
     */
    @Override
    public int hashCode() {
        return Id;
    }
}
