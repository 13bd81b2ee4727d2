/*
 * Turns the "message" object of a parsed reply into typed objects with Gson: the whole message as
 * one entity, or a named member as one entity or as a list. Each result is kept, so repeat calls
 * skip parsing.
 */
package cn.dordator.lbs.bean.data;

import cn.dordator.lbs.common.Q;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 包含实体数据的请求响应
 */
public class EntityResponse extends Response {
	private Object entity;
	/**
	 * Named entities and lists share this cache keyed only by name, so the first call for a name
	 * fixes the stored value; the whole-message entity is likewise parsed only on the first
	 * getEntity call.
	 */
	private Map<String, Object> entities = new HashMap<String, Object>();

	public EntityResponse(String data) {
		super(data);
	}

	@SuppressWarnings("unchecked")
	public <T> T getEntity(Class<T> classOfT) {
		if (entity == null) {
			entity = getGson().fromJson(getMessage(), classOfT);
		}
		return Q.cast(entity);
	}

	@SuppressWarnings("unchecked")
	public <T> T getNamedEntity(String name, Class<T> classOfT) {
		if (!entities.containsKey(name)) {
			entities.put(name, getGson().fromJson(getMessage().get(name).getAsJsonObject(), classOfT));
		}
		return Q.cast(entities.get(name));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getEntityList(String name, Class<T> classOfT) {
		if (!entities.containsKey(name)) {
			List<T> list = new ArrayList<T>();
			JsonElement e = getMessage().get(name);
			JsonArray ar = e.getAsJsonArray();
			for (JsonElement element : ar)
				list.add(getGson().fromJson(element, classOfT));
			entities.put(name, list);
		}
		return Q.cast(entities.get(name));
	}
}
