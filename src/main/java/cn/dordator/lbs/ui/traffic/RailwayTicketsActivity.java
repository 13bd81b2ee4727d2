/*
 * Lists remaining tickets for trains between two stations on a date. getRequestPath builds the
 * query URL from the "date", "start", "end" and "mode" extras. parseResponse turns the HTML
 * fragment in "datas" into one map per train, keyed by columnNames, and sets the header
 * visibility. onDataLoaded adds the display text and the visibility flags for the two seat groups
 * that the adapter binds. The loading view shown in onCreate is hidden after each handled message,
 * and a click opens the line page for that train.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.SimpleAPIPagerListActivity;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.androidquery.AQuery;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("deprecation")
public class RailwayTicketsActivity extends SimpleAPIPagerListActivity<InputStream> {
	private static JoinPoint.StaticPart onHandleMessagePart;
	private static JoinPoint.StaticPart onHandleItemClickedPart;
	/**
	 * Route header created in onListViewReady; parseResponse sets its visibility directly, so it
	 * must already exist when a response is parsed.
	 */
	View headerView;
	/**
	 * Field names by position in each parsed row: the i-th comma-separated value is stored under
	 * the i-th of these 18 names, and further values are dropped.
	 */
	private static String[] columnNames = ("序号,车次,出发站,发车时间,到达站,到达时间,历时,"
            + "商务座,特等座,一等,二等,高卧,软卧,硬卧,软座,硬座,无座,其他")
            .split(",");

    static {
        // Prepares both static parts before the first traced call can use them.
        initJoinPoints();
    }

    // join point descriptions for the UI event tracking aspect
    private static void initJoinPoints() {
        Factory factory = new Factory("RailwayTicketsActivity.java", RailwayTicketsActivity.class);
        onHandleMessagePart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleMessage", "cn.dordator.lbs.ui.traffic.RailwayTicketsActivity",
                        "android.os.Message", "msg", "", "void"), 36);
        onHandleItemClickedPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.lbs.ui.traffic.RailwayTicketsActivity",
                        "java.util.Map", "item", "", "void"), 189);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden again in onHandleMessage once the superclass has handled a message.
        UIHelper.showLoadingView((Context) this);
    }

    @Override
    public void onHandleMessage(Message msg) {
        JoinPoint joinPoint = Factory.makeJP(onHandleMessagePart, this, this, msg);
        TrackUIEvent.aspectOf().traceHandle(onHandleMessagePart, joinPoint);
        super.onHandleMessage(msg);
        UIHelper.hideLoadingView(this);
    }

    @Override
    public String getDefaultTitle() {
        return "余票查询";
    }

    @Override
    protected String getPageParamName() {
        return null;
    };

    @Override
    public void onListViewReady() {
        super.onListViewReady();
        listView.setDivider(null);
        listView.setSelector(android.R.color.transparent);
        listView.setDividerHeight(0);
        
        {
        	LsPlaceHolder holder = new LsPlaceHolder(this);
        	ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
        			AbsListView.LayoutParams.MATCH_PARENT, 0);
        	params.height = (int) getResources().getDimension(R.dimen.space_10);
        	holder.setLayoutParams(params);
        	listView.addHeaderView(holder);
        }

        headerView = LayoutInflater.from(this).inflate(R.layout.v_traffic_route_section_header, listView,
                false);
        Q.query(headerView).find(android.R.id.icon).image(R.drawable.ico_traffic_busline_stop_1);
        // Both "start_name" and "end_name" extras are required; each gets one trailing 站, for
        // example "上海" becomes "上海站".
        Q.query(headerView).find(android.R.id.text1).text(getIntent().getStringExtra("start_name").replaceFirst("站?$", "站"));
        Q.query(headerView).find(android.R.id.text2).text(getIntent().getStringExtra("end_name").replaceFirst("站?$", "站"));
        // Non-selectable, so taps on the route header are not item clicks.
        listView.addHeaderView(headerView, listView, false);
    }

    @Override
    public void showNoNetwork() {
        LsPlaceHolder holder = new LsPlaceHolder(this);
        ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 0);
        params.height = (int) getResources().getDimension(R.dimen.space_10);
        holder.setLayoutParams(params);
        // Adds a space_10 spacer at the bottom before the superclass shows its no-network state.
        listView.addFooterView(holder);
        super.showNoNetwork();
    };

    @Override
    public String getRequestPath() {
        String dateString = getIntent().getStringExtra("date");
        String start = getIntent().getStringExtra("start");
        String end = getIntent().getStringExtra("end");
        String mode = getIntent().getStringExtra("mode");

        // In the format, %% becomes a literal %, so "%%23" ends up as "%23" and "%%3A" as "%3A" in
        // the URL; the four extras are inserted as given, and "mode" fills includeStudent.
        String url = String
                .format("http://dynamic.12306.cn/otsquery/query/queryRemanentTicketAction.do?method=queryLeftTicket&orderRequest.train_date=%s&orderRequest.from_station_telecode=%s&orderRequest.to_station_telecode=%s&orderRequest.train_no=&trainPassType=QB&trainClass=QB%%23D%%23Z%%23T%%23K%%23QT%%23&includeStudent=%s&seatTypeAndNum=&orderRequest.start_time_str=00%%3A00--24%%3A00",
                		dateString, start, end, mode
                );
        return url;
    }

    @Override
    public void onDataLoaded(List<Map<String, Object>> items) {
        // Separators used by onDataLoaded, kept under these names: split is " (", comma is "-",
        // dash is " 用时", suffix is "小时".
        CharSequence split = " (", comma = "-", dash = " 用时", suffix = "小时";
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : items) {
            item.put("_text1", item.get("车次"));
            // One builder is reused for every item and cleared before each use.
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            sb.append(item.get("出发站"));
            sb.append(comma);
            sb.append(item.get("到达站"));
            sb.append(split);
            sb.append(item.get("发车时间"));
            sb.append(comma);
            sb.append(item.get("到达时间"));
            sb.append(dash);
            sb.append(item.get("历时"));
            sb.append(suffix);
            sb.append(')');
            // Example: stations A and B, times 08:00 and 10:30, duration 02:30 give "A-B
            // (08:00-10:30 用时02:30小时)".
            item.put("_text2", sb.toString());
            // vis1 is false only when all six of 硬座, 软座, 硬卧, 软卧, 高卧 and 无座 are exactly "--"; a
            // missing key counts as available. vis2 does the same for the four first- and
            // business-class fields.
            boolean vis1 = !("--".equals(item.get("硬座")) && "--".equals(item.get("软座")) && "--"
                    .equals(item.get("硬卧")) && "--".equals(item.get("软卧")) && "--".equals(item
                    .get("高卧")) && "--".equals(item.get("无座")));
            boolean vis2 = !("--".equals(item.get("商务座")) && "--".equals(item.get("特等座"))
                    && "--".equals(item.get("一等")) && "--".equals(item.get("二等")));
            // Each flag is stored under two keys because the adapter binds it to two views, the
            // row label and the row.
            item.put("_vis_lseat1", vis1);
            item.put("_vis_seat1", vis1);
            item.put("_vis_lseat2", vis2);
            item.put("_vis_seat2", vis2);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponse(InputStream data) {
        if (data == null) {
            return null;
        }

        Map<String, Object> result = ResourceUtils
                .parseStream(data, Map.class);
        if (result != null) {
            // A missing or empty "datas" becomes "", which yields an empty list rather than null.
            String resultString = (String) result.get("datas");
            if (TextUtils.isEmpty(resultString)) {
                resultString = "";
            }
            // Turns the HTML fragment into one comma-separated line per train. It strips tags,
            // turns &nbsp; into spaces and collapses space runs into commas. It converts the
            // literal two-character "\n" into real newlines, drops the trailing comma and removes
            // price tokens starting with ¥.
            resultString = resultString.replaceAll("<[^<>]+>", "").replace("&nbsp;", " ")
                    .replaceAll(" +", ",").replace(",,", ",").replace("\\n", "\n")
                    .replaceAll(",$", "").replaceAll("¥[0-9.]+(,|$)", "$1");
            List<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
            Map<String, Object> item = null;
            // Blank lines are skipped; for example "1,G101,A,08:00,B,10:00,02:00,..." gives 序号=1,
            // 车次=G101, 出发站=A and so on, and a short line leaves later keys absent.
            for (String string : resultString.trim().split("\n")) {
                if (TextUtils.isEmpty(string)) {
                    continue;
                }
                item = new HashMap<String, Object>();
                int i = 0;
                for (String _string : string.split(",")) {
                    if (columnNames.length <= i) {
                        break;
                    }
                    item.put(columnNames[i], _string);
                    i++;
                }
                items.add(item);
            }
            // The header is shown only when at least one train row was parsed.
            if (items.size() > 0) {
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
            }
            // Null is returned only for a null stream or an unparsable response; no trains give an
            // empty list.
            return items;
            
        } else {
            return null;
        }
    }
    
	@Override
	public BaseAdapter createAdapter() {
		return createRoundBorderAdapter();
	}

	public SimpleAdapter createRoundBorderAdapter() {
		// Keys and view ids pair by index, 16 of each; 序号 and 其他 are parsed but never shown, and
		// the "_vis_" booleans drive the seat-row views.
		return new LsRoundBorderAdapter(
			this,
			items,
			R.layout.item_train_ticket,
            new String[] {
                "_text1", "_text2", "_vis_lseat1", "_vis_seat1", "硬座", "软座", "硬卧", "软卧",
                "一等", "二等", "特等座", "高卧", "无座", "_vis_lseat2", "_vis_seat2", "商务座",
            },
            new int[] {
                android.R.id.text1, android.R.id.text2, R.id.gtrowl1, R.id.gtrow1,
                R.id.trainTicketHardsit, R.id.trainTicketSoftsit, R.id.trainTicketHardsleep,
                R.id.trainTicketSoftsleep, R.id.trainTicketFirstclasssit, R.id.trainTicketSecondclasssit,
                R.id.trainTicketSpecialsit, R.id.trainTicketAdv, R.id.trainTicketStand, R.id.gtrowl2,
                R.id.gtrow2, R.id.trainTicketCommercialsit,
            },
            null,
            true,
            1);
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		JoinPoint joinPoint = Factory.makeJP(onHandleItemClickedPart, this, this, item);
		TrackUIEvent.aspectOf().traceHandle(onHandleItemClickedPart, joinPoint);
		Bundle data = new Bundle();
		// The train number is copied to "code" and sent as "id", together with this screen's
		// "date" extra, to the line page.
		item.put("code", item.get("车次"));
		Serializable serial = Q.toSerializable(item);
		data.putSerializable("data", serial);
		Q.openPage(
				this,
				"traffic_railway_line",
				"id=" + item.get("车次") + "&date="
						+ getIntent().getStringExtra("date"), data);
	}
}
