/*
 * A serializable holder for one shop activity entry, whose link, title, action id and shop name
 * are plain strings set and read through getters and setters.
 */
package cn.dordator.lbs.entity;

import java.io.Serializable;

/**
 * 商家活动
 */
public class ShopAction implements Serializable {

	private static final long serialVersionUID = -2716418262417893164L;
	private String link;
	private String title;
	/**
	 * Kept as a String, unlike Action's long id, so comparing the two needs a conversion.
	 */
	private String action_id;
	private String shop_name;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAction_id() {
		return action_id;
	}

	public void setAction_id(String action_id) {
		this.action_id = action_id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
}
