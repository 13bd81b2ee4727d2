/*
 * With a single constant, every code, in range or not, maps to NORMAL.
 */
package com.baidu.bus.offline.entity.enums;

/**
 * 站点类型
 */
public enum StationType {
	NORMAL;

	public static StationType getStationType(int type) {
		return type >= 0 && type < values().length ? values()[type] : NORMAL;
	}
}
