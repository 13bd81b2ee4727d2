/*
 * Shows one comment passed in the data extra: its text, date, nickname, a five-star rating row and
 * an optional picture. The disable_image preference hides the picture. While
 * app.data.image_disable_notice is not set, the preference being on shows a toast saying where to
 * change it, and the flag is then set.
 */
package cn.dordator.lbs.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.Configuration;
import cn.dordator.lbs.R;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.comment_detail)
public class CommentDetailActivity extends BaseActivity {

	@InjectExtra("data")
	private Map<String, Object> commentData;

	@InjectView(R.id.img)
	private RemoteImageView image;

	@InjectView(R.id.date)
	private TextView dateView;

	@InjectView(R.id.content)
	private TextView contentView;

	@InjectView(R.id.nickname)
	private TextView nicknameView;

	@InjectView(R.id.stars)
	private TextView starsView;

	@InjectResource(R.drawable.ico_star_03)
	private Drawable emptyStarDrawable;
	@InjectResource(R.drawable.ico_star_04)
	private Drawable filledStarDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean disableImage = Utils.Pref.getBoolean(this,
				Utils.Pref.preferencesName,
				"disable_image", false);
		if (disableImage) {
			// Setting the flag here keeps the toast from repeating for as long as the flag stays
			// set.
			if (!Configuration.get(
					"app.data.image_disable_notice", false)) {
				Configuration.put("app.data.image_disable_notice",
						true);
				Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改",
						Toast.LENGTH_LONG).show();
			}
		}
		// 通过缩放调整星标尺寸
		emptyStarDrawable.setBounds(0, 0,
				(int) (0.4 * emptyStarDrawable.getIntrinsicWidth()),
				(int) (0.4 * emptyStarDrawable.getIntrinsicHeight()));
		filledStarDrawable.setBounds(0, 0,
				(int) (0.4 * filledStarDrawable.getIntrinsicWidth()),
				(int) (0.4 * filledStarDrawable.getIntrinsicHeight()));
		setTitle("查看评论");
		contentView.setText((String) commentData.get("content"));
		dateView.setText((String) commentData.get("created_at"));
		nicknameView.setText((String) commentData.get("nickname"));
		// A grade that converts to 0 or below hides the stars row, and 0 is also the fallback
		// conversion value.
		if (Utils.convertTo(commentData.get("grade"), 0) <= 0) {
			starsView.setVisibility(View.GONE);
		}
		Integer rating = Utils.convertTo(commentData.get("grade"), 0);
		// Each of the first five characters gets a star image: filled below the grade and empty
		// for the rest. A grade of 3 shows three filled and two empty stars, and any grade above 5
		// shows five filled.
		SpannableString what = new SpannableString("..... ");
		for (int i = 0; i < 5; i++) {
			if (i < rating) {
				what.setSpan(new ImageSpan(this.filledStarDrawable,
						ImageSpan.ALIGN_BASELINE), i, i + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				what.setSpan(new ImageSpan(this.emptyStarDrawable,
						ImageSpan.ALIGN_BASELINE), i, i + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		starsView.setText(what);
		String imageUrl = (String) commentData.get("pic_m");
		if (disableImage) {
			image.setVisibility(View.GONE);
		}
		// The picture shows only when images are enabled and pic_m is a non-empty URL; otherwise
		// it stays gone.
		if (!disableImage && !TextUtils.isEmpty(imageUrl)) {
			image.setVisibility(View.VISIBLE);
			image.setImageRemote(imageUrl);
		} else {
			image.setVisibility(View.GONE);
		}
	}
}
