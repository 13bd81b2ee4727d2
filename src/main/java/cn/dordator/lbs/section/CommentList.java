/*
 * Shows comments in a list where each row has a nickname, date, content, five-star grade, optional
 * picture and optional per-person price. addItems turns each numeric grade into a text of star
 * image spans and drops pictures when images are disabled in preferences, before the maps reach
 * the inherited item store. setViewValue then hides or fills each special view. The star drawables
 * are injected in init, which must run before addItems builds spans. Tapping a row opens a comment
 * screen with that row's map.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectResource;

public class CommentList extends BaseMoreList {	
	@InjectResource(R.drawable.ico_star_03)
	private Drawable emptyStar;
	@InjectResource(R.drawable.ico_star_04)
	private Drawable filledStar;
	/**
	 * Cleared by hideFooter; while it is false, the price view is hidden on every row bound
	 * afterwards.
	 */
	private boolean showPrice = true;
    
    public CommentList(Activity context, int listId) {
        super(context, listId);
    }
    
    public CommentList(Activity context, View parentView) {
        super(context, parentView);
    }
    
    @Override
    public final void init() {
    	super.init();
    	// Injection fills the star drawables, so it must come before the setBounds calls. An
    	// ImageSpan draws its drawable at these bounds, here 40% of intrinsic size: 50×48 becomes
    	// 20×19 after int truncation.
    	DordatorInjector.inject(activity, this);
    	emptyStar.setBounds(0, 0, (int) (emptyStar.getIntrinsicWidth() * 0.4), (int) (emptyStar.getIntrinsicHeight() * 0.4));
    	filledStar.setBounds(0, 0, (int) (filledStar.getIntrinsicWidth() * 0.4), (int) (filledStar.getIntrinsicHeight() * 0.4));
    }
    
    @Override
    public final void createAdapter() {
        adapter = new SimpleAdapter(activity, items, R.layout.comment_item, new String[] {
            "nickname",
            "created_at",
            "content",
            "grade_ss",
            "pic",
            "price"
        }, new int[] {
            R.id.nickname,
            R.id.date,
            R.id.content,
            R.id.stars,
            R.id.img,
            R.id.price
        });
    }
    
    @Override
    public final void addItems(Collection<Map<String, Object>> array, boolean append) {
    	boolean disableImage = Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName, "disable_image", false);
        for (Map<String, Object> details : array) {
            int grade = Utils.convertTo(details.get("grade"), 0);
            // A missing, zero or negative grade leaves "grade_ss" unset. Its bound data is then
            // null, so the stars view is hidden.
            if (grade > 0) {
                // 构造评论等级
                SpannableString gradeText = new SpannableString("..... ");
                // Spans cover characters 0 to 4 of the six-character text. Grade 3 gives three
                // filled and two empty stars, and any grade above 5 gives five filled.
                for (int i = 0; i < 5; i++) {
                    if (i < grade) {
                        gradeText.setSpan(new ImageSpan(filledStar, ImageSpan.ALIGN_BASELINE), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        gradeText.setSpan(new ImageSpan(emptyStar, ImageSpan.ALIGN_BASELINE), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                details.put("grade_ss", gradeText);
            } else {
                details.put("grade", null);
            }
            // 不加载图片
            if (disableImage) {
            	details.put("pic", null);
            }
        }
        super.addItems(array, append);
    }

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		boolean handled = false;
        switch (view.getId()) {
            case R.id.stars:
                if (data == null) {
                    view.setVisibility(View.GONE);
                    handled = true;
                } else {
                	view.setVisibility(View.VISIBLE);
                    if (data instanceof String) {
                        ((TextView) view).setText(textRepresentation);
                    } else {
                        ((TextView) view).setText((Spanned) data);
                    }
                    handled = true;
                }
                break;
                
            case R.id.price:
                // Shown only for a Number whose intValue is positive. 35.6 is shown as 35.6 in the
                // label, while 0.5 truncates to 0 and is hidden. The text is cleared whenever the
                // view is hidden.
                if (!showPrice || data == null || !(data instanceof Number) || ((Number) data).intValue() <= 0) {
                	view.setVisibility(View.GONE);
                	((TextView) view).setText("");
                } else {
                	view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText("人均: " + data + "元");
                }
                handled = true;
                break;
                
            case R.id.img:
                // An empty textRepresentation, as for a null or disabled picture, hides the view.
                if (TextUtils.isEmpty(textRepresentation)) {
                    view.setVisibility(View.GONE);
                    handled = true;
                } else {
                	view.setVisibility(View.VISIBLE);
                	((RemoteImageView) view).setImageRemote(null);
                    ((RemoteImageView) view).setImageRemote((String) data);
                    handled = true;
                }
                break;

            default:
                break;
        }
		return handled;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	super.onItemClick(parent, view, position, id);
    	@SuppressWarnings("unchecked")
    	HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
    	if(data != null) {
    		Intent intent = new Intent("android.intent.action.VIEW", Utils.appUriBuilder("comment").build());
    		intent.putExtra("data", data);
    		activity.startActivity(intent);
    	}
    }

	public final void hideFooter() {
		this.showPrice = false;
	}
}
