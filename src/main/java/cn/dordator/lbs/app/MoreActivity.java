/*
 * Shows a fixed menu of five entries (city switch, settings, feedback, help, about). Each entry is
 * a map holding a display "title" and an "action" key that onItemClick dispatches on, mostly to
 * app URIs opened with ACTION_VIEW. A broadcast receiver is created in the constructor, registered
 * in onCreate after the list is filled and unregistered in onDestroy. When a city lookup
 * completes, it rewrites the first entry's title, so the city entry must stay at index 0.
 */
package cn.dordator.lbs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;

import cn.dordator.Configuration;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.ItemList;
import cn.dordator.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;

@ContentView(R.layout.simple_list)
public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @InjectSection(android.R.id.list)
    ItemList list;

    /**
     * One instance is shared by registerReceiver in onCreate and unregisterReceiver in onDestroy,
     * so both calls refer to the same receiver.
     */
    private BroadcastReceiver locationReceiver;

    public MoreActivity() {
        final MoreActivity activity = this;
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("cn.dordator.intent.LOCATION_CITY_COMPLETE".equals(action)) {
                    String city = intent.getStringExtra("city");
                    // Index 5 is the opening parenthesis after the four-character label and its
                    // space: for city "合肥" the title "切换城市 (合肥)" has length 9, and the span 5..9
                    // colors "(合肥)" with the opaque ARGB value 0xffff6600.
                    SpannableString title = new SpannableString(String.format("切换城市 (%s)", city));
                    title.setSpan(new ForegroundColorSpan(0xffff6600),
                            5,
                            title.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Index 0 is the switch_city entry because onCreate adds it first; its map is
                    // changed in place and then the list is refreshed.
                    activity.list.getItem(0).put("title", title);
                    activity.list.refresh();
                }
            }
        };
    }

    @Override
    protected final boolean shouldShowExitDialog() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("更多");

        list.setOnItemClickListener(this);
        list.addItems(new ArrayList<Map<String, Object>>() {
            {
                Map<String, Object> item = null;
                // Both an unset city (the "" fallback) and an empty one give the plain, uncolored
                // label.
                if (!TextUtils.isEmpty(Configuration.get("location.city", ""))) {
                    SpannableString title = new SpannableString(String.format("切换城市 (%s)", Configuration.get("location.city")));
                    title.setSpan(new ForegroundColorSpan(0xffff6600),
                            5,
                            title.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item = new HashMap<String, Object>();
                    item.put("title", title);
                } else {
                    item = new HashMap<String, Object>();
                    item.put("title", "切换城市");
                }
                // The action string, not the position in the list, decides what a tap does in
                // onItemClick.
                item.put("action", "switch_city");
                add(item);

                item = new HashMap<String, Object>();
                item.put("title", "设置中心");
                item.put("action", "settings");
                add(item);

                item = new HashMap<String, Object>();
                item.put("title", "意见反馈");
                item.put("action", "feedback");
                add(item);

                item = new HashMap<String, Object>();
                item.put("title", "功能帮助");
                item.put("action", "help");
                add(item);

                item = new HashMap<String, Object>();
                item.put("title", "关于我们");
                item.put("action", "about");
                add(item);
            }
        });

        // Registered only after the items are added, so index 0 exists before any broadcast can
        // reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.dordator.intent.LOCATION_CITY_COMPLETE");
        registerReceiver(locationReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so no broadcast touches the list after the
        // activity is destroyed.
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Map<String, Object> item = list.getItem(i);
        // Entries without an action are ignored, as is any action not matched below; the cast
        // assumes every action value is a String.
        if (item != null && item.get("action") != null) {
            String action = (String) item.get("action");
            if ("about".equals(action)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("about")));
            } else if ("feedback".equals(action)) {
                com.umeng.fb.b_2.a(this);
            } else if ("help".equals(action)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("help")));
            } else if ("settings".equals(action)) {
                // The "settings" action opens the app URI path "setting", so the two names differ.
                startActivity(new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("setting")));
            } else if ("switch_city".equals(action)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("city_selector")));
            }
        }
    }
}
