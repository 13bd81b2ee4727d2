/*
 * Maps an int code to a step type by ordinal; codes other than 0 and 1 give null.
 */
package com.baidu.bus.offline.entity.enums;

/**
 * 换乘步骤类型: 0 步行, 1 乘公交
 */
public enum StepType {
	WALK, BUS;

	public static StepType getStepType(int type) {
		return type >= 0 && type < values().length ? values()[type] : null;
	}
}
