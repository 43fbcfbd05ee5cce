/*
 * Fetches the user's favourite deals and exhibitors when the fragment is created, with one request
 * per type, and stores each result in the Globals favourites map under that type's key. Each type
 * has a GETCATESTATE field that moves from INIT to DOING to DONE_OK or DONE_FAIL, and the host can
 * read it through the getters. After each response, whether it succeeded or failed, the host
 * activity is told through FavouriteTaskCallbacks, so one creation leads to two callbacks.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteTaskFrag extends Fragment {
    private static final boolean DEBUG = true;
    private static final String TAG = FavouriteTaskFrag.class.getSimpleName();
    
    /**
     * Implemented by the activity that uses the Frag. This interface allows the
     * the Frag to communicate with it's container.
     */
    interface FavouriteTaskCallbacks {
    	void onFavouritePostExecute();
    }

    /**
     * Set in onAttach by casting the activity, so an activity that does not implement
     * FavouriteTaskCallbacks fails there with a ClassCastException.
     */
    private FavouriteTaskCallbacks mCallbacks;
    
    private Context mContext;
    SharedPreferences settings;
    Bundle bun;
    
    private GETCATESTATE mStateDeals = GETCATESTATE.INIT;
    private GETCATESTATE mStateExhibitors = GETCATESTATE.INIT;
    
    public enum GETCATESTATE {
    	INIT,
    	DOING,
    	DONE_OK,
    	DONE_FAIL
    }

    public static class Consts {
    	/**
    	 * These constants serve both as the type argument and as keys in the Globals favourites
    	 * map; the deals adapter reads and changes the DEALS entry.
    	 */
    	public static final String DEALS = "deals";
    	public static final String EXHIBITORS = "exhibitors";
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FavouriteTaskCallbacks.
        mCallbacks = (FavouriteTaskCallbacks) activity;
        mContext = activity.getApplicationContext();
        settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        bun = getArguments();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        
        // Both requests start here, after onAttach, because getFavourites needs getActivity().
        getFavourites(Consts.DEALS); 
        getFavourites(Consts.EXHIBITORS); 
    }
        
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    public GETCATESTATE getStateDeals() {
    	return mStateDeals;
    }

    public GETCATESTATE getStateExhibitors() {
    	return mStateExhibitors;
    }

    /**
     * Only the Consts strings themselves change a state, because type is compared with ==. The
     * request body is the same for both types; type only selects which array the handler reads and
     * which state it updates.
     */
    public void getFavourites(String type) {
    	
    	JSONObject request = new JSONObject();
        try {
			request.put("eventKey", getResources().getInteger(R.integer.event_id));

            SharedPreferences settings = getActivity().getSharedPreferences
            		(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            
            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            request.put("user", user);
            request.put("include_detail", true);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        try {
			@SuppressWarnings("deprecation")
			HttpEntity requestBody = new StringEntity(request.toString());
			// The state is set before posting so that a poll made during the request sees DOING.
			if (type == Consts.DEALS) mStateDeals = GETCATESTATE.DOING;
			else if (type == Consts.EXHIBITORS) mStateExhibitors = GETCATESTATE.DOING;
        	ApiClient.post(getActivity().getApplicationContext(), "users/get_favorites", requestBody, new GetFavouritesResponseHandler(type));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    }
		
	private class GetFavouritesResponseHandler extends JsonHttpResponseHandler {
		
		private static final String TAG = "GetFavourResp";
		/**
		 * Keyed by id, so a repeated id keeps only its last row.
		 */
		private Map <Integer,Map <String, Object>>result;
		private String mType;
		
		public GetFavouritesResponseHandler(String type) {
			super();
			mType = type;
		}
		
	    @Override
	    public void onSuccess(JSONObject response) {
	        if (DEBUG) {
	        	Log.d(TAG, ".onSuccess()...");
	    	}
	        
	        // A new map for each response, which replaces the whole type entry in Globals instead
	        // of merging with it.
	        result = new HashMap<Integer,Map <String, Object>>();
	        
		    try {
				boolean error = response.getBoolean("error");
				if (!error) {
			        // Get the favourites of the requested type
			        if (mType == Consts.DEALS) {
				        JSONArray deals = response.getJSONArray("deals");
				        for (int i=0; i<deals.length(); i++) {
				        	JSONObject deal = deals.getJSONObject(i);
				        	
				        	Map <String, Object> row = new HashMap <String, Object>();
				        	
				        	// Get any details
				        	row.put("id", deal.getInt("id"));
				        	row.put("name", deal.getString("name"));
				        	row.put("price", deal.getString("price"));
				        	String priceText = "";
				        	// A null priceText becomes "" because the adapter calls equals on it.
				        	if (!deal.isNull("priceText")) {
					            priceText = deal.getString("priceText");				        		
				        	}
				        	row.put("priceText", priceText);
				        	row.put("rating", deal.getInt("rating"));
				        	row.put("thumbImage", deal.getString("thumbImage"));
				        	
					        result.put((Integer) row.get("id"), row);
				        }
				        
				        // The adapter's star toggles later edit this same map in place.
				        Globals.getInstance().getMyFavourite().put(Consts.DEALS, result);
				        
				        mStateDeals = GETCATESTATE.DONE_OK;        
			        }
			        else if (mType == Consts.EXHIBITORS) {
					    JSONArray exhibitors = response.getJSONArray("exhibitors");
				        for (int i=0; i < exhibitors.length(); i++) {
				        	JSONObject exhibitor = exhibitors.getJSONObject(i);
				        	Map <String, Object> row = new HashMap <String, Object>();
				        	// Get any details
				        	row.put("id", exhibitor.getInt("id"));
				        	row.put("name", exhibitor.getString("name"));
				        	row.put("stand", exhibitor.getString("stand"));
				        	result.put((Integer) row.get("id"), row);
				        }
				        
				        Globals.getInstance().getMyFavourite().put(Consts.EXHIBITORS, result);
				        
				        mStateExhibitors= GETCATESTATE.DONE_OK;        
			        }
			        
			        // Called once per type, so the host should check both states before assuming
			        // that everything has loaded.
			        mCallbacks.onFavouritePostExecute();
			    
		    	} else {
			        if (mType == Consts.DEALS) mStateDeals = GETCATESTATE.DONE_FAIL;
			        else if (mType == Consts.EXHIBITORS) mStateExhibitors = GETCATESTATE.DONE_FAIL;
			        mCallbacks.onFavouritePostExecute();
		    	}
		    } catch (JSONException e) {
		    	e.printStackTrace();
		        // A missing or mistyped field stops the parse; nothing is stored in Globals for
		        // this type and its state becomes DONE_FAIL.
		        if (mType == Consts.DEALS) mStateDeals = GETCATESTATE.DONE_FAIL;
		        else if (mType == Consts.EXHIBITORS) mStateExhibitors = GETCATESTATE.DONE_FAIL;
		        mCallbacks.onFavouritePostExecute();
		    }
		    Log.e(TAG, response.toString());
	    }
	    
	    @Override
	    public void onFailure(Throwable error, String content) {
	    	if (DEBUG) {
		        Log.d(TAG, ".onFailure()...");
	        	Log.e(TAG, error.toString());
	    	}
	    	
	        // A network failure ends the same way as a server error: DONE_FAIL for this type, then
	        // the callback.
	        if (mType == Consts.DEALS) mStateDeals = GETCATESTATE.DONE_FAIL;
	        else if (mType == Consts.EXHIBITORS) mStateExhibitors = GETCATESTATE.DONE_FAIL;

	        mCallbacks.onFavouritePostExecute();
	    }
	}
	
}
