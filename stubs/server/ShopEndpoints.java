package stubs;

/** The API stand-in's endpoints for cart, shipping, checkout, card payment, orders, users/get_favorites (see ShowApiServer). */
class ShopEndpoints {

	ShopEndpoints(ShowApiServer server) {
	}
}
