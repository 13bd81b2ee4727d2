/*
 * Offers three actions when the network is unavailable: open Wi-Fi settings, open wireless
 * settings, or close this screen and resend requests queued in Q.requestQueue. Each click handler
 * first builds a JoinPoint from a static part made once in the static block and passes it to
 * TrackUIEvent.traceHandle, then does its own work. The buttons are bound by method name in
 * onCreate, so the handler names must match the strings given to clicked.
 */
package cn.dordator.lbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import com.androidquery.AQuery;

import java.util.HashSet;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/*
 * 网络不可用弹出Activity
 */

public class NetworkWarningActivity extends BaseActivity {

	// UI 事件统计切面使用的连接点
	private static JoinPoint.StaticPart checkWifiJoinPoint = null;
	private static JoinPoint.StaticPart check2GJoinPoint = null;
	private static JoinPoint.StaticPart finishJoinPoint = null;

	static {
		initJoinPoints();
	}

	/**
	 * Runs once from the static block, so every handler finds its static part already built.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("NetworkWarningActivity.java", NetworkWarningActivity.class);
		checkWifiJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleCheckWifiClicked", "cn.dordator.lbs.ui.NetworkWarningActivity", "", "", "", "void"),
				29);
		check2GJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleCheck2GClicked", "cn.dordator.lbs.ui.NetworkWarningActivity", "", "", "", "void"), 38);
		finishJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleFinishClicked", "cn.dordator.lbs.ui.NetworkWarningActivity", "", "", "", "void"), 48);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setTitle("网络错误");
		this.setContentLayout(R.layout.activity_network_warning);
		aQuery.find(android.R.id.button1).clicked(this, "onHandleCheckWifiClicked");
		aQuery.find(android.R.id.button2).clicked(this, "onHandleCheck2GClicked");
		aQuery.find(android.R.id.button3).clicked(this, "onHandleFinishClicked");

	}
	
	public void onHandleCheckWifiClicked(){
		JoinPoint joinPoint = Factory.makeJP(checkWifiJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(checkWifiJoinPoint, joinPoint);
				
		try {

			// A failure to start the settings screen, such as no activity handling the action, is
			// printed and ignored.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onHandleCheck2GClicked(){
		JoinPoint joinPoint = Factory.makeJP(check2GJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(check2GJoinPoint, joinPoint);
		
		try {

			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	public void onHandleFinishClicked(){
		int remaining = 5;
		JoinPoint joinPoint = Factory.makeJP(finishJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(finishJoinPoint, joinPoint);
		// finish only asks the activity to close; the replay below still runs within this call.
		finish();
		// 重新发送最多 5 个挂起的请求, 跳过已结束页面的请求和重复的请求, 其余的丢弃
		synchronized (Q.requestQueue) {
			Set<Object> sent = new HashSet<Object>();
			while (Q.requestQueue.size() > 0 && remaining > 0) {
				// remaining drops for every polled entry, skipped ones included. E.g. a queue of 7
				// whose first entry belongs to a finishing page polls 5 entries and sends at most
				// 4, and the clear below drops the last 2.
				remaining--;
				Object[] request = Q.requestQueue.poll();
				Context context = ((AQuery) request[0]).getContext();
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					continue;
				}
				// Duplicates are judged by element 1, the String passed second to Q.ajax.
				if (sent.contains(request[1])) {
					continue;
				}
				sent.add(request[1]);
				try {
					// Elements 0 to 4 and 6 are passed on. An exception here is printed, and the
					// loop moves on to the next entry.
					Q.ajax((AQuery) request[0], (String) request[1], request[2], request[3],
							(String) request[4], (String) request[6]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Q.requestQueue.clear();
		}
	}
		

}
