/*
 * Holds one shop's membership card: its name, discount, whether it uses card numbers and the
 * number itself, member count and discount text, with plain getters and setters.
 */
package cn.dordator.lbs.entity;

import cn.dordator.lbs.entity.base.Identifiable;

/**
 * 商家会员卡
 */
public class ShopCard implements Identifiable<Long> {

	/**
	 * The shop id doubles as this card's identity, so there is no separate card id field.
	 */
	private static final long serialVersionUID = -1398711467386549227L;
	private long shop_id;
	private String name;
	private float discount;
	private boolean is_card_number;
	private String card_no;
	private int member_total;
	private String discount_desc;

	/**
	 * Boxes shop_id, so a card is identified through Identifiable by the shop it belongs to.
	 */
	public Long getId() {
		return shop_id;
	}

	public long getShopId() {
		return shop_id;
	}

	public void setShopId(long shopId) {
		this.shop_id = shopId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public boolean isCardNumber() {
		return is_card_number;
	}

	public void setIsCardNumber(boolean isCardNumber) {
		this.is_card_number = isCardNumber;
	}

	public String getCardNo() {
		return card_no;
	}

	public void setCardNo(String cardNo) {
		this.card_no = cardNo;
	}

	public int getMemberTotal() {
		return member_total;
	}

	public void setMemberTotal(int memberTotal) {
		this.member_total = memberTotal;
	}

	public String getDiscountDesc() {
		return discount_desc;
	}

	public void setDiscountDesc(String discountDesc) {
		this.discount_desc = discountDesc;
	}
}
