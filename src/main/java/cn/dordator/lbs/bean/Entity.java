/*
 * Abstract Serializable base holding an int id and a cache key. Subclasses and the package can
 * write the id, while everyone else can only read it; the cache key has both a getter and a
 * setter.
 */
package cn.dordator.lbs.bean;

/**
 * @说明:封装实体，提供唯一标示。
 */
public abstract class Entity extends Base {

	protected int id;
	protected String cacheKey;

	public Entity() {
		super();
	}

	public int getId() {
		return id;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String key) {
		this.cacheKey = key;
	}

}
