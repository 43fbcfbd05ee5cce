package au.com.rallaNo.util;

import android.content.Context;
import android.text.TextUtils;

import au.com.rallaNo.Serializer.SpeakerSerializer;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Speaker;

import java.util.ArrayList;

public class EntityHelper {

	/**
	 * The user types chosen by the user, stored as comma-separated ids. Null when none are stored,
	 * which the serializers read as every user type.
	 */
	public static ArrayList<Integer> GetUserTypes(Context context) {
		String stored = SharedPreferenceHelper.GetString(context, Constants.spKey.selectedUserTypes);
		if (TextUtils.isEmpty(stored))
			return null;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String id : stored.split(","))
			ids.add(Integer.valueOf(id.trim()));
		return ids;
	}

	/**
	 * The speakers with these ids, in the order of the list. Ids without a speaker are skipped.
	 */
	public static ArrayList<Speaker> GetSpeakersByIdList(Context context, ArrayList<Integer> ids) {
		ArrayList<Speaker> speakers = new ArrayList<Speaker>();
		if (ids == null)
			return speakers;
		for (Integer id : ids) {
			Speaker speaker = SpeakerSerializer.getSpeaker(context, id);
			if (speaker != null)
				speakers.add(speaker);
		}
		return speakers;
	}

	/**
	 * Start to end time, e.g. "9:00 AM - 10:30 AM". When sessions are shown by days, start to end
	 * day instead, or just the day when both fall on the same day.
	 */
	public static String getSessionTime(Session session) {
		if (Utils.isDaysRatherThanDateAndTime) {
			String start = Utils.formatDate(session.StartDateTime);
			String end = Utils.formatDate(session.EndDateTime);
			return start.equals(end) ? start : start + " - " + end;
		}
		return Utils.formatTime(session.StartDateTime) + " - " + Utils.formatTime(session.EndDateTime);
	}
}
