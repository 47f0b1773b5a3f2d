/*
 * Holds a loyalty response as public lists of errors, cards, coupons, customers and stores. Each
 * entry is a member that carries its own string-to-string attribute map, and customers also hold
 * their own coupon, card and limit lists.
 */
package engine.response

class ResponseLoyalty {

	static class LoyaltyMember{
		LoyaltyMember(){}
		HashMap<String,String> attributes = [:]

	}
	static class LoyaltyError extends LoyaltyMember {}
	static class LoyaltyCoupon extends LoyaltyMember{}
	static class LoyaltyCard extends LoyaltyMember{}
	static class LoyaltyLimit extends LoyaltyMember{}
	static class LoyaltyStore extends LoyaltyMember{}
	static class LoyaltyCustomer extends LoyaltyMember{
		List<LoyaltyCoupon> coupons = []
		List<LoyaltyCard> cards = []
		List<LoyaltyLimit> limits = []
	}

	public List<LoyaltyError> errors = []
	public List<LoyaltyCard> loyaltycards = []
	public List<LoyaltyCoupon> coupons = []
	public List<LoyaltyCustomer> customers = []
	public List<LoyaltyStore> stores = []

	/**
	 * These getters return the field lists themselves, so anything a caller adds goes into this
	 * response.
	 */
	List<LoyaltyError> getErrors() {
		errors
	}

	List<LoyaltyCard> getLoyaltycards() {
		loyaltycards
	}

	List<LoyaltyCoupon> getCoupons() {
		coupons
	}

	List<LoyaltyCustomer> getCustomers() {
		customers
	}

	List<LoyaltyStore> getStores() {
		stores
	}
}
