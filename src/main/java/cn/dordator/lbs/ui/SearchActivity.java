/*
 * A keyword search screen: it picks a search scope from the launching intent, lists the recent
 * keywords saved for that scope, and hands the submitted keyword to a result-list screen. onCreate
 * settles searchType and targetComponent before calling the superclass, which builds the list and
 * later calls loadList. Each edit in the box queries recent keywords on a background thread and
 * posts them to uiHandler as MSG_REFRESH, which replaces the rows. Submitting saves the keyword
 * under searchType, finishes this screen and starts an ACTION_SEARCH intent aimed at
 * targetComponent. While the trimmed text is empty, the submit button is labelled and acts as
 * cancel.
 */
package cn.dordator.lbs.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;

import java.util.Map;

public class SearchActivity extends SimpleListActivity implements
        TextWatcher, TextView.OnEditorActionListener {
    /**
     * Set in onCreate to a clause matching display2 against the settled search type.
     */
    String filterClause;
    EditText searchEdit;
    Button submitButton;
    Button clearButton;
    String searchType;

    Bundle extraBundle;

    ComponentName targetComponent;

    @Override
    public BaseAdapter createAdapter() {
        return createSimpleAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 根据type参数决定搜索范围
        Intent intent = getIntent();
        // The data URI's "type" parameter wins. The "type" extra is read only when the URI is
        // missing or its value is empty, and "shop" is the last fallback.
        Uri uri = intent.getData();
        if (uri != null) {
            searchType = uri.getQueryParameter("type");
        }
        if (TextUtils.isEmpty(searchType)) {
            if (intent.hasExtra("type")) {
                searchType = intent.getStringExtra("type");
            } else {
                searchType = "shop";
            }
        }

        // extras包
        if (intent.hasExtra("extras")) {
            extraBundle = intent.getBundleExtra("extras");
        } else {
            extraBundle = null;
        }

        // 根据搜索类型确定结果页
        if ("coupon".equals(searchType)) {
            targetComponent = Q
                    .componentName(".ui.coupon.CouponListActivity");
        } else if ("discount".equals(searchType)) {
            targetComponent = Q
                    .componentName(".ui.discount.DiscountListActivity");
        } else if ("cardshop".equals(searchType)) {
            targetComponent = Q
                    .componentName(".ui.card.CardShopListActivity");
        } else {
            // An unrecognised type, for example "hotel", is rewritten to "shop", so saved keywords
            // and the result page use the same type.
            searchType = "shop";
            targetComponent = Q
                    .componentName(".ui.shop.ShopListActivity");
        }

        this.filterClause = "display2 = '" + searchType + "'";
        // searchType must be settled before super.onCreate, because the superclass schedules
        // loadList, which queries recent keywords by searchType.
        super.onCreate(savedInstanceState);

        q_().setVisibility(View.GONE);
        this.searchEdit = aQuery.find(android.R.id.text1).getEditText();
        this.submitButton = aQuery.find(android.R.id.button1)
                .clicked(this, "onHandleSubmitClicked").getButton();
        this.clearButton = aQuery.find(android.R.id.button2)
                .clicked(this, "onHandleClearClicked").getButton();

        if (intent.hasExtra("hintText")) {
            this.searchEdit.setHint(intent.getStringExtra("hintText"));
        } else {
            this.searchEdit.setHint(R.string.activity_search_default_hint);
        }

        if (TextUtils.isEmpty(this.searchEdit.getText().toString())) {
            if (intent.hasExtra("initText")) {
                this.searchEdit.setText(intent.getStringExtra("initText"));
            } else {
                this.searchEdit.setText("");
            }
        }

        // With all the text selected, the first keystroke replaces any initText instead of
        // appending to it.
        this.searchEdit.selectAll();

        // The listeners are attached after the initial setText, so filling the box does not start
        // an extra background query through afterTextChanged.
        this.searchEdit.addTextChangedListener(this);
        this.searchEdit.setOnEditorActionListener(this);

        // The button's starting label follows the same rule as afterTextChanged: Cancel when the
        // trimmed text is empty, Search otherwise.
        if (TextUtils.isEmpty(this.searchEdit.getText().toString().trim())) {
            this.submitButton.setText(R.string.btn_cancel);
        } else {
            this.submitButton.setText(R.string.btn_search);
        }

    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public void onHandleItemClicked(Map<String, Object> item) {
        // Tapping a recent keyword copies the row's "name" value into the box and submits it at
        // once.
        if (this.searchEdit != null) {
            this.searchEdit.setText((String) item.get("name"));
            this.onHandleSubmitClicked(this.searchEdit);
        }
    }

    public void onHandleSubmitClicked(View v) {
        final String text = this.searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            // Empty trimmed text just closes the screen, which makes the button a cancel.
            finish();
        } else {
            // The keyword is saved before leaving, so it shows in this type's recent list next
            // time. The result screen is started after finish(), with the query under
            // SearchManager.QUERY.
            Recent.saveKeywordWithoutExtras(text, searchType);
            setResult(RESULT_OK);
            finish();

            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, text);
            intent.setComponent(targetComponent);
            if (extraBundle != null) {
                // Extras from the launching intent are passed on under "app_data", the key
                // SearchManager uses for application data.
                intent.putExtra("app_data", extraBundle);
            }

            startActivity(intent);
        }
    }

    public void onHandleClearClicked(View v) {
        // The visible list is emptied on the UI thread right away. Deleting the stored keywords of
        // this type runs on a background thread.
        items.clear();
        adapter.notifyDataSetChanged();
        runOnBackThread(new Runnable() {

            @Override
            public void run() {
                Recent.deleteKeywordsByType(searchType);

            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes whitespace-only input count as empty: "  " shows Cancel and queries with
        // "".
        final String text = this.searchEdit.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            this.submitButton.setText(R.string.btn_cancel);
        } else {
            this.submitButton.setText(R.string.btn_search);
        }

        // Each change starts its own background query. The result arrives as MSG_REFRESH and
        // replaces the shown rows.
        runOnBackThread(new Runnable() {

            @Override
            public void run() {
                Message
                        .obtain(uiHandler, MSG_REFRESH,
                                Recent.queryKeywords(text, searchType))
                        .sendToTarget();

            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action submits. Returning false leaves every other action to
        // default handling.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            onHandleSubmitClicked(v);
            return true;
        }

        return false;
    }

    @Override
    protected void loadList() {
        // Runs the query on the calling thread and hands the message straight to onHandleMessage
        // instead of sending it. It uses an empty keyword for the current type.
        onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
                Recent.queryKeywords("", searchType)));
    }

    public SimpleAdapter createSimpleAdapter() {
        // Each row binds only its "text1" value to android.R.id.text1. The superclass installs
        // itself as the adapter's view binder.
        return new SimpleAdapter(this, items, R.layout.item_text1,
                new String[]{"text1"}, new int[]{android.R.id.text1});
    }
}
