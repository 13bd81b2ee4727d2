/*
 * A named city keyed by a Long id, with an optional pinyin spelling set after construction.
 */
package cn.dordator.lbs.entity;

import cn.dordator.lbs.entity.base.NameableEntity;

/**
 * 城市
 */
public class City extends NameableEntity<Long> {

	private static final long serialVersionUID = 2401541187653420211L;
	private String pinyin;

	public City(Long id, String name) {
		super(id, name);
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
