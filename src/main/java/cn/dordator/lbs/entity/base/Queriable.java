/*
 * Contract for objects that can write themselves as a fragment of a URI query.
 */
package cn.dordator.lbs.entity.base;

/**
 * 可查询的接口
 */
public interface Queriable {

	String toUriQuery();
	
}
