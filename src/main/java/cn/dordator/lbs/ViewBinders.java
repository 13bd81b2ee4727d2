/*
 * Provides one shared SimpleAdapter.ViewBinder that binds each value by its runtime type and by
 * the view's type. Booleans set visibility, and text types go to TextViews. URLs, drawables,
 * bitmaps and resource ids go to ImageViews; drawables, Long bitmasks and resource ids become
 * backgrounds of other views. Object[] tuples starting with a string key carry image options or a
 * size. Returning true tells SimpleAdapter the view is bound, so the earlier checks win over later
 * ones.
 */
package cn.dordator.lbs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;

import com.androidquery.callback.ImageOptions;

import java.util.Date;

public class ViewBinders {
    public static final SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data,
                                    String textRepresentation) {
            boolean bound = false;
            // Non-null only for an Object[] of two or more elements whose first element is a
            // String; for example, {"size", 100, 50} gives "size".
            String handle = firstStringArgument(data);
            // 绑定显示隐藏
            if (data instanceof Boolean) {
                // Checked first, so a Boolean controls visibility for any view type.
                view.setVisibility(((Boolean) data) ? View.VISIBLE : View.GONE);
                return true;
            }

            // 绑定text
            if (view instanceof TextView) {
                if (data instanceof String) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText((String) data);
                    return true;
                } else if (data instanceof CharSequence) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText((CharSequence) data);
                    return true;
                } else if (data instanceof Date) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(StringUtils.formatRelativeDate((Date) data));
                    return true;
                }
                // A five-element int[] holds the padding followed by the left, top, right and
                // bottom drawable resource ids; 0 means no drawable on that side.
                if (data instanceof int[] && ((int[]) data).length == 5) {
                    int[] params = ((int[]) data);
                    ((TextView) view).setCompoundDrawablePadding(params[0]);
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(params[1], params[2], params[3], params[4]);
                    return true;
                }

            }

            // 绑定url地址和image_options
            if (view instanceof ImageView) {
                if (data instanceof String) {// ImageView 的 Url_地址
                    // The URL is read from textRepresentation, and an empty value clears the
                    // image.
                    if (TextUtils.isEmpty(textRepresentation)) {
                        Q.query(view).image((Drawable) null);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                    // The options tag comes from an earlier "image_options" tuple bound to this
                    // same view, and it stays on the view until overwritten.
                    final ImageOptions options = (ImageOptions) view
                            .getTag(R.id.tag_aquery_image_options);
                    if (options == null) {
                        Q.query(view).image(textRepresentation);
                    } else {
                        Q.query(view).image(textRepresentation, options);
                    }
                    return true;
                } else if (data instanceof Drawable) {

                    view.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageDrawable((Drawable) data);
                    return true;
                } else if (data instanceof Bitmap) {
                    view.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                } else if (data instanceof Number) {
                    view.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageResource(((Number) data)
                            .intValue());
                    return true;
                } else if (!TextUtils.isEmpty(handle)) {
                    if ("image_options".equals(handle)) {
                        // Element 1 of the tuple is stored as the view's image options for later
                        // URL binds.
                        view.setTag(R.id.tag_aquery_image_options,
                                ((Object[]) data)[1]);
                        return true;
                    }
                }
            } else {
                if (data instanceof Drawable) {
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundDrawable((Drawable) data);
                    return true;
                } else if (view instanceof ViewGroup && data instanceof Long) { // 绑定位掩码
                    // 用来控制多视图显示隐藏的
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();
                    for (int idx = 0; idx < childCount; idx++) {
                        boolean visible = (((Long) data) >> idx & 1) != 0;
                        viewGroup.getChildAt(idx).setVisibility(
                                visible ? View.VISIBLE : View.GONE);
                    }
                    return true;
                } else if (data instanceof Number) {
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(((Number) data)
                            .intValue());
                    return true;
                }
            }
            // A {"size", width, height} tuple resizes the view from elements 1 and 2 but still
            // reaches the final return false.
            if (!TextUtils.isEmpty(handle)) {
                if ("size".equals(handle)) {// 视图大小改变
                    Q
                            .query(view)
                            .width(((Number) ((Object[]) data)[1])
                                    .intValue())
                            .height(((Number) ((Object[]) data)[2]).intValue());
                }
            }
            return bound;
        }

        private String firstStringArgument(Object data) {
            if (data instanceof Object[]) {
                final Object[] array = (Object[]) data;
                // A tuple needs at least two elements, so a one-element array yields no key.
                if (array.length > 1 && array[0] instanceof String)
                    return (String) array[0];
            }
            return null;
        }

    };
}
