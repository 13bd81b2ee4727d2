package cn.dordator.lbs.entity.base;

import java.io.Serializable;

/**
 * 可标识的接口
 * @param <T> 标识(ID)的类型
 */
public interface Identifiable<T> extends Serializable {
	
	/**
	 * Identity used by all entity types here; the type parameter fixes its ID type.
	 */
	T getId();

}
