/*
 * Binds menu rows whose title may be plain or styled text and whose icon is a ready Bitmap, using
 * the main_menu_item layout.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.section.SimpleAdapterList;

public class ItemList extends SimpleAdapterList {

    public ItemList(Activity activity, int viewLayout) {
        super(activity, viewLayout);
    }

    // 数据与视图的绑定
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean bind = false;
        switch (view.getId()) {
            // SimpleAdapter's own ImageView binding takes only resource ids or strings, so Bitmaps
            // are set here. A null icon hides the view rather than leaving an old image showing.
            case R.id.img:
                if (data != null) {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                bind = true;
                break;
            // Spanned titles are set as they are, to keep their styling. Plain strings use
            // SimpleAdapter's text form.
            case R.id.title:
                if (data instanceof String) {
                    ((TextView) view).setText(textRepresentation);
                } else {
                    ((TextView) view).setText((Spanned) data);
                }
                bind = true;
                break;
        }
        // Any other id leaves bind false, so SimpleAdapter binds that view itself.
        return bind;
    }

    // 这里指定ListView的adapter
    @Override
    protected final void createAdapter() {
        adapter = new SimpleAdapter(activity, items, R.layout.main_menu_item, new String[] {
                "title", "icon"
        }, new int[] {
                R.id.title, R.id.img
        });

    }
}
