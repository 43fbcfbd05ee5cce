package stubs;

/** The API stand-in's endpoints for exhibitors, features, competitions, share counts, collections, treasure hunt (see ShowApiServer). */
class ExhibitorEndpoints {

	ExhibitorEndpoints(ShowApiServer server) {
	}
}
