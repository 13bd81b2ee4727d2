/*
 * Shows a titled panel of key/value rows built from intent extras. Once the layout is set,
 * showNoNetwork hides the panel, then the HEADER_TITLE extra fills the header and the BODY_DATA
 * extra, a serialized map, fills the body. Each of those makes the panel visible again, so with
 * neither extra the panel stays hidden.
 */
package cn.dordator.lbs.ui.base.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;

import java.util.Map;

public class PanelActivity extends BaseShowActivity {
    public final static String BODY_DATA = "body_data";
    public final static String HEADER_TITLE = "header_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating also runs showNoNetwork, which hides the panel and fills the header and body
        // from the extras.
        setContentLayout(R.layout.activity_show_panel);
    }

    @Override
    protected void showNoNetwork() {
        super.showNoNetwork();
        // Hidden first so the panel never shows empty; only setHeaderTitle or setBodyItems make it
        // visible.
        aQuery.find(R.id.panel).gone();
        Bundle data = getIntent().getExtras();
        if (data.getString(HEADER_TITLE) != null) {
            setHeaderTitle(data.getString(HEADER_TITLE));
        }
        if (data.getSerializable(BODY_DATA) != null) {
            // 根据arguments生成body
            Map<String, String> params = Q.cast(data.getSerializable(BODY_DATA));
            setBodyItems(params);
        }
    }

    protected void setHeaderTitle(String title) {
        aQuery.find(R.id.panel).visible();
        aQuery.find(R.id.header).text(title);
    }

    protected void setBodyItems(Map<String, String> params) {
        aQuery.find(R.id.panel).visible();
        ViewGroup body = Q.cast(aQuery.find(R.id.body).getView());
        // Clearing first lets repeated calls replace the rows. Each entry becomes one row with the
        // key on the left and the value on the right, in the map's iteration order.
        body.removeAllViews();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Inflated with the body as parent so the row gets its layout params, but not
            // attached, then added explicitly below.
            ViewGroup item = Q.cast(LayoutInflater.from(getContext2()).inflate(R.layout.activity_show_panel_item, body, false));
            Q.query(item).find(R.id.left).text(entry.getKey());
            Q.query(item).find(R.id.right).text(entry.getValue());
            body.addView(item);
        }
    }
}
