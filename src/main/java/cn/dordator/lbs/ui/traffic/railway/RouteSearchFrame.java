/*
 * Collects a railway route query (departure, arrival, an optional transfer station and a travel
 * date) and opens the route results page with it. Each station button starts the station filter
 * activity for a result, and onFrameActivityResult uses the request code to put the returned
 * station map into the matching field and button label. The action bar item toggles
 * transferEnabled, which shows or hides the transfer button and decides whether the transfer
 * station is sent. The date dialog's button listener passes the picker's date to dateSetListener,
 * which keeps it only inside the allowed window. On submit, the button texts are checked, then the
 * values are packed into both a Bundle and a query string.
 */
package cn.dordator.lbs.ui.traffic.railway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.TrainStation;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.GJSubtitleButton;
import cn.dordator.lbs.widget.GJTabFrame;

import greendroid.widget.ActionBarItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 路线查询界面
 */
public class RouteSearchFrame extends GJTabFrame {

	public RouteSearchFrame(Context context) {
		super(context);
	}

	public RouteSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	GJSubtitleButton startButton;
	GJSubtitleButton endButton;
	GJSubtitleButton centerButton;
	GJSubtitleButton dateButton;
	/**
	 * Shared scratch calendar: the date button loads selectedDate into it, onDateSet overwrites
	 * its year, month and day and then resets it to today to work out the limit, so its contents
	 * only hold within one call.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Station maps returned by the filter activity; only their "name" entry is read here, and each
	 * stays null until chosen, except start, which may be preset from the configured city.
	 */
	Map<String, Object> startStation;
	Map<String, Object> endStation;
	Map<String, Object> centerStation;
	Date selectedDate;
	/**
	 * False means direct mode; the action bar item flips it.
	 */
	boolean transferEnabled = false;
	/**
	 * 日期对话框中被点击的按钮
	 */
	int dateDialogWhich = -1;

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_railway_route;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		startButton = Q.cast(query.find(R.id.btn_start).clicked(this, "onHandleStartButtonClicked").getView());
		endButton = Q.cast(query.find(R.id.btn_end).clicked(this, "onHandleEndButtonClicked").getView());
		centerButton = Q.cast(query.find(R.id.btn_center).clicked(this, "onHandleCenterButtonClicked").getView());
		dateButton = Q.cast(query.find(R.id.btn_date).clicked(this, "onHandleDateButtonClicked").getView());
		query.find(R.id.btn_submit).clicked(this, "onHandleSubmitButtonClicked");
		// Defaults to tomorrow and fills the date button, so the date check on submit passes
		// before any pick.
		selectedDate = DateUtils.tomorrow();
		dateButton.setText(Format.FMT_DATE_DAY.format(selectedDate));
		String city = AppContext.getConfigValue("app.data.city");
		// 去掉城市名中的"市"字
		city = city.replace("市", "");
		// For example, a configured city of 广州市 is looked up as 广州; the start button gets a label
		// only when a station of that name is found, otherwise start stays empty.
		startStation = TrainStation.findStation(city);
		if (startStation != null) {
			startButton.setText(city);
		}
	}

	@Override
	public void onFrameSelected() {
		super.onFrameSelected();
		// The label names the mode a tap would switch to: 中转 while direct, 直达 while transfer is
		// on.
		if (!transferEnabled) {
			activity.addItem2("中转");
		} else {
			activity.addItem2("直达");
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		transferEnabled = !transferEnabled;
		// Called after the toggle so the action bar label shows the new mode.
		onFrameSelected();
		if (transferEnabled) {
			centerButton.setVisibility(View.VISIBLE);
		} else {
			centerButton.setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	public void onFrameActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code picks which station to replace; a result other than RESULT_OK leaves
		// the previous station and label unchanged.
		if (requestCode == REQUEST_START_CODE && resultCode == Activity.RESULT_OK) {
			// 获取返回的站点
			startStation = Q.cast(data.getSerializableExtra("data"));
			startButton.setText(startStation.get("name") + "");
		} else if (requestCode == REQUEST_END_CODE && resultCode == Activity.RESULT_OK) {
			endStation = Q.cast(data.getSerializableExtra("data"));
			endButton.setText(endStation.get("name") + "");
		} else if (requestCode == REQUEST_CENTER_CODE && resultCode == Activity.RESULT_OK) {
			// 获取返回的站点
			centerStation = Q.cast(data.getSerializableExtra("data"));
			centerButton.setText(centerStation.get("name") + "");
		}
	}

	public void onHandleStartButtonClicked() {
		Intent intent = new Intent();
		intent.putExtra("need_return", true);
		intent.setComponent(Q.componentName(".ui.traffic.RailwayStationFilterActivity"));
		// All three pickers start the same activity with the same extra; only the request code
		// tells start, end and transfer apart in onFrameActivityResult.
		activity.startActivityForResult(intent, REQUEST_START_CODE);
	}

	public void onHandleEndButtonClicked() {
		Intent intent = new Intent();
		intent.putExtra("need_return", true);
		intent.setComponent(Q.componentName(".ui.traffic.RailwayStationFilterActivity"));
		activity.startActivityForResult(intent, REQUEST_END_CODE);
	}

	public void onHandleCenterButtonClicked() {
		Intent intent = new Intent();
		intent.putExtra("need_return", true);
		intent.setComponent(Q.componentName(".ui.traffic.RailwayStationFilterActivity"));
		activity.startActivityForResult(intent, REQUEST_CENTER_CODE);
	}

	public void onHandleDateButtonClicked() {
		// 初始化选中的标识值
		dateDialogWhich = -1;
		// Opens the picker on the currently selected date.
		calendar.setTime(selectedDate);
		// No date-set callback is passed; both buttons go through dateDialogClickListener, which
		// records the button before forwarding the date. The theme is Holo Light from Honeycomb
		// on, Light Panel before.
		DatePickerDialog dialog = new DatePickerDialog(activity,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_LIGHT
						: android.R.style.Theme_Light_Panel, null, calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle("请选择20日内的有效日期");
		// onDateSet treats BUTTON_POSITIVE as cancel, so these two slots and that check must
		// change together.
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "确定", dateDialogClickListener);
		dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "取消", dateDialogClickListener);
		dialog.show();
	}

	/**
	 * 选取对话框的事件监听器
	 */
	DialogInterface.OnClickListener dateDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DatePickerDialog dateDialog = (DatePickerDialog) dialog;
			// Stored before forwarding so onDateSet can tell confirm from cancel.
			dateDialogWhich = which;
			// The dialog's picker supplies the year, the month (zero-based, as Calendar.MONTH
			// expects) and the day that are forwarded.
			DatePicker datePicker = (DatePicker) Q.getField(DatePickerDialog.class, dateDialog, "mDatePicker");
			dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker
					.getDayOfMonth());
		}

	};
	// 日期选择框
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		// The date before this pick. A rejected pick falls back to it.
		protected Date initialDate = selectedDate;

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// "取消"按钮位于 BUTTON_POSITIVE
			if (dateDialogWhich == -1 || DatePickerDialog.BUTTON_POSITIVE == dateDialogWhich) {
				// -1 means no button was recorded since the dialog opened, so nothing changes.
				return;
			}
			// 设置选中的日期
			initialDate = selectedDate;
			// Setting only these fields keeps the time of day that calendar took from selectedDate
			// when the dialog opened.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			selectedDate = calendar.getTime();
			Date today = DateUtils.today();
			calendar.setTime(today);
			// 只能是20天
			calendar.add(Calendar.DAY_OF_MONTH, 21);
			Date maxDate = calendar.getTime();
			// 检测时间是否比今天早或超出可选范围
			if (selectedDate.getTime() < today.getTime() || selectedDate.getTime() > maxDate.getTime()) {
				// The button text was never changed for a rejected pick, so it still matches the
				// restored date.
				selectedDate = initialDate;
				UIHelper.showShortToast(activity, "请选择20日内的有效日期");
			} else {
				dateButton.setText(Format.FMT_DATE_DAY.format(selectedDate));
			}
		}
	};

	/**
	 * 提交数据的处理
	 */
	public void onHandleSubmitButtonClicked() {
		// These checks read button text, not the station maps, so a label set from the configured
		// city counts as a start station.
		if (TextUtils.isEmpty(startButton.getText())) {
			UIHelper.showShortToast(activity, "请输入出发站");
			return;
		}
		if (TextUtils.isEmpty(endButton.getText())) {
			UIHelper.showShortToast(activity, "请输入到达站");
			return;
		}
		if (TextUtils.isEmpty(dateButton.getText())) {
			UIHelper.showShortToast(activity, "请选择出行日期");
			return;
		}
		// The transfer station is required only in transfer mode.
		if (transferEnabled && TextUtils.isEmpty(centerButton.getText())) {
			UIHelper.showShortToast(activity, "请输入中转站");
			return;
		}
		Bundle bundle = new Bundle();
		StringBuilder query = new StringBuilder();
		// Each present value goes both into the Bundle and into the query string as &key=value.
		if (startStation != null) {
			bundle.putSerializable("start", Q.toSerializable(startStation));
			query.append("&").append("from=").append(startStation.get("name"));
		}
		if (endStation != null) {
			bundle.putSerializable("end", Q.toSerializable(endStation));
			query.append("&").append("to=").append(endStation.get("name"));
		}
		// A transfer station picked earlier is left out once direct mode is back on.
		if (centerStation != null && transferEnabled) {
			bundle.putSerializable("center", Q.toSerializable(centerStation));
			query.append("&").append("middle=").append(centerStation.get("name"));
		}
		if (selectedDate != null) {
			String date = Format.FMT_DATE_DAY.format(selectedDate);
			bundle.putString("date", date);
			query.append("&").append("date=").append(date);
		}
		// Drops the leading '&', giving e.g. from=北京&to=上海&date=<formatted date>; empty when
		// nothing was added.
		String queryString = query.length() > 0 ? query.substring(1) : "";
		Q.openPage(activity, "traffic_railway_route", queryString, bundle);
	}

	/**
	 * Distinct request codes for the three station pickers, matched in onFrameActivityResult.
	 */
	public static final int REQUEST_START_CODE = 0x201;
	public static final int REQUEST_END_CODE = 0x202;
	public static final int REQUEST_CENTER_CODE = 0x203;
}
