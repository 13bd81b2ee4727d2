/*
 * String constants for the shop search and coupon search actions; the class has no state.
 */
package cn.dordator.lbs.bean;

public class Actions {

	public static final String SHOP_SEARCH = "shop_search";

	public static final String COUPON_SEARCH = "coupon_search";
	public Actions() {
		super();
	}

}
