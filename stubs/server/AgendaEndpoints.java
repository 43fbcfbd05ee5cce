package stubs;

/** The API stand-in's endpoints for the agenda: portal sessions and speakers, favourites, notes (see ShowApiServer). */
class AgendaEndpoints {

	AgendaEndpoints(ShowApiServer server) {
	}
}
