/*
 * Immutable pair of an id and a display name for simple option lists, such as drop-downs. getName
 * returns empty text instead of null.
 */
package cn.dordator.lbs.entity.base;

/**
 * 人性化实体类，一般用来表示下拉框等简单数据模型<br/>
 * 泛型说明：T:标识ID的类型，比如Integer
 */
public class NameableEntity<T> implements Nameable<T> {
	
	private static final long serialVersionUID = 6118833874032589507L;
	
	private final T id;
	private final String name;
	
	public NameableEntity(T id, String name){
		this.id = id;
		this.name = name;
	}
	
	public T getId() {
		return id;
	}
	
	public String getName() {
		return name == null ? "" : name;
	}

}
