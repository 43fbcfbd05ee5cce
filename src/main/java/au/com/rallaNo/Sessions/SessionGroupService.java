/*
 * Turns a flat session list into two parallel lists for a two-level display: header objects in
 * getGroupList and their children at the same index in getTwoLevelsSessionList. GenSessionGroups
 * buckets sessions by formatted start date. Within each date it splits sessions into lone sessions
 * and named groups, gives each group a time span and sorted members, and orders the mix with
 * CustomGroupComparator. Both getters return null until GenSessionGroups has run, and every call
 * rebuilds both lists from the list given to the constructor.
 */
package au.com.rallaNo.Sessions;

import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Comparators;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SessionGroupService {
    private ArrayList<Object> groupList;
    private ArrayList<ArrayList<Session>> twoLevelsSessionList;

    private ArrayList<Session> sessions;

    public ArrayList<Object> getGroupList() {
        return groupList;
    }

    public ArrayList<ArrayList<Session>> getTwoLevelsSessionList() {
        return twoLevelsSessionList;
    }

    /**
     * Only the reference is kept, so the list's contents are read when GenSessionGroups runs.
     */
    public SessionGroupService(ArrayList<Session> sessions) {
        this.sessions = sessions;
    }

    /**
     * Each groupList entry, with or without date labels, has its children at the same index in
     * twoLevelsSessionList. Date labels and lone sessions get an empty list, and a group gets its
     * sessions.
     */
    public void GenSessionGroups(boolean includeDateLabels) {
        ArrayList<String> dateLabels = new ArrayList<String>();
        ArrayList<ArrayList<Session>> tmpSessionList = new ArrayList<ArrayList<Session>>();

        // After this call, dateLabels.get(i) and tmpSessionList.get(i) describe the same date.
        genDateLabels(dateLabels, tmpSessionList);

        groupList = new ArrayList<Object>();
        twoLevelsSessionList = new ArrayList<ArrayList<Session>>();

        for (int i = 0; i < dateLabels.size(); ++i) {
            Session.DateLabel label = new Session.DateLabel();
            label.dateString = dateLabels.get(i);
            // With labels excluded, the label is built but dropped, and headers for all dates
            // follow one another with no separators.
            if (includeDateLabels) {
                groupList.add((Object) label);
                twoLevelsSessionList.add(new ArrayList<Session>());
            }

            //For one date labels, group sessions
            ArrayList<Session> sessionsInDate = tmpSessionList.get(i);
            ArrayList<Object> groups = GetGroupSession(sessionsInDate);

            for(Object obj : groups)
            {
                // GetGroupSession returns only Session and GroupSession objects, so exactly one
                // branch matches each entry.
                if(obj instanceof Comparators.GroupSession)
                {
                    Comparators.GroupSession group = (Comparators.GroupSession)obj;
                    Session.GroupType groupType = new Session.GroupType();
                    groupType.typeName = group.groupName;
                    groupType.dateRange = group.timeRange;
                    groupList.add((Object) groupType);

                    // The group's own list becomes the child list, so its sorted order is what the
                    // display shows.
                    twoLevelsSessionList.add(group.sessions);
                }
                if(obj instanceof Session)
                {
                    groupList.add(obj);
                    twoLevelsSessionList.add(new ArrayList<Session>());
                }
            }
        }
    }

    /**
     * Sets startTime to the earliest start and timeRange to the earliest start and latest end,
     * formatted and joined by a hyphen. For example, members running 9:00-10:00 and 9:30-11:00
     * give a start of 9:00 and a range of 9:00 to 11:00. A null or empty list returns the group
     * unchanged.
     */
    private  Comparators.GroupSession findTimeRange(Comparators.GroupSession group)
    {
        ArrayList<Session> sessions = group.sessions;
        if(sessions==null || sessions.size() == 0)
        {
            return group;
        }

        // Sessions in the same group have the same date.  Find minimum of start time and maximum of end time.
        Date minTime = sessions.get(0).StartDateTime;
        Date maxTime = sessions.get(0).EndDateTime;
        for (Session ss : sessions) {
            if (ss.StartDateTime.before(minTime)) {
                minTime = ss.StartDateTime;
            }

            if (ss.EndDateTime.after(maxTime)) {
                maxTime = ss.EndDateTime;
            }
        }
        group.startTime = minTime;
        group.timeRange = String.format("%s-%s", Utils.formatTime(minTime), Utils.formatTime(maxTime));
        return group;
    }

    /**
     * Dates appear in the order their first session occurs. For example, start dates A, B, A give
     * labels [A, B] with lists [[s1, s3], [s2]].
     */
    private void genDateLabels(ArrayList<String> dateLabels, ArrayList<ArrayList<Session>> tmpSessionList) {

        for (Session ss : sessions) {
            String dateStr = Utils.formatDate(ss.StartDateTime);
            if (!dateLabels.contains(dateStr)) {
                dateLabels.add(dateStr);
                tmpSessionList.add(new ArrayList<Session>());
            }

            // The label was added just above if it was missing, so idx is never negative here.
            int idx = dateLabels.indexOf(dateStr);
            if (idx >= 0) {
                tmpSessionList.get(idx).add(ss);
            }
        }
    }

    /**
     * Splits one date's sessions into lone sessions and groups keyed by group name. A session
     * listing several group names joins each of those groups, so it can appear more than once.
     */
    private ArrayList<Object> GetGroupSession(ArrayList<Session> sessions) {
        ArrayList<String> typeNameLists = new ArrayList<String>();
        ArrayList<Comparators.GroupSession> groupList = new ArrayList<Comparators.GroupSession>();
        ArrayList<Session> groupLevelSessions = new ArrayList<Session>();
        for (Session ss : sessions) {
            // A null or empty SessionGroup makes the session a lone entry rather than a group
            // member.
            if (ss.SessionGroup == null || ss.SessionGroup.size() == 0) {
                groupLevelSessions.add(ss);
            } else {
                for (String groupName : ss.SessionGroup) {
                    if (!typeNameLists.contains(groupName)) {
                        typeNameLists.add(groupName);
                        Comparators.GroupSession group = new Comparators.GroupSession(groupName);
                        groupList.add(group);
                    }

                    int idx = typeNameLists.indexOf(groupName);
                    if (idx >= 0) {
                        groupList.get(idx).sessions.add(ss);
                    }
                }
            }
        }

        for(Comparators.GroupSession group : groupList)
        {
            // findTimeRange changes the group in place, so reassigning the loop variable has no
            // further effect.
            group = findTimeRange(group);
            Collections.sort(group.sessions, Comparators.SessionSortOrderComparator);
        }

        ArrayList<Object> groups = new ArrayList<Object>();

        // Lone sessions come first, then groups in first-seen order. The final sort by
        // CustomGroupComparator sets how the two kinds interleave.
        Collections.sort(groupLevelSessions, Comparators.SessionSortOrderComparator);
        groups.addAll(groupLevelSessions);
        groups.addAll(groupList);

        Collections.sort(groups, Comparators.CustomGroupComparator);

        return groups;
    }
}
