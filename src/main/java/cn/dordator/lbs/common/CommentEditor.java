/*
 * A bottom-anchored dialog for writing a comment of up to 365 characters on a target, optionally
 * with an image from the device media store, and posting it to an API path. Callers set the
 * target, and optionally a comment id, before showing it; setTargetId restores that target's
 * unsent draft, and dismiss saves the current text back. Submitting sends the request and closes
 * the dialog at once; the reply arrives later in onHandleAPISuccess, which drops the draft and
 * passes the result to the EventListener.
 */
package cn.dordator.lbs.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class CommentEditor extends Dialog {

	/**
	 * The hosting activity receives the picked image under this request code.
	 */
	public static final int PICK_IMAGE_REQUEST_CODE = 0x0701;
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Cuts any text past 365 characters, then shows how many remain; pasting 370
			// characters leaves 365 and shows 0.
			if(s.length() > 365) s.delete(365, s.length());
			int l = s.length();
			aquery.find(android.R.id.text2).text("还能写" + (365 - l) + "个字");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	AQuery aquery;
	EditText editor;
	String urlPath;
	/**
	 * Nothing is submitted while this is 0 or below.
	 */
	int targetId;
	int commentId = 0;
	/**
	 * Media store id of the chosen image; 0 means none.
	 */
	long imageId = 0;
	Context context;
	EventListener listener;
	/**
	 * Set when a submit goes out, reset by show, and reported to the listener on dismiss.
	 */
	boolean posted = false;
	Map<String, String> drafts = new HashMap<String, String>();

	public CommentEditor(Context context) {
		this(context, "comment/post");
	}

	public CommentEditor(Context context, String urlPath) {
		super(context, R.style.Theme_pfDialog);
		this.context = context;
		LayoutInflater lf = LayoutInflater.from(context);
		View layout = lf.inflate(R.layout.ui_comment_editor, null, false);
		setContentView(layout);
		aquery = Q.query(layout);
		this.urlPath = urlPath;
		// AQuery calls these public methods by name, so renaming them breaks the clicks.
		aquery.find(android.R.id.button1).clicked(this, "onHandleCloseClicked");
		aquery.find(android.R.id.button2)
				.clicked(this, "onHandleSubmitClicked");
		aquery.find(android.R.id.button3).gone()
				.clicked(this, "onHandleAddpicClicked");
		final Window dialogWindow = getWindow();
		WindowManager.LayoutParams lps = dialogWindow.getAttributes();
		lps.gravity = Gravity.BOTTOM;
		lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Keeps the keyboard up while the dialog shows and pans the window so the input stays
		// visible.
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		editor = aquery.find(R.id.editor).getEditText();
		editor.addTextChangedListener(textWatcher);
		if (AppContext.displayMetrics.heightPixels > 320) {
			editor.setLines(3);
		} else {
			editor.setLines(2);
		}

		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key with blank text, where spaces alone count as blank, closes the dialog
		// here; every other case goes to the default handling.
		switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
                // 用户点击返回键，内容为空时直接关闭
        		result = TextUtils.isEmpty(editor.getText().toString().trim());
                break;
        default:
                break;
		}
		if(result){
			dismiss();
		}else{
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
		// 0 restores the add-image icon without padding; any other id loads that image's micro
		// thumbnail.
		if (imageId == 0) {
			ImageButton btn = (ImageButton) aquery.find(android.R.id.button3).background(0)
					.image(R.drawable.btn_add_image)
					.getView();
			btn.setPadding(0, 0, 0, 0);
		} else {
			Bitmap bitmap = Images.Thumbnails.getThumbnail(
					context.getContentResolver(), imageId,
					Images.Thumbnails.MICRO_KIND, null);
			Cursor cursor = Media.query(context.getContentResolver(),
					Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA },
					Media._ID + "=?",
					new String[] { String.valueOf(imageId) }, null);
			// The file path is needed to read the EXIF rotation; if no row matches the id, the
			// button keeps its earlier look.
			if (cursor != null && cursor.moveToNext()) {
				// 获取图片文件的信息
				int degree = ImageUtils.readExifRotation(cursor.getString(0));
				cursor.close();
				try {
					bitmap = ImageUtils.rotateBitmap(bitmap, degree);
				} catch (Exception e) {
					e.printStackTrace();
				}
				int padding = AQUtility.dip2pixel(context, 2);
				ImageButton btn = (ImageButton) aquery.find(android.R.id.button3)
						.background(R.drawable.bg_image).image(bitmap)
						.getView();
				btn.setPadding(padding, padding, padding, padding);
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void clear() {
		this.setImageId(0);
		editor.setText("");
	}

	public int getTargetId() {
		return this.targetId;
	}

	public int getCommentId() {
		return this.commentId;
	}

	public String getText() {
		return editor.getText().toString();
	}

	public void setButtonVisible(boolean visible) {
		if (visible) {
			aquery.find(android.R.id.button3).visible();
		} else {
			aquery.find(android.R.id.button3).gone();
		}
	}

	@Trace
	public void onHandleCloseClicked(View v) {
		dismiss();
	}

	@Trace
	public void onHandleAddpicClicked(View v) {
		// With an image already chosen, a tap removes it instead of picking another.
		if (imageId > 0) {
			this.setImageId(0);
		} else {
			AlertDialog.Builder dialog = UIHelper
					.createAlertDialogBuilder(this.getContext());
			dialog.setTitle("照片选择");
			String[] items = { "从相机拍摄", "从图库选取" };
			dialog.setItems(items, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The context given to the constructor must be an Activity, since the picker
					// is started through it.
					Intent intent = new Intent();
					intent.setComponent(Q
							.componentName(".ui.news.ImagePickerActivity"));
					intent.putExtra("max_picker", 1);
					// The first item, which is 0, asks the picker to offer the camera; both items
					// allow one image.
					if (which == 0) {
						intent.putExtra("with_camera", true);
					}
					((Activity) context).startActivityForResult(intent,
							PICK_IMAGE_REQUEST_CODE);
				}
			});
			aquery.show(dialog.create());
		}
	}

	@Trace
	public void onHandleSubmitClicked(View v) {
		final String text = editor.getText().toString();
		// Comments go out only when non-empty and within 365 characters; the length check backs up
		// the text watcher's cut.
		if (TextUtils.isEmpty(text)) {
			UIHelper.showShortToast(getContext(), "请输入评论内容");
		} else if (text.length() > 365) {
			UIHelper.showShortToast(getContext(), "评论内容太长了");
		} else {
			// Once the user has chosen anonymous posting, that choice is stored in memory under
			// "comment_login_prompt" and the prompt is skipped.
			if (AppContext.hasInMemory("comment_login_prompt")
					|| AppContext.isLoggedIn()) {
				submit(text);
			} else {
				AlertDialog.Builder builder = UIHelper
						.createAlertDialogBuilder(getContext());
				builder.setTitle("是否登录后发布?");
				builder.setPositiveButton("去登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Going to log in only opens the login dialog; it does not submit,
								// and the text stays in the editor.
								UIHelper.showLoginDialogDefault(getContext());
							}
						});
				builder.setNegativeButton("匿名发",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								submit(text);
								AppContext.putInMemory(
										"comment_login_prompt", true);
							}
						});
				Q.query(getContext()).show(builder.create());
			}
		}
	}

	private void submit(final String text) {
		// With no target set, nothing is sent and the dialog stays open.
		if (targetId > 0) {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", targetId + "");
			if (commentId > 0) {
				params.put("comment_id", commentId + "");
			}
			params.put("text", text);
			// With an image, decoding, resizing and upload run on a background thread behind a
			// progress dialog; without one, the text is posted directly.
			if (imageId > 0) {
				final Dialog dialog = UIHelper.showProgressDialog(context,
						"正在发布, 请稍候...");
				Q.runInBackground(new Runnable() {

					@Override
					public void run() {
						int[] size = { 640, 800 };
						Cursor cursor = Media.query(context.getContentResolver(),
								Media.EXTERNAL_CONTENT_URI,
								new String[] { Media.DATA }, Media._ID + "=?",
								new String[] { String.valueOf(imageId) }, null);
						if (cursor != null && cursor.moveToNext()) {
							String fileName = cursor.getString(0);
							cursor.close();
							if(!TextUtils.isEmpty(fileName)){
							// 使用原始图片资源
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(fileName,options);
							double wratio = options.outHeight * 1.0f / size[1];
							double hratio = options.outWidth * 1.0f / size[0];
							// Rounds the larger ratio up, never below 1: a 1280 by 960 image gives
							// ratios 1.2 and 2, so inSampleSize is 2, and a 300 by 200 image gives
							// 1.
							options.inSampleSize = Math.max((int) -Math
									.floor(-Math.max(wratio, hratio)), 1);
							options.inJustDecodeBounds = false;
							Bitmap bitmap = null;
							// Full colour is tried first; if decoding throws, for example when
							// memory runs out, it is retried at 16 bits per pixel.
							try {
								options.inPreferredConfig = Config.ARGB_8888;
								bitmap = BitmapFactory.decodeFile(
										fileName, options);
							} catch (Throwable e) {
								try {
									options.inPreferredConfig = Config.RGB_565;
									bitmap = BitmapFactory.decodeFile(
											fileName, options);
								} catch (Throwable e2) {
									e2.printStackTrace();
								}
							}
							// If both decodes fail, no request is sent and only the progress
							// dialog closes.
							if (bitmap != null) {
							try{
								int degree = ImageUtils.readExifRotation(fileName);
								bitmap = ImageUtils.rotateBitmap(bitmap, degree);
							}catch(Exception e){
								e.printStackTrace();
							}
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								try{
									bitmap.compress(
											CompressFormat.JPEG, 90,
											baos);
								}catch(Exception e){
									try{
									bitmap.compress(
											CompressFormat.JPEG, 70,
											baos);
									}catch(Exception e2){
										e2.printStackTrace();
									}
								}
								bitmap.recycle();
								if (baos.size() > 0) {
									byte[] bin = baos
											.toByteArray();
									AQUtility.close(baos);
									if (bin != null
											&& bin.length > 0) {
										// The image goes as JPEG bytes under "pic".
										params.put("pic", bin);
										Q
												.ajax(Q
														.query(AppContext.instance),
														URLs.apiUrl(urlPath),
														params,
														CommentEditor.this,
														"onHandleAPISuccess");
									}
								}
							}
						} 
								
						} else if (cursor != null) {
							cursor.close();
						}
						dialog.dismiss();
					}
				});
			} else {
				Q.ajax(
						Q.query(AppContext.instance), URLs.apiUrl(urlPath),
						params, this, "onHandleAPISuccess");
			}
			// The dialog closes as soon as the request is sent or handed to the background task,
			// so posted is true before any server reply.
			posted = true;
			dismiss();
		}
	}
	
	@Override
	public void show(){
		posted = false;
		super.show();
	}
	@Override
	public void dismiss(){
		// Read before hiding, so the draft is saved and the listener told only when a showing
		// dialog actually closes; a second dismiss does nothing more.
		boolean isShowing = isShowing();
		super.dismiss();
		if(isShowing){
			if(this.targetId > 0)
				drafts.put(targetId + "", editor.getText().toString());
			if(listener != null){
				listener.onDismissed(this,posted);
			}
		}
	}
	@Trace
	public void onHandleAPISuccess(String url, Result result) {
		// A success result must carry a numeric "nid", whose draft is dropped along with the
		// image; the listener gets every result, failed or not.
		if (result.isSuccess()) {
			this.setImageId(0);
			drafts.remove(Q.getValue(result.getMap(), "nid", Number.class).intValue() + "");
		}
		if (listener != null) {
			listener.onResultReceived(this, result);
		}
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public static interface EventListener {
		public void onResultReceived(CommentEditor editor, Result result);
		
		public void onDismissed(CommentEditor editor, boolean posted);
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
		// An absent or empty draft gives an empty editor, and the cursor goes to the end of the
		// restored text.
		String c = drafts.get(targetId+"");
		if(TextUtils.isEmpty(c)) c = "";
		editor.setText(c);
		editor.setSelection(c.length());
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}
}
