package stubs;

import org.json.JSONObject;

/** The API stand-in's endpoints for the agenda: portal sessions and speakers, favourites, notes (see ShowApiServer). */
class AgendaEndpoints {

	AgendaEndpoints(ShowApiServer server) {
		items(server, "session", "Session", "sessions", "has_session_note");
		items(server, "speaker", "Speaker", "speakers", "has_speaker_note");
		// show/get (ShowApiServer) gives each stream the address of its image, drawn in its colour;
		// the file name at the end names the copy the app keeps.
		ShowApiServer.Endpoint show = server.portal.get("show/get");
		server.portal.put("show/get", r -> {
			JSONObject answer = (JSONObject) show.answer(r);
			for (JSONObject stream : ShowApiServer.list(answer, "streams")) {
				stream.put("image_url", r.base + "stream/image/" + stream.getInt("uid") + "/stream" + stream.getInt("uid") + ".png");
			}
			return answer;
		});
		server.portal.put("stream/image", r -> ShowApiServer.png(ShowApiServer.byId(
				ShowApiServer.list(server.data.getJSONObject("portal_show"), "streams"), ShowApiServer.arg(r, 0), "stream", 404).getString("colour")));
	}

	/**
	 * area/AddFavorite{Name}, area/RemoveFavorite{Name} and area/RequestNote: the body carries
	 * show_id, the item's uid and the user (username, password).
	 */
	private void items(ShowApiServer server, String area, String name, String kind, String noteFlag) {
		server.portal.put(area + "/AddFavorite" + name, r -> {
			JSONObject item = item(server, r, kind);
			server.requireUser(r.body.optJSONObject("user")).favourites(kind).add(item.getInt("uid"));
			return ShowApiServer.ok();
		});
		server.portal.put(area + "/RemoveFavorite" + name, r -> {
			JSONObject item = item(server, r, kind);
			server.requireUser(r.body.optJSONObject("user")).favourites(kind).remove(item.getInt("uid"));
			return ShowApiServer.ok();
		});
		server.portal.put(area + "/RequestNote", r -> {
			JSONObject item = item(server, r, kind);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			if (!item.optBoolean(noteFlag)) {
				throw new ShowApiServer.Refused("There is no note for " + item.getString("name"));
			}
			return ShowApiServer.ok().put("message", "The note for " + item.getString("name") + " has been emailed to " + user.email);
		});
	}

	private static JSONObject item(ShowApiServer server, ShowApiServer.Request r, String kind) throws Exception {
		server.show(r);
		return ShowApiServer.byId(ShowApiServer.list(server.data.getJSONObject("portal_show"), kind), r.body.optInt("uid", -1), kind, 200);
	}
}
