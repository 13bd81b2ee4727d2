/*
 * Builds shop comment rows: nickname, day-precision date, content with an optional coupon prefix,
 * reward, average price, a grid of pictures and a five-star rating. bindView holds all the binding
 * and is shared by getView for recycled list rows and by the static newView and newViewFromMap,
 * which build a standalone row from a ShopComment or from a map. Sections without data are hidden
 * with gone, so each call resets every section on a reused view.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.ShopComment;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;
import cn.dordator.lbs.widget.list.base.ImageListAdapter;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class ShopCommentListAdapter extends BaseListAdapter<ShopComment> {
	
	public ShopCommentListAdapter(Context context, List<ShopComment> data) {
		super(context, data);
	}

	private static void bindView(final Context context, ViewGroup parent,
			View convertView, final ShopComment comment) {
		AQuery q = Q.query(convertView);
		q.find(R.id.nickname).text(comment.getUserNickname());
		q.find(R.id.date).text(Format.FMT_DATE_DAY.format(comment.getCreatedAtCal().getTime()));

		// Coupon comments get a "coupon review" prefix coloured with the highlight colour's hex
		// value and rendered as HTML.
		if (comment.isCouponComment()) {
			q.find(R.id.content).text(
					Html.fromHtml(String
									.format("<font color='#%s'>[优惠券点评]</font> %s",
											Utils.getColorHex(context,
													R.color.highlight, false),
											comment.getContent())));
		} else {
			q.find(R.id.content).text(comment.getContent());
		}

		if (comment.getReward() > 0) {
			q.find(R.id.reward).text("奖励 " + comment.getReward()).visible();
		} else {
			q.find(R.id.reward).gone();
		}

		if (0.0f < comment.getPrice()) {
			// The price is cast to int, so 35.8 shows as ￥35.
			q.find(R.id.price).visible().text("人均: ￥" + (int) comment.getPrice());
		} else {
			q.find(R.id.price).gone();
		}
		
		if (comment.getPictures().size() > 0) {
			GridView pictures = q.find(R.id.pictures).gone().getGridView();
			// Screen width in dip less 40; a 360 dip screen gives a 320 dip grid, from which
			// fitGridColumns computes one size used for both image width and height.
			float gridWidth = AQUtility.pixel2dip(context, AppContext.displayMetrics.widthPixels) - 20.0F - 20.0F;
			float imageSize = UIHelper.fitGridColumns(context, pictures, gridWidth, 3, comment.getPictures().size());
			pictures.setAdapter(ImageListAdapter.fromUris(
							context, 
							comment.getPictures(), 
							imageSize,
							imageSize));
			pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							//图片集
							Bundle bundle = new Bundle();
							// The gallery receives every picture path plus the tapped one under
							// the times key.
							bundle.putStringArray("images", comment.getPictures().toArray(new String[0]));
							bundle.putString("times", comment.getPictures().get(position));
							Q.openPage(context, "gallery", "_title=评论图片" , bundle);
						}
					});
			
			q.find(R.id.pictures).visible();
		} else {
			q.find(R.id.pictures).gone();
		}

		
		if (comment.getGrade() > 0) {
			
			// Five placeholder characters plus a space; each of the first five gets a star image
			// span, filled for indexes below the grade and empty otherwise, so grade 3 shows three
			// filled and two empty stars, and any grade from 5 up shows five filled.
			SpannableString sps = new SpannableString("..... ");
			Drawable empty = context.getResources().getDrawable(
					R.drawable.ico_star_03);
								
			// Both star drawables are scaled to 40 percent of their intrinsic size; their bounds
			// set the size at which each ImageSpan draws them.
			empty.setBounds(0, 0, (int) (empty.getIntrinsicWidth() * 0.4),
					(int) (empty.getIntrinsicHeight() * 0.4));
			
			Drawable star = context.getResources().getDrawable(R.drawable.ico_star_04);
			star.setBounds(0, 0, (int) (star.getIntrinsicWidth() * 0.4), 
						   (int) (star.getIntrinsicHeight() * 0.4));
			
			for (int i = 0; i < 5; ++i) {
				if (i < comment.getGrade()) {
					sps.setSpan(new ImageSpan(star, ImageSpan.ALIGN_BASELINE),
							i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					sps.setSpan(new ImageSpan(empty,
							ImageSpan.ALIGN_BASELINE), i, i + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
			
			q.find(R.id.stars).text(sps).visible();
		} else {
			q.find(R.id.stars).gone();
		}
	}

	private static View createView(Context context, ViewGroup parent,
			ShopComment comment) {
		return LayoutInflater.from(context).inflate(
				R.layout.list_item_shop_comment, parent, false);
	}

	public static View newView(Context context, ViewGroup parent, ShopComment comment) {
		View view = createView(context, parent, comment);
		bindView(context, parent, view, comment);
		return view;
	}

	public static View newViewFromMap(Context context, ViewGroup parent, Map<String, Object> data) {
		Gson gson = new Gson();
		
		Log.i("JSON", "gson.toJson(data)=="+gson.toJson(data));
		
		// Converts the map to JSON and back, so the keys must match how Gson maps the fields of
		// ShopComment.
		ShopComment comment = gson.fromJson(gson.toJson(data), ShopComment.class);
		View view = createView(context, parent, comment);
		bindView(context, parent, view, comment);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ShopComment comment = getItems().get(position);
		View view = convertView;
		
		if (convertView == null) {
			view = createView(getContext3(), parent, comment);
		} 

		bindView(getContext3(), parent, view, comment);
		
		return view;
	}

}
