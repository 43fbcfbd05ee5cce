package stubs;

/** The API stand-in's endpoints for maps: event map, exhibitors on the map, map search (see ShowApiServer). */
class MapEndpoints {

	MapEndpoints(ShowApiServer server) {
	}
}
