package stubs;

/** The API stand-in's endpoints for the main screen, its web pages (events/about, tickets, location) and QR scan (see ShowApiServer). */
class MainEndpoints {

	MainEndpoints(ShowApiServer server) {
	}
}
