/*
 * Shows a list of images in item_image_uri rows. Each row's image view is sized to the image's
 * width and height before the picture is loaded with the same two values.
 */
package cn.dordator.lbs.widget.list.base;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.base.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends BaseListAdapter<Image> {

    public ImageListAdapter(Context context, List<Image> items) {
        super(context, items);
    }

    /**
     * Builds one Image per URI string, in input order, all with the same default width and height.
     * An empty list gives an adapter with no rows.
     */
    public static ImageListAdapter fromUris(Context context, List<String> uris, float defaultWidth, float defaultHeight) {
        List<Image> items = new ArrayList<Image>();
        for (String u : uris) {
            items.add(new Image(Uri.parse(u), defaultWidth, defaultHeight));
        }
        return new ImageListAdapter(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(getContext3()).inflate(R.layout.item_image_uri, parent, false);
            // generate the view
        } else {
            view = convertView;
        }
        Image image = getItems().get(position);
        // The view is resized on every bind because a recycled row may have held an image of
        // another size.
        Q.query(view).find(R.id.image).width(image.getWidth()).height(image.getHeight());
        UIHelper.loadImageWithParams(Q.query(view).find(R.id.image), image.getUri().toString(), new float[] {image.getWidth(), image.getHeight()});
        return view;
    }

}
