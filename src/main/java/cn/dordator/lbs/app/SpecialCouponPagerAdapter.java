/*
 * Supplies coupon pages to a ViewPager. Each page is an inflated slide showing one item map's
 * "picture" and "name", with left and right arrow icons shown only where a neighbouring page
 * exists. Views that destroyItem removes go into a queue, and instantiateItem reuses one from
 * there before it inflates a new one.
 */
package cn.dordator.lbs.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.widget.RemoteImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

class SpecialCouponPagerAdapter extends PagerAdapter {
	
	private Queue<View> recycledViews = new LinkedList<View>();
	private List items;
	private Context context;
	
	SpecialCouponPagerAdapter(List items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key object, so an identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		recycledViews.offer((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A reused view keeps its old state, which is why every binding below, arrow visibility
		// included, is set explicitly on each path.
		View v = recycledViews.poll();
		if (v == null) {
			v = View.inflate(context, R.layout.special_coupon_slide_item, null);
		}
		RemoteImageView img = (RemoteImageView) v.findViewById(R.id.img);
		ImageView icoleft = (ImageView) v.findViewById(R.id.ico_left);
		ImageView icoright = (ImageView) v.findViewById(R.id.ico_right);
		TextView title = (TextView) v.findViewById(R.id.title);
		v.findViewById(R.id.bg);
		
		img.setImageRemote((String)((Map<String, Object>)items.get(position)).get("picture"));
		title.setText((String)((Map<String, Object>)items.get(position)).get("name"));
		if (position <= 0) {
			icoleft.setVisibility(View.INVISIBLE);
			icoright.setVisibility(View.VISIBLE);
		} else if (position >= items.size()-1) {
			icoleft.setVisibility(View.VISIBLE);
			icoright.setVisibility(View.INVISIBLE);
		} else {
			icoleft.setVisibility(View.VISIBLE);
			icoright.setVisibility(View.VISIBLE);
		}
		// This overrides the first branch, which would show the right arrow at position 0. With
		// three items, position 0 hides the left arrow, position 2 hides the right and position 1
		// shows both.
		if (items.size() == 1) {
			icoleft.setVisibility(View.INVISIBLE);
			icoright.setVisibility(View.INVISIBLE);
		}
		container.addView(v);
		return v;
	}
}
