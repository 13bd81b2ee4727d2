package cn.dordator.lbs.entity.base;

/**
 * 可标识名称的接口
 * @param <T> 标识(ID)的类型
 */
public interface Nameable<T> extends Identifiable<T> {

	/**
	 * Display label paired with the ID, such as a dropdown entry.
	 */
	String getName();
	
}
