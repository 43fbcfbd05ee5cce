package stubs;

/** The API stand-in's endpoints for settings, subscriptions, and the Twitter API stand-in (see ShowApiServer). */
class SettingsEndpoints {

	SettingsEndpoints(ShowApiServer server) {
	}
}
