/*
 * Lets the user search for a railway station by pinyin or its short form, and lists recently
 * chosen stations first. loadList fills the initial list from the "railway_station" recent-keyword
 * store on a background thread. filter runs TrainStation.searchStations for the typed text. Both
 * post the resulting list to uiHandler as MSG_REFRESH. A click records the station in that same
 * store. It then either returns the station to the caller or opens the station page dated
 * tomorrow.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.bean.TrainStation;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.Lv1FilterableSelectorActivity;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class RailwayStationFilterActivity extends Lv1FilterableSelectorActivity {

    private static JoinPoint.StaticPart onHandleDismissClickedPart;
    private static JoinPoint.StaticPart onHandleItemClickedPart;
    /**
     * Set from the "need_return" extra and false when it is absent; it decides whether a click
     * returns a result or opens a new page.
     */
    boolean needReturn;

    static {
        // Prepares the static parts before any traced handler can build a join point from them.
        initJoinPoints();
    }

    // join point descriptions for the UI event tracking aspect
    private static void initJoinPoints() {
        Factory factory = new Factory("RailwayStationFilterActivity.java", RailwayStationFilterActivity.class);
        onHandleItemClickedPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.lbs.ui.traffic.RailwayStationFilterActivity",
                        "java.util.Map", "item", "", "void"), 52);
        onHandleDismissClickedPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleDismissClicked", "cn.dordator.lbs.ui.traffic.RailwayStationFilterActivity",
                        "", "", "", "void"), 77);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText editText = aQuery.find(android.R.id.text1).getEditText();
        editText.setHint("输入拼音或简拼快速检索");
        // The search field is focused at once so typing can start straight away.
        editText.requestFocus();
        needReturn = getIntent().getBooleanExtra("need_return", false);
    }

    @Override
    protected void loadList() {
        // The method is named by string, so renaming onRunInitRecent also means changing this
        // literal.
        runMethodOnBackThread(this, "onRunInitRecent");
    }

    @Override
    public SimpleAdapter createAdapter() {
        return new SimpleAdapter(this, items, R.layout.item_text1, new String[] {
            "text1"
        }, new int[] {
            android.R.id.text1
        });
    }

    @Override
    protected String getFilterRegex() {
        return null;
    }

    @Override
    public void onHandleItemClicked(Map<String, Object> item) {
        JoinPoint joinPoint = Factory.makeJP(onHandleItemClickedPart, this, this, item);
        TrackUIEvent.aspectOf().traceHandle(onHandleItemClickedPart, joinPoint);
        Bundle data = new Bundle();
        // The whole item map is serialized into the "data" extra for the next page.
        data.putSerializable("data", Q.toSerializable(item));

        // Saved under the "railway_station" category that onRunInitRecent queries, so a picked
        // station appears in the list shown on the next open.
        Recent.saveKeyword("" + item.get("text1"), "railway_station", item);

        // In return mode the item goes back to the caller as a "data" extra with RESULT_OK, and no
        // page is opened.
        if (needReturn) {
            Intent i = new Intent();
            i.putExtra("data", Q.toSerializable(item));
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Q.openPage encodes the query values.
            String no = (String) item.get("name");
            Q.openPage(this,
                    "traffic_railway_station",
                    "station=" + no + "&date=" + Format.FMT_DATE_DAY.format(DateUtils.tomorrow()),
                    data);
        }
    }

    @Override
    public void onHandleDismissClicked() {
        JoinPoint joinPoint = Factory.makeJP(onHandleDismissClickedPart, this, this);
        TrackUIEvent.aspectOf().traceHandle(onHandleDismissClickedPart, joinPoint);
        // Closes without setting a result, so a caller waiting for one gets the default cancel
        // result.
        finish();
    };

    @Override
    protected void filter(final String text) {
        // The search runs off the UI thread, and its result is handed back through uiHandler as a
        // MSG_REFRESH message.
        runOnBackThread(new Runnable() {

            @Override
            public void run() {
                Message.obtain(uiHandler, MSG_REFRESH, TrainStation.searchStations(text))
                        .sendToTarget();
            }
        });

    }

    /**
     * Runs on a background thread through loadList and posts the stored recent stations as a
     * MSG_REFRESH message.
     */
    public void onRunInitRecent() {
        List<Map<String, Object>> data = Recent.queryKeywordMaps("",
                "railway_station");
        Message.obtain(uiHandler, MSG_REFRESH, data).sendToTarget();
    }

}
