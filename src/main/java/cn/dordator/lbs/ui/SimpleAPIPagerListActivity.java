/*
 * A pull-to-refresh list that loads pages from an HTTP API. Subclasses supply the request path,
 * the response type T and how a response becomes rows. loadList builds a query from the launching
 * intent's data URI, extraParams and currentPage, aborts any pending request and sends a new
 * APICallback through aQuery. The callback accepts either a paging map, checked against
 * currentPage and sent as MSG_REFRESH for page 1 or MSG_APPEND for later pages, or a plain list
 * that replaces the rows. The loading flag, currentPage and lastPager are shared by the pull
 * listener, the more footer and the callback, so refresh and more do nothing while a request is
 * flagged. onHandleMessage adds the empty-state text and the more-button state on top of the base
 * list handling.
 */
package cn.dordator.lbs.ui;

import org.apache.http.entity.StringEntity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.GJMoreButton;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SimpleAPIPagerListActivity<T>
        extends SimpleListActivity {
    /**
     * A new callback is made for each request. Its result type is resolved in loadList from the
     * subclass's type argument.
     */
    public class APICallback extends AjaxCallback<T> {

        public APICallback() {
            // Lets a subclass adjust each new callback before loadList sets its method, URL,
            // headers and type.
            onCallbackCreated(this);
        }


        @Override
        public void callback(String url, T json, AjaxStatus status) {

            // These run for every response, before the success check. Pulling from the start is
            // re-enabled (onCreate disables it), the spinner stops and a white background replaces
            // the loading animation.
            pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullRefreshList.onRefreshComplete();
            listView.setBackgroundResource(android.R.color.white);
            loading = false;

            // isSuccess returns true unless a subclass overrides it, so by default every response
            // is parsed.
            if (!isSuccess(json)) {
                UIHelper.showShortToast(getContext2(), getErrorMessage(json));
            } else {

                Object ret = parseResponse(json);
                if (ret != null) {
                    // A map is taken as a paging envelope. page, total, max_page and perpage must
                    // be present as numbers, and extras and data are optional.
                    if (ret instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> pager = Q
                                .cast(ret);
                        Result.CommonPager pagingResult = new Result.CommonPager();

                        pagingResult.page = ((Number) pager.get("page"))
                                .intValue();
                        pagingResult.total = ((Number) pager.get("total"))
                                .intValue();
                        pagingResult.max_page = ((Number) pager.get("max_page"))
                                .intValue();
                        pagingResult.perpage = ((Number) pager.get("perpage"))
                                .intValue();
                        pagingResult.extras = (Map<String, Object>) pager
                                .get("extras");
                        pagingResult.data = (List<Map<String, Object>>) pager
                                .get("data");

                        pagingResult.lastUpdate = System.currentTimeMillis();

                        // extras is set to an empty map when missing, so code reading
                        // lastPager.extras need not check for null.
                        if (pagingResult.extras == null) {
                            pagingResult.extras = new HashMap<String, Object>();
                        }

                        // 过时数据
                        if (pagingResult.page != currentPage) {
                            return;
                        }

                        // Page 1 replaces the rows; later pages go to the base class as MSG_APPEND
                        // with "id" as the key.
                        int msgId = currentPage == 1 ? MSG_REFRESH : MSG_APPEND;
                        totalCount = pagingResult.total;
                        // For example, page 2 of max_page 5 gives true and the more button is
                        // shown; page 5 of 5 gives false and it is hidden.
                        boolean expanded = currentPage < pagingResult.max_page;

                        onDataLoaded(pagingResult.data);
                        // The Object[] is {key, rows, expanded}. The base class uses the key and
                        // rows, and this class reads expanded to set the more button.
                        onHandleMessage(Message.obtain(uiHandler, msgId,
                                new Object[]{"id", pagingResult.data,
                                        expanded}));

                        // lastPager is updated only for accepted pages, and onHandleMoreClicked
                        // reads its page and max_page.
                        lastPager = pagingResult;

                    } else {
                        // A plain list replaces all rows without paging. totalCount becomes 0, so
                        // the title shows no count, and because the message is not an Object[] the
                        // more button is hidden.
                        onDataLoaded((List<Map<String, Object>>) ret);
                        onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
                                ret));
                        totalCount = 0;
                    }

                }

                // loading is cleared for every response, including errors and stale pages.
                loading = false;
                // Runs for every successful response that was not dropped as stale, including a
                // null parse result.
                SimpleAPIPagerListActivity.this.onHandleAPICallback(url, json,
                        ret);
            }
        }

        @Override
        public void failure(int status, String message) {
        }

    }


    protected GJMoreButton moreButton;
    protected Result.CommonPager lastPager;
    protected int currentPage = 1;
    protected String httpMethod;
    protected int totalCount;

    protected SimpleAPIPagerListActivity<T>.APICallback apiCallback;
    protected Map<String, String> extraParams = new HashMap<String, String>();

    protected TextView emptyView;


    protected boolean loading = false;


    protected PullToRefreshListView pullRefreshList;


    /**
     * A pull is ignored while a request is flagged as loading; otherwise it restarts from page 1.
     */
    protected PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            if (!loading) {
                currentPage = 1;
                loading = true;
                loadList();
            }
        }
    };

    public void onDataLoaded(List<Map<String, Object>> data) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.v_simple_pullrefresh_list;
    }

    /**
     * Hook that runs before the HTTP method is read and before the superclass sets the layout.
     */
    protected void prepareBeforeLayout() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareBeforeLayout();
        // An empty result from getHttpMethod falls back to GET.
        this.httpMethod = getHttpMethod();
        if (TextUtils.isEmpty(this.httpMethod)) {
            this.httpMethod = "GET";
        }

        super.onCreate(savedInstanceState);

        // 挂空view 用于显示
        ViewGroup content = (ViewGroup) aQuery.find(android.R.id.content)
                .getView();
        // The empty-state text is added centred over the activity's content frame. It stays hidden
        // until a refresh brings no rows.
        this.emptyView = new TextView(this);
        FrameLayout.LayoutParams emptyLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyLp.gravity = Gravity.CENTER;
        this.emptyView.setLayoutParams(emptyLp);
        this.emptyView.setVisibility(View.GONE);
        content.addView(emptyView);


        View view = aQuery.find(R.id.simple_list).getView();
        // If the layout's simple_list is not a PullToRefreshListView, onCreate stops here: no
        // footer, no adapter on the wrapper and no first load.
        if (view instanceof PullToRefreshListView) {
            pullRefreshList = (PullToRefreshListView) view;
            this.listView = pullRefreshList.getRefreshableView();
        } else {
            return;
        }

        // 构建moreButton
        moreButton = (GJMoreButton) LayoutInflater.from(this).inflate(
                R.layout.item_morebutton, listView, false);
        // With a round-border adapter, the more footer gets a spacer of space_5 height above its
        // content, stacked vertically on a transparent background.
        if (adapter instanceof LsRoundBorderAdapter) {
            View placeHolder = new LsPlaceHolder(this);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 0);
            lp.height = (int) getResources().getDimension(R.dimen.space_5);
            placeHolder.setLayoutParams(lp);
            moreButton.setOrientation(LinearLayout.VERTICAL);
            moreButton.addView(placeHolder, 0);
            moreButton.setBackgroundResource(android.R.color.transparent);
        }
        listView.setFooterDividersEnabled(false);
        // The footer is added as not selectable, so it responds only through its own click
        // listener, not as a list item.
        listView.addFooterView(moreButton, null, false);
        moreButton.setClickListener(this, "onHandleMoreClicked");

        onListViewReady();
        showNoNetwork();

        // Pulling stays disabled until the first response switches the mode to PULL_FROM_START, so
        // no refresh can start during the first load.
        this.pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        this.pullRefreshList.setPullToRefreshOverScrollEnabled(true);
        this.pullRefreshList.setOnRefreshListener(refreshListener);
        this.pullRefreshList.setAdapter(adapter);
        this.pullRefreshList.setOnItemClickListener(this);
        this.pullRefreshList.onRefreshComplete();

        // 100ms之后显示动画
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) getResources()
                        .getDrawable(R.anim.loading);
                listView.setBackgroundDrawable(animation);
                animation.start();

                loadList();
            }
        }, 100);
    }

    @Override
    public void onHandleMessage(Message msg) {
        // The base class updates items first. Then, for MSG_REFRESH only, the empty text is shown
        // when the new rows are null or empty.
        super.onHandleMessage(msg);
        if (msg.what == SimpleListActivity.MSG_REFRESH) {
            List<Map<String, Object>> data = null;
            if (msg.obj != null) {
                if (msg.obj instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> data2 = (List<Map<String, Object>>) msg.obj;
                    data = data2;
                } else if (msg.obj instanceof Object[]) {
                    Object[] objs = (Object[]) msg.obj;
                    String key = (String) objs[0];
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> data2 = (List<Map<String, Object>>) objs[1];
                    data = data2;
                }
            }
            if (data == null || data.size() == 0) {
                emptyView.setText("暂无数据");
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setText("");
                emptyView.setVisibility(View.GONE);
            }
        }

        // The more button is shown only for an Object[] whose index 2 is Boolean true. A List, a
        // null obj or a shorter array hides it.
        if (msg.obj != null && msg.obj instanceof Object[]) {
            Object[] objs = (Object[]) msg.obj;
            if (objs.length > 2 && objs[2] instanceof Boolean) {
                boolean expanded = (Boolean) objs[2];
                if (expanded) {
                    moreButton.setContentShown(true);
                } else {
                    moreButton.setContentShown(false);
                }
            } else {
                moreButton.setContentShown(false);
            }
        } else {
            moreButton.setContentShown(false);
        }
    }

    @Override
    protected void loadList() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {

                // The query parameters of the launching intent's data URI are the base of every
                // request. Without a data URI, nothing is requested.
                Map<String, String> params = StringUtils.parseQuery(uri
                        .getQuery());

                // 去掉下划线开头的内部参数
                Set<String> keysToRemove = new HashSet<String>();
                // Keys starting with "_" are dropped. For example, "?_x=1&q=a" sends only q.
                for (String key : params.keySet()) {
                    if (key.startsWith("_")) {
                        keysToRemove.add(key);
                    }
                }
                for (String key : keysToRemove) {
                    params.remove(key);
                }

                // extraParams override URI values with the same key. The page parameter, put last,
                // overrides both.
                params.putAll(extraParams);

                String pageParamName = getPageParamName();
                if (!TextUtils.isEmpty(pageParamName)) {
                    params.put(pageParamName, String.valueOf(currentPage));
                }

                // Repeated ids are sent in front of the other parameters. For example,
                // "?id=3&id=7" becomes "id[]=3&id[]=7&", and a single id becomes "id=3&".
                List<String> ids = uri.getQueryParameters("id");
                String idParam = "";
                if (ids != null && ids.size() > 1) {
                    idParam = "id[]=" + StringUtils.join(ids, "&id[]=") + "&";
                    params.remove("id[]");
                    params.remove("id");
                } else if (ids.size() == 1) {
                    idParam = "id=" + ids.get(0) + "&";
                    params.remove("id");
                }
                String query = idParam + StringUtils.buildQuery(params, false);

                String baseUrl = getRequestPath();

                // The previous pending request is aborted before a new one is built.
                if (apiCallback != null) {
                    apiCallback.abort();
                    apiCallback = null;
                }

                apiCallback = new APICallback();
                if ("POST".equals(this.httpMethod)) {
                    // POST
                    apiCallback.method(1);
                    if (!TextUtils.isEmpty(query)) {
                        query = query + "&" + "";
                    }
                } else {
                    // GET
                    apiCallback.method(0);
                    if (!TextUtils.isEmpty(query)) {
                        query = query + "&" + "";
                    }
                }

                if (!TextUtils.isEmpty(query)) {
                    // POST sends the query as a UTF-8 request body through the "%entity"
                    // parameter. GET appends the encoded query to the path with "?", or with "&"
                    // when the path already has one, as in "/list?x=1".
                    if ("POST".equals(this.httpMethod)) {
                        try {
                            apiCallback.param("%entity", new StringEntity(query,
                                    "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String sign = baseUrl.indexOf('?') == -1 ? "?" : "&";
                        baseUrl = baseUrl
                                + sign
                                + StringUtils.encodeQuery(query);
                    }
                }

                apiCallback.url(baseUrl);

                apiCallback
                        .header(
                                "User-Agent",
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_2) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4");
                // The cast requires the runtime class to extend this class directly with a
                // concrete type argument, for example "extends
                // SimpleAPIPagerListActivity<JSONObject>". Otherwise it throws ClassCastException.
                ParameterizedType type = (ParameterizedType) this.getClass()
                        .getGenericSuperclass();
                apiCallback
                        .type((Class<T>) type.getActualTypeArguments()[0]);
                aQuery.ajax(apiCallback);
            }
        }
    }

    /**
     * Returning null or an empty string leaves the page number out of the request.
     */
    protected String getPageParamName() {
        return "page";
    }

    public abstract String getRequestPath();

    /**
     * Return a Map for a paging envelope, a List for plain rows, or null to show nothing.
     */
    protected abstract Object parseResponse(T json);

    protected String getHttpMethod() {
        return "GET";
    }

    protected String getQueryPrefix() {
        return "";
    }

    protected String getQuerySuffix() {
        return "";
    }

    protected void onCallbackCreated(
            SimpleAPIPagerListActivity<T>.APICallback callback) {

    }

    protected String getErrorMessage(T json) {
        return "API读取失败";
    }

    protected boolean isSuccess(T json) {
        return true;
    }

    /**
     * Ignored while loading or on the last page. The next page is lastPager.page + 1: on page 2 of
     * 4 it requests page 3. setExpanded(true) marks the footer as loading.
     */
    public void onHandleMoreClicked() {
        if (!loading) {
            if (lastPager.max_page > this.currentPage) {
                loading = true;
                moreButton.setExpanded(true);
                currentPage = lastPager.page + 1;
                loadList();
            }
        }
    }

    /**
     * A positive total is appended to the base title, as in "Shops(12)". A zero total, set for
     * plain-list responses, restores the plain title.
     */
    public void onHandleAPICallback(String url, T json, Object ret) {
        if (totalCount > 0) {
            this.setTitle(this.title + "("
                    + totalCount + ")");
        } else {
            this.setTitle(this.title);
        }
    }

}
