/*
 * Shows the trains between two stations, and optionally the two legs through a middle station, as
 * a list of train cards with price rows. Station maps and the date come from the launching intent
 * in onCreate, which picks the endpoint via getRequestPath. parseResponse splits the reply into
 * outbound and return legs, and onDataLoaded adds display keys to each train. The radio group
 * swaps the list between legs and posts a train count for the header. The action bar item opens a
 * date dialog whose buttons validate the date, then open a ticket page with the station codes of
 * the current leg.
 */
package cn.dordator.lbs.ui.traffic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.SimpleAPIPagerListActivity;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import greendroid.widget.ActionBarItem;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 站站查询
 */

public class RailwayRouteActivity extends
        SimpleAPIPagerListActivity<InputStream> {
    public static final String TIMETABLE_URL = "http://apps.virsir.com/train_query_timetable?api=2&lang=zh_cn";
    public static final String MIDDLE_URL = "http://apps.virsir.com/train_query_middle?api=2&lang=zh_cn";

    /**
     * Message code for the header's train count, carried in arg1; values of zero or less hide the
     * header.
     */
    public static final int MSG_TRAIN_COUNT = 0x301;

    public static final String MODE_STUDENT = "00";
    public static final String MODE_QUERY = "0X00";

    RadioGroup directionGroup;

    /**
     * Travel date from the intent's "date" extra, parsed with Format.FMT_DATE_DAY to preset the
     * date dialog.
     */
    String travelDate;

    /**
     * 数据缓存
     */
    Map<String, Object> startStation;
    Map<String, Object> endStation;
    /**
     * Legs from the last parsed response; each map holds "items", "from" and "to" and is replaced
     * on every parse.
     */
    Map<String, Object> outboundRoute;

    /**
     * Optional middle station; when set, the request goes to the middle endpoint and the ticket
     * query splits at this station.
     */
    Map<String, Object> centerStation;
    Map<String, Object> returnRoute;

    /**
     * Shared by the dialog preset and the date check, so its value changes between those steps.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * The dialog button that was last pressed, or -1 when none has been since the dialog opened.
     */
    int dialogChoice = -1;
    DialogInterface.OnClickListener dateDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog was built with a null date-set listener, so each button routes here,
            // records which one it was, and reads the picker through its "mDatePicker" field to
            // forward the chosen date.
            DatePickerDialog dlg = (DatePickerDialog) dialog;
            dialogChoice = which;
            DatePicker datePicker = (DatePicker) Q.getField(
                    DatePickerDialog.class, dlg, "mDatePicker");
            dateSetListener.onDateSet(datePicker, datePicker.getYear(),
                    datePicker.getMonth(), datePicker.getDayOfMonth());
        }

    };

    RadioGroup.OnCheckedChangeListener directionCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // First button shows start to middle (or to end when there is no middle); the second
            // shows middle to end. The regex makes each name end in exactly one 站, e.g. "北京"
            // becomes "北京站" while "北京站" stays the same.
            if (checkedId == android.R.id.button1) {
                Q.query(headerView).find(android.R.id.text1)
                        .text(startStation.get("name").toString().replaceFirst("站?$", "站"));
                Q.query(headerView).find(android.R.id.text2)
                        .text((centerStation == null ? endStation : centerStation).get("name").toString()
                                .replaceFirst("站?$", "站"));
                // The count goes through the handler queue, while the refresh is handled at once
                // by calling onHandleMessage directly.
                Message.obtain(uiHandler, MSG_TRAIN_COUNT,
                        ((List<Map<String, Object>>) outboundRoute.get("items"))
                                .size(), 0).sendToTarget();
                onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
                        outboundRoute.get("items")));
            } else if (checkedId == android.R.id.button2) {
                Q.query(headerView).find(android.R.id.text1)
                        .text(centerStation.get("name").toString().replaceFirst("站?$", "站"));
                Q.query(headerView).find(android.R.id.text2)
                        .text(endStation.get("name").toString().replaceFirst("站?$", "站"));
                Message.obtain(uiHandler, MSG_TRAIN_COUNT,
                        ((List<Map<String, Object>>) returnRoute.get("items"))
                                .size(), 0).sendToTarget();
                onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
                        returnRoute.get("items")));
            }
        }

    };

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Returns when no dialog button set a choice.
            if (-1 == dialogChoice || -1 == dialogChoice) {
                return;
            }

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The selected date is taken before the calendar is reused below for the range bounds.
            Date selectDate = calendar.getTime();
            if (-1 != dialogChoice) {
                /*
                 * 判断日期是否合法
				 */
                Date minDate;
                Date maxDate;
                minDate = DateUtils.today();

                calendar.setTime(minDate);
                // Valid dates run from today to today plus 21 days; a date 22 days ahead fails the
                // check, shows the toast and opens nothing.
                calendar.add(Calendar.DAY_OF_MONTH, 21);
                maxDate = calendar.getTime();
                if (selectDate.getTime() < minDate.getTime()
                        || selectDate.getTime() > maxDate.getTime()) {
                    UIHelper.showShortToast(getContext2(), "请选择20日内的有效日期");
                    return;
                }
            }
            // Only the neutral and negative buttons open a query; the positive button matches no
            // case.
            switch (dialogChoice) {
                case DialogInterface.BUTTON_NEUTRAL:
                    openTicketQuery(MODE_STUDENT, selectDate);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    openTicketQuery(MODE_QUERY, selectDate);
                    break;
            }
        }

    };

    View headerView;

    @Override
    public BaseAdapter createAdapter() {
        return createTrainAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the station maps are already set when the base
        // class runs.
        travelDate = getIntent().getStringExtra("date");
        startStation = Q.cast(getIntent()
                .getSerializableExtra("start"));
        centerStation = Q.cast(getIntent()
                .getSerializableExtra("center"));
        endStation = Q.cast(getIntent()
                .getSerializableExtra("end"));
        super.onCreate(savedInstanceState);
        directionGroup = (RadioGroup) aQuery.find(R.id.layout1)
                .getView();
        directionGroup.setOnCheckedChangeListener(directionCheckListener);
        // 余票查询
        addItem2("余票");

        // Stays up until onHandleMessage handles the next message.
        UIHelper.showLoadingView((Context) this);
    }

    @Override
    public void onHandleMessage(Message m) {
        switch (m.what) {
            case MSG_TRAIN_COUNT:
                // With arg1 = 12 the header is shown with "(共12车次)".
                if (m.arg1 > 0) {
                    Q.query(headerView).visible()
                            .find(R.id.text3).visible()
                            .text(String.format("(共%d车次)", m.arg1));
                } else {
                    Q.query(headerView).gone();
                }
                break;
            default:
                super.onHandleMessage(m);
                break;
        }

        // Runs after every message, handled here or by the base class.
        UIHelper.hideLoadingView(this);
    }

    @Override
    public String getDefaultTitle() {
        return "站站查询";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_railway_route;
    }

    @Override
    public String getRequestPath() {
        if (centerStation != null) {
            return MIDDLE_URL;
        } else {
            return TIMETABLE_URL;
        }
    }

    @Override
    public void onListViewReady() {
        super.onListViewReady();
        // Removes dividers and selection highlight so only the card borders separate items.
        listView.setDivider(null);
        listView.setSelector(android.R.color.transparent);
        listView.setDividerHeight(0);

        // Spacer header of space_10 height above the section header.
        LsPlaceHolder ph = new LsPlaceHolder(this);
        ph.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        ph.getLayoutParams().height = (int) getResources().getDimension(
                R.dimen.space_10);
        listView.addHeaderView(ph);

        /*
         * HeaderView
		 */
        headerView = LayoutInflater.from(this).inflate(
                R.layout.v_traffic_route_section_header, listView, false);
        Q.query(headerView).find(android.R.id.icon)
                .image(R.drawable.ico_traffic_busline_stop_1);
        // Added as a non-selectable header, with the list view as its data object.
        listView.addHeaderView(headerView, listView, false);
    }

    @Override
    public void showNoNetwork() {
        // Adds matching bottom spacing before the base class shows its no-network state.
        LsPlaceHolder ph = new LsPlaceHolder(this);
        ph.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        ph.getLayoutParams().height = (int) getResources().getDimension(
                R.dimen.space_10);
        listView.addFooterView(ph);
        super.showNoNetwork();
    }

    @Override
    public void onDataLoaded(List<Map<String, Object>> dataItems) {
        // One builder is cleared and reused for both text lines of every item.
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : dataItems) {
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            // Builds _text1 as "id start-end (type)", e.g. "G1 北京南-上海虹桥 (高铁)".
            sb.append(item.get("id")).append(' ');
            sb.append(item.get("start")).append('-').append(item.get("end"));
            sb.append(" (").append(item.get("type")).append(')');
            item.put("_text1", sb.toString());

            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            // Builds _text2 as "from-to (fromTime-toTime 用时duration小时)", e.g. "A-B (08:00-12:30
            // 用时4.5小时)".
            sb.append(item.get("from")).append('-').append(item.get("to"));
            sb.append(" (");
            sb.append(item.get("fromTime")).append('-')
                    .append(item.get("toTime"));
            sb.append(" 用时").append(item.get("duration")).append("小时");
            sb.append(')');
            item.put("_text2", sb.toString());
            boolean vis1;
            // trainDetailsFirstPriceLabelRow trainDetailsFirstPriceRow
            // trainDetailsHardSitPrice trainDetailsSoftSitPrice
            // trainDetailsHardSleepPrices trainDetailsSoftSleepPrices
            vis1 = Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("hardSitPrice")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("softSitPrice")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("hardSleepPrices")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("softSleepPrices")).matches();
            boolean vis2;
            // trainDetailsSecondPriceLabelRow trainDetailsSecondPriceRow
            // trainDetailsFirstClassSitPrice trainDetailsSecondClassSitPrice
            // trainDetailsSpecialSitPrices trainDetailsAdvPrices
            vis2 = Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("firstClassSitPrice")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("secondClassSitPrice")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("specialSitPrices")).matches()
                    || Format.FMT_STRING_NUMERIC.matcher(
                    (String) item.get("advPrices")).matches();

            // The table is shown when either row group has a price; the third rows are always
            // hidden.
            item.put("_vis_price_table", vis1 || vis2);
            item.put("_vis_price1_label", vis1);
            item.put("_vis_price1_row", vis1);
            item.put("_vis_price2_label", vis2);
            item.put("_vis_price2_row", vis2);
            item.put("_vis_price3_label", false);
            item.put("_vis_price3_row", false);
        }
    }

    @Override
    protected void onCallbackCreated(
            SimpleAPIPagerListActivity<InputStream>.APICallback apiCallback) {
        // These headers are set on every request callback this screen creates.
        apiCallback.header("Lang", "zh_cn");
        apiCallback.header("App", "com.virsir.android.atrain(121)");
        apiCallback.header(
                "Device",
                new StringBuilder().append(Build.MODEL).append("(Android,")
                        .append(Build.VERSION.SDK_INT).append(")").toString());
        apiCallback.header(
                "User-Agent",
                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
        apiCallback.header("Host", "apps.virsir.com");
        apiCallback.header("Connection", "Keep-Alive");
        apiCallback.header("Accept-Encoding", "gzip");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponse(InputStream input) {
        if (null == input) {
            return null;
        }
        // Both legs are cleared first so a reply with fewer legs does not leave stale data from an
        // earlier parse.
        Object ret = ResourceUtils.parseStream(input, Object.class);
        outboundRoute = null;
        returnRoute = null;
        // A single map is one leg; a list gives the outbound leg at index 0 and the return leg at
        // index 1, and entries past index 1 are ignored.
        if (ret instanceof Map<?, ?>) {
            outboundRoute = (Map<String, Object>) ret;
            onDataLoaded((List<Map<String, Object>>) outboundRoute.get("items"));
        } else if (ret instanceof List<?>) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) ret;
            if (list.size() > 0) {
                outboundRoute = list.get(0);
                onDataLoaded((List<Map<String, Object>>) outboundRoute.get("items"));
            }
            if (list.size() > 1) {
                returnRoute = list.get(1);
                onDataLoaded((List<Map<String, Object>>) returnRoute.get("items"));
            }
        }
        if (outboundRoute != null) {
            // The outbound button is checked and labelled "from-to"; the return button is only
            // labelled.
            Q.query(directionGroup)
                    .find(android.R.id.button1).checked(true)
                    .text(outboundRoute.get("from") + "-" + outboundRoute.get("to"));
        }
        if (returnRoute != null) {
            Q.query(directionGroup)
                    .find(android.R.id.button2)
                    .text(returnRoute.get("from") + "-" + returnRoute.get("to"));
        }
        // The direction switch appears only when both legs are present.
        if (outboundRoute == null || returnRoute == null) {
            Q.query(directionGroup).gone();
        } else {
            Q.query(directionGroup).visible();
        }
        // The returned items are the outbound leg's, or null when there is none.
        return outboundRoute == null ? null : outboundRoute.get("items");
    }

    public SimpleAdapter createTrainAdapter() {
        // Key and view-id arrays are paired by position, 17 entries each, so an entry added to one
        // must be added to the other at the same index.
        return new LsRoundBorderAdapter(
                this,
                items,
                R.layout.item_train_line,
                new String[]{
                        "_text1", "_text2", "_vis_price_table",
                        "_vis_price1_label", "_vis_price1_row",
                        "hardSitPrice", "softSitPrice", "hardSleepPrices",
                        "softSleepPrices", "_vis_price2_label",
                        "_vis_price2_row", "firstClassSitPrice",
                        "secondClassSitPrice", "specialSitPrices",
                        "advPrices", "_vis_price3_label", "_vis_price3_row"},
                new int[]{android.R.id.text1, android.R.id.text2,
                        R.id.trainDetailsPriceTable,
                        R.id.trainDetailsFirstPriceLabelRow,
                        R.id.trainDetailsFirstPriceRow,
                        R.id.trainDetailsHardSitPrice,
                        R.id.trainDetailsSoftSitPrice,
                        R.id.trainDetailsHardSleepPrices,
                        R.id.trainDetailsSoftSleepPrices,
                        R.id.trainDetailsSecondPriceLabelRow,
                        R.id.trainDetailsSecondPriceRow,
                        R.id.trainDetailsFirstClassSitPrice,
                        R.id.trainDetailsSecondClassSitPrice,
                        R.id.trainDetailsSpecialSitPrices,
                        R.id.trainDetailsAdvPrices,
                        R.id.trainDetailsThirdPriceLabelRow,
                        R.id.trainDetailsThirdPriceRow}, null, true,
                1);
    }

    @Override
    public void onHandleItemClicked(Map<String, Object> item) {
        Bundle bundle = new Bundle();
        // The train id is copied under "code" before the item is serialized for the detail page.
        item.put("code", item.get("id"));
        bundle.putSerializable("data", Q.toSerializable(item));
        // The detail page gets the intent's original date, not a date picked in the dialog.
        Q.openPage(this, "traffic_railway_line","id=" + item.get("id") + "&date=" + getIntent().getStringExtra("date"), bundle);
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Clears any earlier choice so a date change without a button press is ignored.
        dialogChoice = -1;
        try {
            // Presets the dialog to the travel date, or to now when that string fails to parse.
            calendar.setTime(Format.FMT_DATE_DAY.parse(travelDate));
        } catch (ParseException e) {
            calendar.setTime(DateUtils.now());
            e.printStackTrace();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_LIGHT
                        : android.R.style.Theme_Light_Panel, null,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("请选择20日内的有效日期");
        // All three buttons share the click listener, which records the button and runs the date
        // check.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
                dateDialogClickListener);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "学生票",
                dateDialogClickListener);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "查询",
                dateDialogClickListener);

        datePickerDialog.show();
        return true;
    }

    /**
     * 余票查询
     */
    private void openTicketQuery(String mode, Date selectData) {
        // Defaults to the whole trip from start to end; the middle station stays empty when there
        // is none.
        String code1 = (String) startStation.get("code");
        String code2 = (String) endStation.get("code");
        String name1 = (String) startStation.get("name");
        String name2 = (String) endStation.get("name");
        String code3 = "";
        String name3 = "";
        if (centerStation != null) {
            code3 = (String) centerStation.get("code");
            name3 = (String) centerStation.get("name");
        }

        // A visible direction group means both legs exist: outbound queries start to middle,
        // return queries middle to end.
        if (directionGroup.getVisibility() == View.VISIBLE) {
            if (Q.query(directionGroup).find(android.R.id.button1)
                    .isChecked()) {
                name2 = name3;
                code2 = code3;
            } else {
                name1 = name3;
                code1 = code3;
            }
        }
        // An empty code on either end shows the codes in a toast and opens nothing.
        if (TextUtils.isEmpty(code1) || TextUtils.isEmpty(code2)) {
            UIHelper.showShortToast(this, "暂不支持余票查询: " + code1 + "-"
                    + code2);
            return;
        }

        Bundle bundle = new Bundle();
        // The page receives the selected date, both station codes and names, and the mode string.
        bundle.putString("date", Format.FMT_DATE_DAY.format(selectData));
        bundle.putString("start", code1);
        bundle.putString("end", code2);
        bundle.putString("start_name", name1);
        bundle.putString("end_name", name2);
        bundle.putString("mode", mode);
        Q.openPage(this, "traffic_railway_tickets", "", bundle);
    }
}
