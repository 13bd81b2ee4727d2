/*
 * Lets the user report a problem with a shop. One button opens a single-choice dialog over
 * BUG_TYPES, and the other validates and then posts the shop id, the chosen type's label and the
 * entered text to shop/bug_report. The API callback shows the result and closes the screen.
 * selectedType is shared between the dialog and the submit step and stays -1 until a type is
 * picked.
 */
package cn.dordator.lbs.ui.shop;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ShopBugReportActivity extends BaseActivity {
    public static final int REPORT_LIMIT = 256;
    public static final CharSequence BUG_TYPES[] = { "商家信息错误", "地图位置有误",
            "店铺不存在" };
    /**
     * -1 is passed to the dialog as the checked item, so no row starts selected; once a type is
     * picked it holds an index into BUG_TYPES.
     */
    private int selectedType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("shop", "ShopBugReportActivity");
        setTitle("店铺纠错");
        setContentLayout(R.layout.activity_shop_bug_report);
        // The handlers are named by string, so renaming the public methods below breaks these
        // bindings.
        aQuery.find(android.R.id.button1).clicked(this,
                "onHandleTypeClicked");
        aQuery.find(R.id.btn_submit).clicked(this,
                "onHandleSubmitClicked");
    }

    public void onHandleTypeClicked(){
        UIHelper.createAlertDialogBuilder((Context) this)
                .setSingleChoiceItems(BUG_TYPES, selectedType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // The chosen index also relabels the type button with that type's
                                // text.
                                selectedType = i;
                                aQuery.find(android.R.id.button1)
                                        .text(BUG_TYPES[selectedType]);
                                dialog.dismiss();
                            }
                        }).show();
    }

    public void onHandleSubmitClicked() {
        // Without a data URI or a non-empty "id" query parameter, the screen closes without
        // sending anything.
        if (getIntent().getData() ==null){
            finish();
            return;
        }
        String id = getIntent().getData().getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            finish();
            return;
        }
        // The type is checked before the text; each failure shows a toast and keeps the screen
        // open.
        if (selectedType<0) {
            UIHelper.showShortToast(this, "请选择类别");
            return;
        }
        String comment = aQuery.find(android.R.id.text1).getText().toString();
        if (TextUtils.isEmpty(comment)) {
            UIHelper.showShortToast(this, "请填写内容");
            return;
        }
        // Values go as a map, so the request encodes each one whole.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("id", id);
        body.put("title", BUG_TYPES[selectedType].toString());
        body.put("content", comment);
        // The callback is also named by string, so onHandleAPICallback must keep its name and its
        // (String, Result) parameters.
        Q.ajax(
                Q.query(this).progress(
                        UIHelper.createProgressDialog(this, "正在提交, 请稍后...")),
                URLs.apiUrl("shop/bug_report"),
                    body, this, "onHandleAPICallback");
    }

    public void onHandleAPICallback(String url, Result ret) {
        if (ret.isSuccess()) {
            UIHelper.showShortToast(this,"提交成功");
        }else{
            ret.showErrorToast(this);
        }
        // Runs after both success and failure, so a failed report needs the screen to be opened
        // again.
        finish();
    }
}
