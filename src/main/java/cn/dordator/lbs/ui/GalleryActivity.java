/*
 * Shows a swipeable preview of remote images passed in through the intent, with a caption, a time
 * text and an "n/total" counter below. onCreate reads three parallel string arrays, wires the
 * paged view to the adapter and the change listener, and gives the page indicator one dot per
 * image. The adapter loads each page's image asynchronously through AQuery. Both the load callback
 * and the page-change listener call showCaption, so the text follows the page on screen. titles
 * and times are indexed by image position, so they need to be at least as long as images.
 */
package cn.dordator.lbs.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图片预览界面
 * 
 */
public class GalleryActivity extends BaseActivity {
    /**
     * Intent extra keys; each one is read with getStringArrayExtra in onCreate.
     */
    public static final String EXTRA_IMAGES = "images";
    public static final String EXTRA_TOTILS = "totils";
    public static final String EXTRA_TIMES = "times";
    /**
     * Parallel arrays indexed by page position. They start empty so the adapter reports zero pages
     * until onCreate fills them.
     */
    String[] images = new String[0];
    String[] titles = new String[0];
    String[] times = new String[0];
    PagedView pagedView;
    PageIndicator pageIndicator;
    /*显示详细信息*/
    TextView textView;
    /*显示时间信息*/
    TextView textView1;
    /*页面分隔提示*/
    TextView pageTextView;
    PagedView.OnPagedViewChangeListener pageChangeListener = new PagedView.OnPagedViewChangeListener() {

        @Override
        public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
            // Keeps the indicator dot and the captions in step with the page the user swiped to.
            pageIndicator.setActiveDot(newPage);
            showCaption(newPage);
        }

        // The other two listener callbacks are left empty; only page changes matter here.
        @Override
        public void a(PagedView pagedView) {
        }

        @Override
        public void b(PagedView pagedView) {
        }

    };
    PagedAdapter adapter = new PagedAdapter() {
        @Override
        public int getCount() {
            // The page count follows images alone; titles and times are not consulted.
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            return images[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled page view when one is given, and inflates item_gallery only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext2()).inflate(R.layout.item_gallery, pagedView, false);
            }
            // A position past the array leaves the view untouched and starts no image load.
            if (position < images.length) {
                final AQuery query = Q.query(convertView);
                Log.i("IMAGE", "data.size" + images.length);
                // The spinner is shown before the request, and the load callback hides it once the
                // load finishes.
                query.find(android.R.id.progress).visible();
                Log.i("IMAGE", "url===" + Q.imageUrl(images[position]));
                Log.i("IMAGE", "data[position]===" + images[position]);
                // Both caches on, no target width, noimg2 if loading fails; the captions are those
                // of the page shown.
                query.find(android.R.id.icon).image(Q.imageUrl(images[position]), true, true, 0, R.drawable.noimg2, new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        query.find(android.R.id.progress).gone();
                        iv.setImageBitmap(bm);
                        // The load can finish after the user has swiped away, so captions are
                        // refreshed only if this page is still the one shown. For example, page 2
                        // finishing while page 3 is visible leaves page 3's text alone.
                        if (position == pagedView.getCurrentPage()) {
                            showCaption(position);
                        }
                    }
                });

            }
            return convertView;
        }
    };

    /**
     * Sets the 1-based counter and both captions for a position; with 5 images and position 2 the
     * counter reads "3/5". When titles is non-null, titles[position] and times[position] are read
     * directly, so times must also be present and both arrays must cover every image index.
     */
    void showCaption(int position) {
        pageTextView.setText((position + 1) + "/" + images.length);
        if (titles == null) { /*如果主体没有标题时候隐藏显示*/
            textView.setVisibility(View.INVISIBLE);
            textView1.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView1.setVisibility(View.VISIBLE);
            textView.setText(titles[position]);
            textView1.setText(times[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_gallery);
        images = getIntent().getStringArrayExtra(EXTRA_IMAGES);
        titles = getIntent().getStringArrayExtra(EXTRA_TOTILS);
        times = getIntent().getStringArrayExtra(EXTRA_TIMES);
        // Without an images extra the activity shows no pages, and titles and times are reset to
        // empty arrays as well.
        if (images == null) {
            images = new String[0];
            titles = new String[0];
            times = new String[0];
        }
        this.textView = aQuery.find(R.id.textview).getTextView();
        this.textView1 = aQuery.find(R.id.textview1).getTextView();
        this.pageTextView = aQuery.find(R.id.textviewpage).getTextView();
        // The listener attached here also uses pageIndicator, which is assigned a few lines below.
        pagedView = (PagedView) aQuery.find(R.id.paged_view).getView();
        pagedView.setOnPageChangeListener(pageChangeListener);
        pagedView.setAdapter(adapter);

        pageIndicator = (PageIndicator) aQuery.find(R.id.page_indicator).getView();
        pageIndicator.setDotCount(images.length);
        // With a single image the indicator is hidden, since one dot tells nothing.
        if (images.length == 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        // Reads an optional string under the EXTRA_TIMES key and, if it equals one of the image
        // entries, passes that index to pagedView.b. indexOf returns the first match, so
        // duplicates resolve to the earliest page, and a miss (-1) leaves the starting page
        // unchanged.
        String image = getOptionalStringExtra(EXTRA_TIMES);
        if (!TextUtils.isEmpty(image)) {
            List<String> imageList = new ArrayList<String>(Arrays.asList(images));
            int pos = imageList.indexOf(image);
            if (pos >= 0) {
                pagedView.b(pos);
            }
        }
    }


}
