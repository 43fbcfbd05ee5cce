/*
 * Builds a multiple-choice dialog whose rows are filled in asynchronously from the server's
 * answer. The constructor sets up the ListView and its adapter, then posts the event key and the
 * stored credentials. onSuccess adds each type's id to mTypeIds and its name to the adapter at the
 * same index, so a row position maps to an id. SaveUserTypes later reads the checked positions
 * back through that mapping.
 */
package au.com.rallaNo.View.UserType;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.SharedPreferenceHelper;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the user's visitor types to choose from. Constructing it loads the types
 * ("user/get_visitor_type") and reports their number to the context, which must implement
 * OnGetUserTypeListDoneListener; the context then shows the dialog when there is a choice.
 * SaveUserTypes stores the checked ids, comma separated, as the selected user types.
 */
public class UserTypePicker extends AlertDialog {

	private static final String TAG = "UserTypePicker";

	public interface OnGetUserTypeListDoneListener {
		void OnGetUserTypeListDone(int sizeOfUserType);
	}

	/**
	 * Runs parallel to the adapter: entry i is the id for row i, and both are filled in the same
	 * loop.
	 */
	private ArrayList<Integer> mTypeIds = new ArrayList<Integer>();
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;

	public UserTypePicker(final Context context) {
		super(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice);
		mListView = new ListView(context);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);
		// OK is enabled only while at least one type is checked
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView updates the checked state before it calls this listener, so the count
				// already includes this tap.
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mListView.getCheckedItemCount() > 0);
			}
		});
		setView(mListView);

		JSONObject request = new JSONObject();
		try {
			request.put("eventKey", context.getResources().getInteger(R.integer.event_id));
			// The email and password come from the app's shared preferences and default to empty
			// strings when they are not stored.
			SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences), 0);
			JSONObject user = new JSONObject();
			user.put("email", settings.getString("email", ""));
			user.put("password", settings.getString("password", ""));
			request.put("user", user);
			// The body has the form {"eventKey": n, "user": {"email": ..., "password": ...}}. If
			// building it or the StringEntity throws, the exception is caught below, no request is
			// sent, and the context is never called.
			ApiClient.post(context, "user/get_visitor_type", new StringEntity(request.toString()), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					// The context is cast and called after the try block, so it is told the count
					// even when parsing stopped partway. A context that does not implement the
					// interface throws ClassCastException at that call.
					try {
						// A response without visitor_types is treated as an empty list, so the
						// context is told 0.
						JSONArray types = response.has("visitor_types") ? response.getJSONArray("visitor_types") : new JSONArray();
						for (int i = 0; i < types.length(); i++) {
							JSONObject type = types.getJSONObject(i);
							mTypeIds.add(type.getInt("id"));
							mAdapter.add(type.getString("name"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					((OnGetUserTypeListDoneListener) context).OnGetUserTypeListDone(mTypeIds.size());
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request is only logged, and the context gets no callback.
					Log.e(TAG, error.toString());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ids are written in row order. For example, checked rows 0 and 2 with ids 5 and 9 save "5,9",
	 * and when nothing is checked an empty string is saved.
	 */
	public void SaveUserTypes() {
		StringBuilder sb = new StringBuilder();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < mTypeIds.size(); i++) {
			// The SparseBooleanArray returns false for rows that were never checked, so those rows
			// are skipped.
			if (checked.get(i)) {
				if (sb.length() > 0) sb.append(',');
				sb.append(mTypeIds.get(i));
			}
		}
		SharedPreferenceHelper.SaveString(getContext().getApplicationContext(), Constants.spKey.selectedUserTypes, sb.toString());
	}
}
