package cn.dordator.lbs.ui.utils;

import android.net.Uri;
import android.os.Bundle;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

/**
 * 读取uri参数并进行调度
 */
public class URIActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uri query parameter is required; this activity only parses it, hands it to openUri
        // and leaves.
        final String uri = getRequiredQueryParam("uri");
        Q.openUri(getContext2(), Uri.parse(uri));
        finish();
    }
}
