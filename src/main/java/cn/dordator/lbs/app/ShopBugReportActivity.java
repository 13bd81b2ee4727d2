/*
 * Lets a user report a mistake in a shop's data. The shop map arrives as the "data" extra. A
 * category is picked from a single-choice dialog and free text is typed in. doPost then sends the
 * shop id, the category text and the text through PostReportTask. After the task reports back, the
 * screen closes with RESULT_OK, whether the server accepted the report or returned an error
 * status.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dordator.Application;
import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.R;
import cn.dordator.task.ApiTask;

import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.shop_bug_report)
public class ShopBugReportActivity extends BaseActivity implements
		DialogInterface.OnClickListener {
	/**
	 * Dialog positions index this array; selectedType keeps the index, but the string itself is
	 * what gets sent.
	 */
	private static CharSequence[] reasons = { "商家信息错误", "地图位置有误", "店铺不存在" };

	@InjectView(android.R.id.button1)
	private Button typeButton;
	@InjectView(android.R.id.text1)
	private EditText contentEdit;

	private Map<String, Object> shopData;

	/**
	 * -1 means no category chosen yet; doPost refuses to send until onClick stores a valid index
	 * here.
	 */
	private int selectedType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("店铺纠错");
		shopData = (Map<String, Object>) getIntent().getSerializableExtra(
				"data");
		// Without the shop map there is no id to report, so the screen is closed.
		if (shopData == null)
			finish();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// Indexes outside the array are ignored, so selectedType is only ever -1 or a valid
		// position in reasons.
		if (which >= 0 && which <= reasons.length - 1) {
			String text = (String) reasons[which];
			typeButton.setText(text);
			selectedType = which;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog id 0x100 is the one doSelectType requests; with the showDialog API the dialog is
		// built once and reused on later calls.
		case 0x100:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Passing -1 leaves no item preselected; this activity is the listener, so a tap
			// reaches onClick with the item's position.
			dialog = builder.setSingleChoiceItems(reasons, -1, this).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public void doSelectType(View view) {
		showDialog(0x100);
	}

	public void doPost(View view) {
		if (selectedType < 0) {
			Toast.makeText(this, "请选择错误类别", Toast.LENGTH_LONG).show();
			return;
		}

		String content = contentEdit.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请填写内容", Toast.LENGTH_LONG).show();
			return;
		}

		PostReportTask task = new PostReportTask();
		task.attachProgressDialog(ProgressDialog.show(this, "", "正在提交，请稍候"));
		// The argument order must match the casts in executeApi: the id as a Number, then the
		// category text, then the content.
		task.execute(shopData.get("id"), (String) reasons[selectedType],
				content);
	}

	class PostReportTask extends ApiTask<Api> {
		private ShopBugReportActivity activity = ShopBugReportActivity.this;

		@Override
		protected final void executeApi(Object... params) {
			message = api.reportShopBug((Number) params[0],
					(String) params[1], (String) params[2]);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			// A non-zero status shows the server's message text. The application context is used
			// because this activity finishes right below.
			if(message.getStatus()!=0){
				Toast.makeText(Application.context,(String)message.getMessage(), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(Application.context, "提交成功", Toast.LENGTH_LONG).show();
			}
			// Both outcomes end the screen with RESULT_OK, so a caller cannot tell success from
			// failure by the result code.
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}
}
