/*
 * Spinner bound to a list of maps: each item shows the value under titleKey and is identified by
 * the number under idKey. The selection is cached in selectedIndex and selectedItem, either by
 * onHandleItemSelected or by setSelectedID and setSelectedTitle, and the getters read that cache
 * rather than the widget. setData swaps the items in place without touching the cache, so a
 * selected ID can outlive the list it came from until the next selection.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LsSpinner extends Spinner {
    /**
     * Runs after the Spinner constructor but before initAdapter, which registers the selection
     * listener through it.
     */
    protected AQuery query = Q.query((View)this); 
	protected SimpleAdapter adapter;
	/**
	 * The adapter holds this same list, so setData must change it in place rather than replace it.
	 */
	protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	protected int itemTextResId = android.R.id.text1;
	protected int itemLayoutResId = android.R.layout.simple_spinner_item;
	protected int dropDownLayoutResId = android.R.layout.simple_spinner_dropdown_item;	
	protected String titleKey = "title";
	protected String idKey = "id";
	
	/**
	 * -1 and null mean nothing is selected yet.
	 */
	protected int selectedIndex = -1;	
	protected Map<String, Object> selectedItem = null;
	
	/**
	 * Counts selection callbacks; read through getFireCount.
	 */
	protected int selectionCount = 0;

	public LsSpinner(Context context) {
		super(context);
		initAdapter();
	}
	
	public LsSpinner(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		if (attrs != null) {
	        TypedArray a = getContext().obtainStyledAttributes(attrs,
	        		R.styleable.LsSpinner, 0, 0);    
	        // Attributes must be read before initAdapter, because the adapter captures the layouts
	        // and titleKey when it is built.
	        itemLayoutResId = a.getResourceId(R.styleable.LsSpinner_itemLayout,
	        		android.R.layout.simple_spinner_item);
	        dropDownLayoutResId = a.getResourceId(R.styleable.LsSpinner_dropDownLayout,
	        		android.R.layout.simple_spinner_dropdown_item);
	        itemTextResId = a.getResourceId(R.styleable.LsSpinner_itemTextId, android.R.id.text1);
	        titleKey = a.getString(R.styleable.LsSpinner_titleKey);
	        idKey = a.getString(R.styleable.LsSpinner_idKey);
	        
	        // Missing or empty key attributes fall back to "title" and "id".
	        if (TextUtils.isEmpty(titleKey)) titleKey = "title";
	        if (TextUtils.isEmpty(idKey)) idKey = "id";	        	        
	        
	        a.recycle();	        
		}		
		initAdapter();
	}
	
	private void initAdapter(){
		items.clear();
		adapter = new SimpleAdapter(getContext(), items, 
				itemLayoutResId, 				
				new String[]{ titleKey }, 
				new int[]{ itemTextResId });		 		
		adapter.setDropDownViewResource(dropDownLayoutResId);		
		setAdapter(adapter);	
		// Registers this spinner's own handler; a listener set later on the same spinner replaces
		// it and must call onHandleItemSelected itself to keep the cache current.
		query.itemSelected(this, "onHandleItemSelected");
	}	
	
	public void onHandleItemSelected(AdapterView<?> parent, View v, int pos, long id){
		selectionCount++;
		this.selectedIndex = pos;
		// Positions outside items clear the cached item, but selectedIndex still records pos.
		if(pos < items.size() && pos >= 0){
			selectedItem = items.get(pos);
		}else{
			selectedItem = null;
		}
	}

	public void setData(List<Map<String, Object>> dat) {
		items.clear();		
		items.addAll(dat);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Negative IDs are ignored; the first item whose idKey number equals id is selected, and with
	 * no match the previous selection stays.
	 */
	public void setSelectedID(int id){
		// 在内存数据中查找
		if (id < 0) return;
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			if(((Number)item.get(idKey)).intValue() == id){
				selectedIndex = i;
				selectedItem = item;
				setSelection(selectedIndex);
				break;
			}
		}
	}
	
	/**
	 * -1 when nothing is selected.
	 */
	public int getSelectedID(){
		return selectedItem == null ? -1 : ((Number)selectedItem.get(idKey)).intValue();
	}
	
	public void setSelectedTitle(String title){
		if (title == null) return;
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			if(title.equals((String)item.get(titleKey))){
				selectedIndex = i;
				selectedItem = item;
				setSelection(selectedIndex);
				break;
			}
		}		
	}
	
	public String getSelectedTitle(){
		return selectedItem == null ? null : (String)selectedItem.get(titleKey);
	}
	
	public int getFireCount(){
		return selectionCount;
	}
}
