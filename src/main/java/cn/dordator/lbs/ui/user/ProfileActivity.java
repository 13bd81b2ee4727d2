/*
 * Edits the current user's real name and address, and shows the bound phone number in a read-only
 * field that opens PhoneBindActivity when focused or tapped. Submitting sends the non-empty fields
 * to the userProfile API. On success the cached user is updated. If the caller passed required
 * config keys in FIELDS_EXTRA, the screen stays open until each key has a value and names the
 * first missing one. The phone field is refilled in onResume, so a number bound in
 * PhoneBindActivity appears on return. QUIETLY_EXTRA suppresses the success toast.
 */
package cn.dordator.lbs.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppException;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户个人资料Activity
 * 
 */
public class ProfileActivity extends BaseActivity {

	public static final String PROMPT_EXTRA = "prompt";
	public static final String FIELDS_EXTRA = "fields";
	public static final String QUIETLY_EXTRA = "quietly";

	private boolean quietly;
	private GJSubtitleEditor nameEditor;
	private GJSubtitleEditor phoneEditor;
	private GJSubtitleEditor addressEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_profile);
		setTitle("资料设置");
		quietly = getBooleanExtra2(QUIETLY_EXTRA);
		String promptText = getOptionalStringExtra(PROMPT_EXTRA);
		if (!TextUtils.isEmpty(promptText)) {
			aQuery.find(R.id.prompt).text("提示: " + promptText);
		}

		nameEditor = (GJSubtitleEditor) aQuery.find(R.id.name).getView();
		phoneEditor = (GJSubtitleEditor) aQuery.find(R.id.phone).getView();
		addressEditor = (GJSubtitleEditor) aQuery.find(R.id.address).getView();

		// The editor action on the address field submits the form; returning true consumes the
		// action.
		addressEditor.getEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						aQuery.find(R.id.submit).click();
						return true;
					}
				});

		User user = AppContext.getCurrentUser();
		aQuery.find(R.id.nickname).text(user.username);
		fillEditor(nameEditor, user.realname);
		fillEditor(addressEditor, user.address);
		// The phone field gets its value in onResume, not here.
		setupReadOnly(phoneEditor);
		aQuery.find(R.id.submit).clicked(this, "onHandleSubmitClicked");
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillEditor(phoneEditor, AppContext.getCurrentUser().mobilePhone);
	}

	/**
	 * Makes the field non-editable: a null key listener ignores typing and the cursor is hidden.
	 * Focus or a tap opens the bind screen instead.
	 */
	private void setupReadOnly(GJSubtitleEditor editor) {
		editor.setCanDelete(false);
		editor.getEditText().setCursorVisible(false);
		editor.getEditText().setKeyListener(null);
		editor.getEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Reacts only when focus is gained, so leaving the field does not open the
						// bind screen again.
						if (hasFocus) {
							openPhoneBind();
						}
					}
				});
		editor.getEditText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoneBind();
			}
		});
	}

	private void openPhoneBind() {
		Q.startActivity(getContext2(), ".ui.user.PhoneBindActivity");
	}

	public void onHandleSubmitClicked() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("id", AppContext.getConfigValue("app.data.user_uid"));
		// Empty fields are left out of the request rather than sent as blanks.
		if (!TextUtils.isEmpty(nameEditor.getText())) {
			paramMap.put("realname", nameEditor.getText().trim());
		}
		if (!TextUtils.isEmpty(phoneEditor.getText())) {
			paramMap.put("mobile_phone", phoneEditor.getText().trim());
		}
		if (!TextUtils.isEmpty(addressEditor.getText())) {
			paramMap.put("address", addressEditor.getText().trim());
		}
		Q.ajax(Q.query(this).progress(
				UIHelper.createProgressDialog(this, "正在提交, 请稍后...")),
				URLs.apiUrl("inner/userProfile"),
				paramMap, this, "onHandleAPICallback");

	}

	// 返回资料字段对应的显示名称
	public static String hasExtra(String key) throws AppException {
		if ("app.data.user_avatar".equals(key)) {
			return "头像";
		} else if ("app.data.user_realname".equals(key)) {
			return "真实姓名";
		} else if ("app.data.user_mobile".equals(key)) {
			return "手机号";
		} else if ("app.data.user_address".equals(key)) {
			return "联系地址";
		} else if ("app.data.user_sex".equals(key)) {
			return "性别";
		} else {
			throw new AppException("field not defined: " + key);
		}

	}

	public void onHandleAPICallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			ret.showErrorToast(this);
		} else {
			if (!quietly) {
				UIHelper.showShortToast(this, "资料修改成功");
			}

			// The cached user takes all three trimmed field values, including empty ones.
			User user = AppContext.getCurrentUser();
			user.realname = nameEditor.getText().trim();
			user.mobilePhone = phoneEditor.getText().trim();
			user.address = addressEditor.getText().trim();
			AppContext.setUser(user);

			// Each required key is read from config after the update. The first empty one shows
			// "请填写" plus its label and returns, which leaves the activity open. For example,
			// [app.data.user_avatar] with no avatar shows "请填写头像".
			ArrayList<String> fields = getStringArrayListExtra(FIELDS_EXTRA);
			if (fields.size() > 0) {
				try {
					for (String key : fields) {
						String value = AppContext.getConfigValue(key);
						if (TextUtils.isEmpty(value)) {
							UIHelper.showShortToast(this,
									"请填写" + hasExtra(key));
							return;
						}
					}
				} catch (AppException e) {
					// An empty value under an unknown key ends the check here, and the activity
					// still returns RESULT_OK and finishes.
					e.printStackTrace();
				}
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	private void fillEditor(GJSubtitleEditor editor, String value) {
		if (!TextUtils.isEmpty(value)) {
			editor.setText(value);
		}
	}
}
