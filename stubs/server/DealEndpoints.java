package stubs;

/** The API stand-in's endpoints for deals: lists, filters, details, banners, reviews, ratings, favourites (see ShowApiServer). */
class DealEndpoints {

	DealEndpoints(ShowApiServer server) {
	}
}
