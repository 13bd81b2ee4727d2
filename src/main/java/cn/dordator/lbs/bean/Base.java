/*
 * Abstract Serializable root of the bean entities; it adds no state of its own.
 */
package cn.dordator.lbs.bean;

import java.io.Serializable;

/**
 * @说明:实体抽象基类
 */
public abstract class Base implements Serializable {

	public Base() {
		super();
	}
}
