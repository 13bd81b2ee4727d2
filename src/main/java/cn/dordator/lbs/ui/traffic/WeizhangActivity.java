/*
 * Collects a plate number, frame-number digits, vehicle type and region for a traffic-violation
 * lookup, and passes them with a captcha answer to WeizhangResultActivity. Submitting validates
 * the fields, saves them as JSON for onCreate to restore, starts a captcha download and shows a
 * dialog asking for the code. The captcha callback and the dialog share cookie, captchaBitmap and
 * verifyDialog, so the image appears whichever of the two finishes first. Three text watchers
 * guard the two editors and share updatingText, so their own rewrites do not trigger them again.
 */
package cn.dordator.lbs.ui.traffic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Province;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleButton;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WeizhangActivity extends BaseActivity {
	GJSubtitleEditor code1Editor;
	private GJSubtitleEditor code2Editor;
	GJSubtitleButton typeButton, city1Button;
	/**
	 * A watcher clears this around its own replace call, so every watcher ignores the change
	 * events that the replace fires.
	 */
	boolean updatingText = true;
	String[] carTypeNames;
	private String[] carTypeCodes;

	/**
	 * Index into carTypeNames and carTypeCodes; it stays 1 until the user or the saved state picks
	 * another.
	 */
	int carTypeIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("违章查询");
		setContentLayout(R.layout.activity_weizhang);
		typeButton = Q.cast(aQuery.find(R.id.btn_type).clicked(this, "onHandleTypeClicked").getView());
		city1Button = Q.cast(aQuery.find(R.id.btn_city1).clicked(this, "onHandleCity1Clicked").getView());
		code1Editor = Q.cast(aQuery.find(R.id.txt_code1).getView());
		code2Editor = Q.cast(aQuery.find(R.id.txt_code2).getView());
		code2Editor.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
		aQuery.find(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
		typeButton.setCanDelete(false);
		city1Button.setCanDelete(false);
		code1Editor.setCanDelete(false);
		String[] types = getResources().getStringArray(R.array.car_types);
		carTypeNames = new String[types.length];
		carTypeCodes = new String[types.length];
		String type = null;
		for (int i = 0; i < types.length; i++) {
			type = types[i];
			// Each entry is a two-character code, one separator character, then the name, so "02
			// Small" gives code "02" and name "Small".
			carTypeCodes[i] = type.substring(0, 2);
			carTypeNames[i] = type.substring(3, type.length());
		}

		if (AppContext.hasCache("app.data.mem_weizhang")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> info = Q.cast(StringUtils.fromJson(AppContext.getConfigValue("app.data.mem_weizhang"), HashMap.class));
			if (info != null) {
				city1Button.setText(info.get("city"));
				code1Editor.setText(info.get("code1"));
				code2Editor.setText(info.get("code2"));
				try {
					// postype is the saved carTypeIndex as text, and if parsing fails the default
					// type stays.
					carTypeIndex = Integer.parseInt(info.get("postype"));
					typeButton.setText(carTypeNames[carTypeIndex]);
				} catch (Exception e) {
				}
			} else {
				code1Editor.setText("");
			}
		}

		// The listeners are attached after restoring, so the restored text is not checked. The
		// plate field gets the character and province watchers, and the frame field gets the
		// character watcher and a six-character cap.
		code1Editor.getEditText().addTextChangedListener(plateWatcher);
		code2Editor.getEditText().addTextChangedListener(plateWatcher);
		code1Editor.getEditText().addTextChangedListener(provinceWatcher);
		code2Editor.getEditText().addTextChangedListener(codeLengthWatcher);

		code1Editor.getEditText().setOnFocusChangeListener(focusSelectListener);
	}

	public void onHandleTypeClicked() {
		UIHelper.createAlertDialogBuilder(this).setTitle("选择车型").setSingleChoiceItems(carTypeNames, carTypeIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				typeButton.setText(carTypeNames[which]);
				carTypeIndex = which;
				dialog.dismiss();
			}
		}).show();
	}

	private static int cityRequestCode = 1;

	public void onHandleCity1Clicked() {
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.Lv1FilterableSelectorActivity"));
		LinkedList<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		int id = 0;
		// Ids run from 1 in list order, and name reads as abbreviation, colon, full name.
		for (Map item : Province.getProvinces()) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("id", ++id);
			model.put("name", (String) item.get("jname") + ": " + (String) item.get("name"));
			model.put("pycode", (String) item.get("name_code") + " " + (String) item.get("jname_code")); // 拼音
			model.put("jpcode", (String) item.get("name_jcode") + " " + (String) item.get("jname_jcode")); // 简拼
			data.add(model);
		}

		intent.putExtra("title", "选择归属地");
		intent.putExtra("data", data);
		startActivityForResult(intent, cityRequestCode);
	}

	/**
	 * 选择的归属地（"简称: 省名"）显示在按钮上，随查询一起提交。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == cityRequestCode && resultCode == RESULT_OK) {
			// Only the name of the returned model map is used.
			Map<String, Object> item = Q.cast(data.getSerializableExtra("data"));
			city1Button.setText((String) item.get("name"));
		}
	}

	public void onHandleSubmitClicked() {
		// Plate, frame and type are captured now, so edits made while the dialog is open do not
		// reach the query; the city is read again on confirm.
		final String carType = carTypeCodes[carTypeIndex];
		final String carNo = code1Editor.getText();
		final String carIdentify = code2Editor.getText();
		UIHelper.hideSoftInput(this);
		// A one-character plate holds only the province prefix, so it is rejected like an empty
		// one.
		if (TextUtils.isEmpty(carNo) || carNo.length() == 1) {
			UIHelper.showShortToast(this, "请输入正确的车牌号");
		} else if (TextUtils.isEmpty(carIdentify)) {
			UIHelper.showShortToast(this, "请输入正确的车架号");
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("city", city1Button.getText());
			map.put("code1", code1Editor.getText());
			map.put("code2", code2Editor.getText());
			map.put("postype", carTypeIndex + "");
			// The entries are saved before the captcha step, so they persist even if the lookup is
			// cancelled.
			AppContext.setConfigValue("app.data.mem_weizhang", StringUtils.toJson(map));
			// 发送验证码请求
			loadCaptcha();

			final WeizhangActivity owner = WeizhangActivity.this;

			verifyDialog = UIHelper.createAlertDialogBuilder(this).setTitle("请输入验证码").setView(LayoutInflater.from(this).inflate(R.layout.dialog_verify_code, null))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							verifyCode = Q.query(((Dialog) dialog).findViewById(R.id.text3)).getText().toString();
							// An empty code only shows a toast; otherwise the result screen gets
							// the captured values and the cookie from the captcha response.
							if (TextUtils.isEmpty(verifyCode)) {
								UIHelper.showShortToast(owner.getContext2(), "请输入验证码");
							} else {
								Intent intent = new Intent();
								intent.setComponent(Q.componentName(".ui.traffic.WeizhangResultActivity"));
								intent.putExtra("car_no", carNo);
								intent.putExtra("car_identify", carIdentify);
								intent.putExtra("car_type", carType);
								intent.putExtra("cookie", cookie);
								intent.putExtra("checkcode", verifyCode);
								intent.putExtra("city", city1Button.getText());
								startActivity(intent);
								// Captcha state is cleared after each use, so the next submit
								// needs a fresh cookie and image.
								cookie = null;
								verifyCode = null;
								captchaBitmap = null;
								verifyDialog = null;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cookie = null;
							verifyCode = null;
							captchaBitmap = null;
							verifyDialog = null;
						}
					}).show();

			// Tapping the image requests a new captcha, which the callback draws into this dialog.
			Q.query(verifyDialog.findViewById(R.id.icon)).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadCaptcha();
				}
			});

			// The download may finish before the dialog exists, in which case the callback has
			// cached the bitmap; otherwise a placeholder waits for it.
			if (captchaBitmap != null) {
				Q.query(verifyDialog.findViewById(R.id.icon)).image(captchaBitmap);
			} else {
				Q.query(verifyDialog.findViewById(R.id.icon)).image(R.drawable.loading_noscale_4_3);
			}
		}
	}

	String cookie, verifyCode;
	Dialog verifyDialog;
	Bitmap captchaBitmap;

	private void loadCaptcha() {
		captchaCallback.header("Referer", "http://www.hfjjzd.gov.cn/hfwebquery/Default.aspx");
		// A random number from 0 to 999999 makes each request URL different, and the Referer
		// header is set on the shared callback each time.
		aQuery.ajax("http://www.hfjjzd.gov.cn/hfwebquery/VerifyCode.aspx?" + (int) (Math.random() * 1000000), Bitmap.class, captchaCallback);
	}

	/**
	 * For each edit, beforeTextChanged snapshots the text, onTextChanged checks a single inserted
	 * character, and afterTextChanged either restores the snapshot or writes the uppercase letter.
	 */
	private TextWatcher plateWatcher = new TextWatcher() {
		private String _text, _ori;
		private boolean _roll = false;
		private int _start = -1, _end = -1;
		private char newChar = Character.MIN_VALUE;

		@Override
		public void afterTextChanged(Editable s) {
			if (updatingText) {
				if (_roll) {
					updatingText = false;
					s.replace(0, s.length(), _ori);
					updatingText = true;
				} else if (newChar > Character.MIN_VALUE && _start >= 0 && _end >= 0 && _start <= s.length() && _end <= s.length()) {
					// 改成大写
					updatingText = false;
					s.replace(_start, _end, CharBuffer.wrap(new char[] { newChar }));
					updatingText = true;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (updatingText) {
				_ori = s.toString();
				_roll = false;
				_text = null;
				_start = _end = -1;
				newChar = Character.MIN_VALUE;
				updatingText = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (updatingText) {
				_text = s.toString();
				if (!_text.equals(_ori)) {
					// Only single-character inserts are checked, so pastes and deletions pass; any
					// character other than an ASCII digit or letter triggers a rollback.
					if (count == 1 && before <= count) {
						char c = s.charAt(start);
						if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
							if ((c >= 'a') && (c <= 'z')) {
								_start = start;
								_end = start + count;
								// 'b' (98) minus 'a' (97) plus 'A' (65) gives 66, which is 'B'.
								newChar = (char) (c - 'a' + 'A');
							}
						} else {
							_roll = true;
						}
					}
				}
			}
		}

	};

	private TextWatcher provinceWatcher = new TextWatcher() {
		private String _text, _ori;
		private boolean _roll = false;

		@Override
		public void afterTextChanged(Editable s) {
			if (updatingText) {
				if (_roll) {
					updatingText = false;
					s.replace(0, s.length(), _ori);
					updatingText = true;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (updatingText) {
				_ori = s.toString();
				_roll = false;
				updatingText = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (updatingText) {
				_text = s.toString();
				if (!_text.equals(_ori)) {
					// Emptying a non-empty plate is reverted, so the plate cannot be fully erased.
					if (s.length() == 0) {
						if (_ori.length() > 0) {
							_roll = true;
						}
					}
					// Text over seven characters reverts to at most the snapshot's first seven, so
					// an eighth typed character is dropped.
					if (s.length() > 7) {
						if (_ori.length() > 7) {
							_ori = _ori.substring(0, 7);
						}
						_roll = true;
					}
					// The first character must be a province abbreviation from
					// Province.getJnames(); otherwise the edit is undone and the cursor is set to
					// the end.
					if (s.length() > 0) {
						String code = s.toString().substring(0, 1);
						if (!Province.getJnames().contains(code)) {
							code1Editor.getEditText().setSelection(s.length());
							_roll = true;
						}
					}
				}
			}
		}

	};

	private TextWatcher codeLengthWatcher = new TextWatcher() {
		private String _text, _ori;
		private boolean _roll = false;

		@Override
		public void afterTextChanged(Editable s) {
			if (updatingText) {
				if (_roll) {
					updatingText = false;
					s.replace(0, s.length(), _ori);
					updatingText = true;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (updatingText) {
				_ori = s.toString();
				_roll = false;
				updatingText = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (updatingText) {
				_text = s.toString();
				if (!_text.equals(_ori)) {
					// Caps the frame field at six characters in the same way, trimming an overlong
					// snapshot to six.
					if (s.length() > 6) {
						if (_ori.length() > 6) {
							_ori = _ori.substring(0, 6);
						}
						_roll = true;
					}
				}
			}
		}

	};

	private View.OnFocusChangeListener focusSelectListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText et = Q.cast(v);
				// The cursor goes to the end on focus, so typing appends to the existing text.
				et.setSelection(et.length());
			}
		}

	};
	private AjaxCallback<Bitmap> captchaCallback = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap captcha, AjaxStatus status) {
			// A null bitmap leaves the placeholder image, and tapping it requests a new captcha.
			if (captcha == null) {
				UIHelper.showShortToast(WeizhangActivity.this, "验证码加载失败，请点击图片重试");
			} else {
				// The Set-Cookie header is kept and passed to the result screen together with the
				// typed code.
				cookie = status.getHeader("Set-Cookie");
				// Draws into the open dialog if there is one; otherwise the bitmap is cached for
				// onHandleSubmitClicked to show.
				if (verifyDialog != null) {
					Q.query(verifyDialog.findViewById(R.id.icon)).image(captcha);
				} else {
					captchaBitmap = captcha;
				}
			}
		}

		@Override
		public void failure(int code, String info) {
		}
	};
}
