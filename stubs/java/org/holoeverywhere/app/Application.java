// Stand-in for HoloEverywhere's Application (library not served by any registry): only the members
// this app calls. Besides the last created instance it keeps the show data the app shares on it.
package org.holoeverywhere.app;

import org.json.JSONArray;
import org.json.JSONObject;

public class Application extends android.app.Application {
	private static Application lastInstance;

	private String searchTerms = "";
	private JSONObject showJsonData;
	private JSONArray showFavSessionJsonData;
	private JSONArray showFavSpeakerJsonData;

	public Application() {
		lastInstance = this;
	}

	public static Application getLastInstance() {
		return lastInstance;
	}

	public void setSearchTerms(String searchTerms) {
		this.searchTerms = searchTerms;
	}

	/** The app reads the search terms back under this name. */
	public String getSearchTeams() {
		return searchTerms;
	}

	public JSONObject getShowJsonData() {
		return showJsonData;
	}

	public void setShowJsonData(JSONObject showJsonData) {
		this.showJsonData = showJsonData;
	}

	public JSONArray getShowFavSessionJsonData() {
		return showFavSessionJsonData;
	}

	public void setShowFavSessionJsonData(JSONArray showFavSessionJsonData) {
		this.showFavSessionJsonData = showFavSessionJsonData;
	}

	public JSONArray getShowFavSpeakerJsonData() {
		return showFavSpeakerJsonData;
	}

	public void setShowFavSpeakerJsonData(JSONArray showFavSpeakerJsonData) {
		this.showFavSpeakerJsonData = showFavSpeakerJsonData;
	}
}
