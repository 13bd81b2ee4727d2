/*
 * Form for adding a shop: submit checks name, address and phone in that order, toasting the first
 * empty one, then posts the three fields to the shop/create API behind a progress dialog; the
 * callback closes the screen on success or shows the server's error.
 */
package cn.dordator.lbs.ui.shop;

import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 新增商家（页面 "shop_create"）：填写名称、地址和电话，提交到 shop/create。
 */
public class ShopCreateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("新增商家");
        setContentLayout(R.layout.activity_shop_create);
        // The handler is bound by method name, so onHandleSubmitClicked must stay public with its
        // name and empty parameter list.
        aQuery.find(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
    }

    public void onHandleSubmitClicked() {
        String name = aQuery.find(R.id.name).getText().toString();
        String address = aQuery.find(R.id.address).getText().toString();
        String phone = aQuery.find(R.id.phone).getText().toString();
        // Only empty text is refused; a field of spaces passes and is sent as typed.
        if (TextUtils.isEmpty(name)) {
            UIHelper.showShortToast(this, "请填写商家名称");
            return;
        }
        if (TextUtils.isEmpty(address)) {
            UIHelper.showShortToast(this, "请填写商家地址");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            UIHelper.showShortToast(this, "请填写联系电话");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("address", address);
        params.put("phone", phone);
        // The callback is also named as a string, so onHandleAPICallback must keep its name and
        // its (String, Result) parameters.
        Q.ajax(Q.query(this).progress(UIHelper.createProgressDialog(this, "正在提交, 请稍后...")),
                URLs.apiUrl("shop/create"), params, this, "onHandleAPICallback");
    }

    public void onHandleAPICallback(String url, Result ret) {
        // On failure the screen stays open with the typed fields, so the user can correct and
        // resubmit.
        if (ret.isSuccess()) {
            UIHelper.showShortToast(this, "提交成功");
            finish();
        } else {
            ret.showErrorToast(this);
        }
    }
}
