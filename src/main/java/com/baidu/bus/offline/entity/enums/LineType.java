/*
 * With a single constant, every code, in range or not, maps to NORMAL.
 */
package com.baidu.bus.offline.entity.enums;

/**
 * 公交线营运类型
 */
public enum LineType {
	NORMAL;

	public static LineType getLineType(int type) {
		return type >= 0 && type < values().length ? values()[type] : NORMAL;
	}
}
