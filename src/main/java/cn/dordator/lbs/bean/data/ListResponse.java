/*
 * Holds one page of a list result. It is built either by parsing a reply whose message has a
 * "data" array plus optional "has_more", "last_id" and "page" fields, or directly from entities
 * already in memory with a success status. Parsed elements become typed objects only when
 * getEntities is first called, and that list is then reused.
 */
package cn.dordator.lbs.bean.data;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.Identifiable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class ListResponse extends Response {
	private JsonArray listResponse;
	private boolean hasMore;
	private long lastId;
	private int page;
	private List<?> entities;

	public ListResponse(String data) {
		super(data);
		listResponse = getMessage().getAsJsonArray("data");
		if (getMessage().has("has_more"))
			hasMore = getMessage().get("has_more").getAsBoolean();
		if (getMessage().has("last_id"))
			lastId = getMessage().get("last_id").getAsLong();
		if (getMessage().has("page"))
			page = getMessage().get("page").getAsInt();
	}
    /**
     * Takes lastId from the id of the list's last element, so the list must not be empty.
     */
    public ListResponse(List<? extends Identifiable<?>> resultList,boolean hasMore){
    	this(resultList,hasMore,Utils.toLong(resultList.get(resultList.size()-1).getId()));
    }
	/**
	 * A list built here is handed back by getEntities as is; there is no parsed message, and the
	 * page stays 0.
	 */
	public ListResponse(List<? extends Identifiable<?>> resultList,
			boolean hasMore, long lastId) {
		super(Status.SUCCESS);
		this.entities = resultList;
		this.hasMore = hasMore;
		this.lastId = lastId;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	public long getLastId() {
		return lastId;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getEntities(Class<T> classOfT) {
		if (entities == null) {
			List<T> list = new ArrayList<T>();
			for (JsonElement element : listResponse)
				list.add(getGson().fromJson(element, classOfT));
			entities = Q.cast(list);
		}
		return Q.cast(entities);
	}
	public int getPage(){
		return page;
	}
}
