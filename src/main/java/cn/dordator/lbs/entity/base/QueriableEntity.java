/*
 * Adds a query key to an id and name, so an option can be written into a URI query and found again
 * from one.
 */
package cn.dordator.lbs.entity.base;

import android.net.Uri;
import android.text.TextUtils;

import cn.dordator.lbs.common.StringUtils;

import java.util.List;

/**
 * 人性化实体类，一般用来表示下拉框等简单数据模型
 */
public class QueriableEntity extends NameableEntity<Object> implements Queriable {
	
	private static final long serialVersionUID = 2480594590771742474L;
	
	private final String queryKey;
	
	public QueriableEntity(Object id, String name, String queryKey){
		super(id, name);
		this.queryKey = queryKey;
	}

	/**
	 * Returns key=id, or empty text when the key or the id's text is empty. For example, key type
	 * with id 3 gives type=3.
	 */
	public String toUriQuery() {
		if(TextUtils.isEmpty(queryKey) || TextUtils.isEmpty(String.valueOf(getId()))){
			return "";
		}
		return queryKey + "=" + String.valueOf(getId());
	}
	
	public String getQueryKey() {
		return queryKey;
	}

	public String getQueryValue() {
		return String.valueOf(getId());
	}
	
	/**
	 * Returns the first item whose id text equals the URL-decoded query parameter named by that
	 * item's own key. An error on one item is swallowed and the loop goes on. If no item matches,
	 * a plain Exception is thrown.
	 */
	public static QueriableEntity findOneFromUri(Uri uri, List<QueriableEntity> list) throws Exception{
		QueriableEntity tItem = null;
		for(QueriableEntity item : list){
			try {
				if(item.getId().toString().equals(StringUtils.urlDecode(uri.getQueryParameter(item.getQueryKey())))){
					tItem = item;
					break;
				}
			} catch (Exception ex){
				
			}
		}
		if(tItem == null){
			throw new Exception();
		}
		return tItem;
	}

}
