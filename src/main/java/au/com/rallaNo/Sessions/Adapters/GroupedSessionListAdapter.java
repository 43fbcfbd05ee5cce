/*
 * Drives an expandable session list whose top level mixes whole sessions, collapsible group
 * headers and date labels, with each header's sessions as its children. groupList and
 * groupedSessionList are parallel: the group at index g owns the children list at the same index,
 * so both must be replaced together through setDataList. Session group rows and every child row
 * are built by getSessionView, which picks one of two layouts from the portal version in Globals
 * and the portal_img_style resource flag. Tapping a session row opens SessionDetailFragment for
 * its Id.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.SessionDetailFragment;
import au.com.rallaNo.comms.VolleySingleton;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Date;

public class GroupedSessionListAdapter extends BaseExpandableListAdapter {

	private ArrayList<Object> groupList;
	private ArrayList<ArrayList<Session>> groupedSessionList;
	private Context context;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;
	/**
	 * When true, a session's stream shows as a 2-pixel coloured strip instead of its name.
	 */
	private boolean hideStreamName;
	/**
	 * Selects favouriteDurations instead of durations when the portal version is not 1.
	 */
	private boolean isShowFavourite;
	/**
	 * Shared Volley image loader used for session thumbnails in the image-style layout.
	 */
	private ImageLoader mImageLoader;

	public GroupedSessionListAdapter(ArrayList<Object> groups,
			ArrayList<ArrayList<Session>> list, Context ctx,
			FragmentManager fragmentMgr, boolean hideStreamFilter,
			boolean isShowFavourite) {
		this.groupList = groups;
		this.groupedSessionList = list;
		this.context = ctx;
		this.fragmentMgr = fragmentMgr;
		this.hideStreamName = hideStreamFilter;
		inflater = LayoutInflater.from(ctx);
		this.isShowFavourite = isShowFavourite;
		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	/**
	 * Convenience constructor that always shows stream names.
	 */
	public GroupedSessionListAdapter(ArrayList<Object> groups,
			ArrayList<ArrayList<Session>> list, Context ctx,
			FragmentManager fragmentMgr, boolean isShowFavourite) {
		this(groups, list, ctx, fragmentMgr, false, isShowFavourite);
	}

	/**
	 * Both lists must stay index-aligned, with at least as many children lists as groups; the view
	 * is not notified, so call notifyDataSetChanged after swapping data.
	 */
	public void setDataList(ArrayList<Object> groups,
			ArrayList<ArrayList<Session>> list) {
		this.groupList = groups;
		this.groupedSessionList = list;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		return groupedSessionList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Always null; group and child views read groupList and groupedSessionList directly
		// instead.
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one number, e.g. group 2, child 5 gives 2005.
		return groupPosition * 1000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions, so they are reported as not stable across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// The group entry's runtime type decides its row: a Session renders as a full session row,
		// a GroupType as a collapsible header, a DateLabel as a bold date line, and anything else
		// as an empty TextView.
		Object group = groupList.get(groupPosition);

		View groupView;
		if (group instanceof Session) {
			groupView = getSessionView((Session) group);
		} else if (group instanceof Session.GroupType) {

			Session.GroupType groupType = (Session.GroupType) group;

			groupView = inflater.inflate(R.layout.proforma_session_list_group_item,
					null);

			// A GroupType without a name renders as a blank white row with its header layout
			// hidden, while it still counts as a group for its children.
			if (groupType.typeName == null) {
				groupView.setBackgroundColor(Color.WHITE);
				View v = groupView.findViewById(R.id.layoutGroup);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			} else {
				UiUtil.bindTextView((TextView) groupView
						.findViewById(R.id.txtGroupName), groupType.typeName);

				UiUtil.bindTextView((TextView) groupView
						.findViewById(R.id.txtGroupTimeRange),
						groupType.dateRange);

				ImageView imgIndicator = (ImageView) groupView
						.findViewById(R.id.imgGroupIndicator);
				imgIndicator.setVisibility(View.VISIBLE);

				// The arrow follows the expanded state passed in by the list: up when open, down
				// when closed.
				if (isExpanded) {
					imgIndicator
							.setImageResource(android.R.drawable.arrow_up_float);
				} else {
					imgIndicator
							.setImageResource(android.R.drawable.arrow_down_float);
				}
			}
		} else if (group instanceof Session.DateLabel) {

			// The date label is built in code rather than inflated: 20sp bold text inside a padded
			// LinearLayout.
			TextView dateLabel = new TextView(context);
			dateLabel.setTextSize(20);
			dateLabel.setTypeface(null, Typeface.BOLD);
			dateLabel.setText(((Session.DateLabel) group).dateString);

			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundResource(R.color.abs__background_holo_light);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(18, 5, 10, 5);
			layout.addView(dateLabel, layoutParams);
			layout.setPadding(1, 5, 1, 6);

			// The show_group_view_in_session_list resource can hide date labels entirely while
			// they remain group entries.
			if (!context.getResources().getBoolean(
					R.bool.show_group_view_in_session_list)) {
				layout.setVisibility(View.GONE);
			}

			groupView = layout;

		} else {
			// This fallback for unknown group objects keeps getGroupView from returning null.
			TextView dateLabel = new TextView(context);
			dateLabel.setText("");
			groupView = dateLabel;
		}

		return groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Children come from the list at the same group index, and a child is always shown as a
		// session row.
		Session session = groupedSessionList.get(groupPosition).get(
				childPosition);

		return getSessionView(session);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The list does not select child rows; each session row handles taps through its own click
		// listener instead.
		return false;
	}

	/**
	 * Builds a new session row on every call without reusing a recycled view, so every visibility
	 * set below starts from the layout's defaults.
	 */
	private View getSessionView(Session session) {

		final View listItemView;

		listItemView = inflater.inflate(R.layout.proforma_session_list_item,
				null);

		TextView groupbar = (TextView) listItemView
				.findViewById(R.id.streamGroupBar);

		// The group bar is shown only when the session belongs to at least one session group.
		if (session.SessionGroupIds != null && session.SessionGroupIds.size() > 0) {
			groupbar.setVisibility(View.VISIBLE);
		} else {
			groupbar.setVisibility(View.GONE);
		}

		UiUtil.bindTextView((TextView) listItemView
				.findViewById(R.id.sessionName), session.Name);

		// Portal version 1 shows a time and a date range; any other version hides them and shows
		// per-duration start times and a length.
		if (Globals.getInstance().getPortal_version() == 1) {

			listItemView.findViewById(R.id.ll_durations).setVisibility(
					View.GONE);

			UiUtil.bindTextView((TextView) listItemView
					.findViewById(R.id.sessionTime), EntityHelper
					.getSessionTime(session));

			boolean isPortalImgStyle = context.getResources().getBoolean(
					R.bool.portal_img_style);

			// Day numbers are zero-padded to two digits, e.g. "7" becomes "07", before filling the
			// start and end day boxes.
			if (isPortalImgStyle) {
				String startday = Utils.formatDate(session.StartDateTime, "d",
						"");
				String endday = Utils.formatDate(session.EndDateTime, "d", "");
				if (startday.length() == 1) {
					startday = "0" + startday;
				}
				if (endday.length() == 1) {
					endday = "0" + endday;
				}

				listItemView.findViewById(R.id.fl_date_container).setVisibility(
						View.VISIBLE);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.tv_start_day), startday);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.tv_end_day), endday);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.tv_start_month), Utils.formatDate(
						session.StartDateTime, "MMM", ""));
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.tv_end_month), Utils.formatDate(
						session.EndDateTime, "MMM", ""));

				NetworkImageView mNetworkImageView = (NetworkImageView) listItemView
						.findViewById(R.id.niv_session_img);

				// The same drawable shows while the image loads and if loading fails.
				mNetworkImageView
						.setDefaultImageResId(R.drawable.default_deal_large_thumb);
				mNetworkImageView
						.setErrorImageResId(R.drawable.default_deal_large_thumb);
				mNetworkImageView.setImageUrl(session.ImageUrl, mImageLoader);
			} else {
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.sessionDate), Utils
						.formatDate(session.StartDateTime)
						+ " - "
						+ Utils.formatDate(session.EndDateTime));
			}

		} else {

			listItemView.findViewById(R.id.sessionTime).setVisibility(View.GONE);
			listItemView.findViewById(R.id.sessionDate).setVisibility(View.GONE);

			ArrayList<Session.Duration> curDurations;
			// curDurations must hold at least one entry, because the first one decides the all-day
			// case and the length shown.
			if (isShowFavourite) {
				curDurations = session.favouriteDurations;
			} else {
				curDurations = session.durations;
			}

			// An all-day first duration replaces the start times with the all-day text and hides
			// the length while keeping its space.
			if (curDurations.get(0).is_all_day) {

				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.sessionStartTimes), context
						.getResources().getString(R.string.alldayevent));
				listItemView.findViewById(R.id.sessionDuration).setVisibility(
						View.INVISIBLE);

			} else {
				// The start times of all durations are joined with " | ", so three durations give
				// "A | B | C".
				StringBuffer startTimesBuf = new StringBuffer(
						curDurations.get(0).start_time_hh_mm_a);
				for (int i = 1; i < curDurations.size(); i++) {
					startTimesBuf.append(" | ");
					startTimesBuf.append(curDurations.get(i).start_time_hh_mm_a);
				}
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.sessionStartTimes),
						startTimesBuf.toString());

				// The length is read from the first duration's value as HH:mm: "01:30" gives "1
				// hour 30 minutes", "02:05" gives "2 hours 5 minutes", "00:45" gives "45 minutes"
				// and "02:00" gives "2 hours 0 minutes".
				Date tmp = Utilities.ParseDate(curDurations.get(0).value,
						"HH:mm");
				int hour = tmp.getHours();
				int minite = tmp.getMinutes();

				String duration = "";

				if (hour == 1) {
					duration = hour + " hour ";
				} else if (hour > 1) {
					duration = hour + " hours ";
				}
				duration += minite;
				duration += " minutes";

				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.sessionDuration), duration);
			}
		}

		// Show stream
		TextView txtStreamName = (TextView) listItemView
				.findViewById(R.id.streamName);
		// The stream label starts hidden and appears only when the session has a stream; the first
		// entry in StreamList is the one shown.
		txtStreamName.setVisibility(View.GONE);

		if (session.StreamList != null && session.StreamList.size() > 0) {
			// The stream colour is not applied in the image style; otherwise a colour that fails
			// to parse leaves the label's default background.
			if (!context.getResources().getBoolean(R.bool.portal_img_style)) {
				try {
					int color = Color.parseColor(session.StreamList.get(0).ColorHexCode);
					txtStreamName.setBackgroundColor(color);
				} catch (Exception e) {
					e.getMessage();
				}
			}
			txtStreamName.setVisibility(View.VISIBLE);
			if (hideStreamName) {
				ViewGroup.LayoutParams layoutParams = txtStreamName
						.getLayoutParams();
				// Keeps the coloured strip visible but shrinks it to 2 pixels tall with no text.
				layoutParams.height = 2;
				txtStreamName.setLayoutParams(layoutParams);
			} else {
				txtStreamName.setText(session.StreamList.get(0).name);
			}
		}

		// Show on now session label if there is any
		if (!context.getResources().getBoolean(R.bool.portal_img_style)
				&& session.isSessionOnNow()) {
			// The on-now marker appears only outside the image style, and only while
			// isSessionOnNow reports the session as running.
			View onNowLabel = listItemView.findViewById(R.id.onNowLabel);
			onNowLabel.setVisibility(View.VISIBLE);
		}

		// Show Location name in V1 and room name in V2.
		if (Globals.getInstance().getPortal_version() == 1) {
			// A missing location or room passes null to bindTextView.
			String l = null;
			if (session.location != null) {
				l = session.location.Name;
			}
			UiUtil.bindTextView((TextView) listItemView
					.findViewById(R.id.locationName), l);
		} else {
			String r = null;
			if (session.room != null) {
				r = session.room.Name;
			}

			UiUtil.bindTextView((TextView) listItemView
					.findViewById(R.id.locationName), r);
		}

		final RelativeLayout groupBox = (RelativeLayout) listItemView
				.findViewById(R.id.groupBox);
		// The type box starts hidden and is filled only outside the image style, when the session
		// has at least one type.
		groupBox.setVisibility(View.GONE);

		if (!context.getResources().getBoolean(R.bool.portal_img_style)
				&& session.SessionType != null && session.SessionType.size() > 0) {
			groupBox.setVisibility(View.VISIBLE);

			final TextView textArr[] = new TextView[session.SessionType.size()];

			for (int i = 0; i < session.SessionType.size(); i++) {
				textArr[i] = new TextView(context);
				textArr[i].setText(session.SessionType.get(i));
				// Gives each added label a distinct id, 100000 plus its index, inside the
				// RelativeLayout.
				textArr[i].setId(100000 + i);
				textArr[i].setTextSize(18);
				textArr[i]
						.setBackgroundResource(R.drawable.textview_black_border);
				groupBox.addView(textArr[i]);
			}

			// Lay out the type labels once the box has been measured
			groupBox.post(new Runnable() {
				@Override
				public void run() {
					UiUtil.relayout(groupBox, textArr);
				}
			});
		}

		// The id is copied to a final local so the click listener can capture it.
		final int sessionId = session.Id;
		listItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bun = new Bundle();
				bun.putInt(Constants.arguments.sessionId,
						sessionId);
				UiUtil.replaceFragment(fragmentMgr, new SessionDetailFragment(),
						bun);
			}
		});

		return listItemView;
	}
}
