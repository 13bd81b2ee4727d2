/*
 * Extends a review with shop-specific data: the price, grade, reward, picture list and whether the
 * review came from a coupon purchase.
 */
package cn.dordator.lbs.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对商户的点评
 */
public class ShopComment extends Comment {

	private static final long serialVersionUID = 6466379033730159292L;
	private float price;
	private int grade;
	private int reward;
	private boolean is_coupon_comment;
	private List<String> pictures;

	/**
	 * @return the reward
	 */
	public int getReward() {
		return reward;
	}

	/**
	 * 如果是购买了优惠券而产生的点评，则为真
	 */
	public boolean isCouponComment() {

		return is_coupon_comment;
	}

	/**
	 * @return the grade
	 */
	public int getGrade() {
		return grade;
	}

	/**
	 * @return the price
	 */
	public float getPrice() {
		return price;
	}

	public List<String> getPictures() {
		// A null list fails the instanceof test, so callers get a fresh empty list that is not
		// stored back.
		return pictures instanceof List ? this.pictures : new ArrayList<String>();
	}

}
