package au.com.rallaNo.util;

import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Speaker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Comparators {

	/**
	 * Sessions that share one group name on one date. SessionGroupService fills sessions and sets
	 * startTime and timeRange.
	 */
	public static class GroupSession {
		public String groupName;
		public String timeRange;
		public Date startTime;
		public ArrayList<Session> sessions = new ArrayList<Session>();

		public GroupSession(String groupName) {
			this.groupName = groupName;
		}
	}

	/**
	 * Ascending SortOrder.
	 */
	public static final Comparator<Session> SessionSortOrderComparator = new Comparator<Session>() {
		@Override
		public int compare(Session s1, Session s2) {
			return s1.SortOrder < s2.SortOrder ? -1 : (s1.SortOrder == s2.SortOrder ? 0 : 1);
		}
	};

	/**
	 * Orders lone sessions and session groups together by start time, a session by its own start and
	 * a group by its earliest session's start. A null start sorts first.
	 */
	public static final Comparator<Object> CustomGroupComparator = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			Date d1 = startOf(o1);
			Date d2 = startOf(o2);
			if (d1 == null || d2 == null)
				return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
			return d1.compareTo(d2);
		}

		private Date startOf(Object o) {
			if (o instanceof Session)
				return ((Session) o).StartDateTime;
			if (o instanceof GroupSession)
				return ((GroupSession) o).startTime;
			return null;
		}
	};

	/**
	 * Speakers by name, ignoring case.
	 */
	public static final Comparator<Speaker> SpeakerNameComparator = new Comparator<Speaker>() {
		@Override
		public int compare(Speaker s1, Speaker s2) {
			return s1.name.compareToIgnoreCase(s2.name);
		}
	};
}
