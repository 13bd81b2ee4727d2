/*
 * Maps an int code to a direction by ordinal; any code outside 0 to 3 gives null.
 */
package com.baidu.bus.offline.entity.enums;

/**
 * 行进方向: 0 东, 1 南, 2 西, 3 北
 */
public enum Direction {
	EAST, SOUTH, WEST, NORTH;

	public static Direction getDirection(int direction) {
		return direction >= 0 && direction < values().length ? values()[direction] : null;
	}
}
