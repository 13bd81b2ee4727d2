/*
 * Runs the "my info" tab: once the view is inflated it wires the click handlers and prepares a
 * private temp file, reachable through a content URI, for avatar capture and crop. Each time the
 * tab is selected it re-registers for login and logout broadcasts and redraws either the signed-in
 * or the anonymous layout from the current user and the message counts. A new avatar goes from a
 * pick or capture request, through a crop request, back into onFrameActivityResult and then
 * uploadAvatar. A register result (request 2) replays the returned credentials against the profile
 * API and, on success, stores the user and broadcasts a login.
 */
package cn.dordator.lbs.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.UriUtils;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxStatus;
import com.d.b.a_2;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Silences lint about world-readable and world-writable files; the temp file below is opened with
 * MODE_PRIVATE.
 */
@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class MyFrame extends GJTabFrame {

	public MyFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public MyFrame(Context context) {
		super(context);
		this.context = context;
	}

	// Holds the bitmap just cropped and uploaded; while it is non-null, updateUserState does not
	// reload the remote avatar over it.
	private Bitmap avatarBitmap;
	private Context context;
	// One shared location for both the camera output and the crop output, so REQUEST_CAPTURE and
	// REQUEST_CROP both read from here.
	private Uri imageUri;
	// These codes must stay distinct from 2, which onFrameActivityResult treats as the register
	// result.
	private static final int REQUEST_PICK = 101;
	private static final int REQUEST_CAPTURE = 102;
	private static final int REQUEST_CROP = 103;

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_main_my;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		// Only logs; nothing else depends on the login state here.
		if (!AppContext.isLoggedIn()) {
			Log.i("LOGIN", "bssu登录");
		}

		// 实例化Badge控件
		badgeContainer = (LinearLayout) findViewById(R.id.linl);
		// The badge hangs on the linl container; updateUserState and onFrameSelected set its text
		// and animation only when unread messages exist.
		badge = new a_2(context, badgeContainer);
		badge.setBadgePosition(2);
		badge.a(0, 0);

		// BadgeV动画
		bounceAnimation = new TranslateAnimation(100.0f, 0.0f, 0.0f, 0.0f);
		bounceAnimation.setInterpolator(new BounceInterpolator());
		bounceAnimation.setDuration(1000);

		// AQuery binds these clicks by method name, so the named handlers below must stay public
		// and keep those names.
		query.find(R.id.invite_container).clicked(this, "onHandleInvitesClicked");
		query.find(R.id.collected_shop_container).clicked(this,
				"onHandleFavShopsClicked");
		query.find(R.id.collected_coupon_container).clicked(this,
				"onHandleFavCouponsClicked");
		query.find(R.id.button4).clicked(this, "onHandleAccountSwitchClicked");
		query.find(R.id.button5).clicked(this, "onHandleAccountLogoutClicked");

		// The file is deleted and recreated empty, so no picture from an earlier run lingers and
		// the file already exists before the camera or crop app writes to it.
		String tempFile = getClass().getName() + "avatar.tmp.jpg";
		File data = new File(activity.getFilesDir(), tempFile);
		data.delete();
		try {
			// World-readable files are refused from Android 7 on; the file stays private.
			activity.openFileOutput(tempFile, Context.MODE_PRIVATE)
					.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The camera and crop apps write the picture through the app's provider.
		imageUri = Uri.parse("content://" + AvatarProvider.AUTHORITY + "/" + tempFile);

		// Does nothing for anonymous users; the positive button opens the gallery and the negative
		// button opens the camera.
		query.find(R.id.avatar).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppContext.isLoggedIn()) {
					UIHelper.createAlertDialogBuilder(getContext())
							.setTitle("设置头像")
							.setPositiveButton("相册",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

											Intent intent = new Intent(
													Intent.ACTION_PICK);
											intent.setDataAndType(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													"image/*");
											// The picked image's URI comes back in the result
											// intent, and REQUEST_PICK crops that URI.
											activity.startActivityForResult(
													intent, REQUEST_PICK);

										}
									})
							.setNegativeButton("拍照",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											// The camera writes into imageUri, so REQUEST_CAPTURE
											// crops imageUri rather than reading the result
											// intent.
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													imageUri);
											activity.startActivityForResult(
													intent, REQUEST_CAPTURE);
										}
									}).show();
				}
			}
		});

		query.find(R.id.order_container).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Orders, actions, cards and messages all go through runAfterLogin, while exchange
				// and profile below open directly.
				activity.runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Q.openWebModule(activity, "dingcan", "#/orders/my-orders");
					}
				});
			}
		});

		query.find(R.id.action_container).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Q.startActivity(activity,
								".ui.user.UserActionActivity");
					}
				});
			}
		});

		query.find(R.id.card_container).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Q.startActivity(activity, ".ui.user.UserCardActivity");
					}
				});
			}
		});

		query.find(R.id.message_container).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Q.startActivity(getContext(), ".ui.user.MessageActivity");
					}
				});
			}
		});

		query.find(R.id.exchange).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.startActivity(getContext(), ".ui.exchange.ExchangeActivity");
			}
		});

		query.find(R.id.profile).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.startActivity(getContext(), ".ui.user.ProfileActivity");
			}
		});

		query.find(R.id.login).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No follow-up callback is queued, so only runAfterLogin's own handling takes
				// place.
				activity.runAfterLogin(null);
			}
		});

		query.find(R.id.logout).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the session and the cookies before broadcasting, so the receiver's redraw
				// sees the anonymous user.
				AppContext.instance.logout();
				ApiClient.clearCookie();
				Q.sendBroadcast(activity, "logout_success");
				if (!AppContext.isLoggedIn()) {
					Log.i("LOGIN", "bu登录");
				}
			}
		});
	}

	a_2 badge;
	private String password;
	private LinearLayout badgeContainer;
	// Reads the action code from the intent's data URI; a login or logout success reruns
	// onFrameSelected, and intents without data are ignored.
	BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				Uri uri = intent.getData();
				if (null != uri) {
					int action = Q.parseAction(uri);
					if (action == Cast.LOGIN_SUCCESS || action == Cast.LOGOUT_SUCCESS) {
						onFrameSelected();
					}
				}
			}
		}
	};

	// Last unread count from updateUserState, kept so onFrameSelected can re-show the badge before
	// recounting.
	private int unreadCount = 0;
	private TranslateAnimation bounceAnimation;

	private void updateUserState() {
		User user = AppContext.getCurrentUser();
		// A uid above zero selects the signed-in layout; any other value selects the anonymous
		// one.
		if (user.uid > 0) {
			query.find(R.id.user_container).visible();
			query.find(R.id.anonymous_container).gone();
			query.find(R.id.logout).visible();

			// Skips the remote load while a freshly uploaded bitmap is still on screen.
			if (avatarBitmap == null) {
				loadAvatar();
			}

			query.find(R.id.nickname).text(user.username);
			query.find(R.id.money).text(
					Html.fromHtml(String.format("我有<font color='%s'>%d</font>",
							"#A93737", user.fortune)));
			activity.clearActionBarItems();
			activity.q_().setType(ActionBar.Type.Empty);

			// Both counts take the arguments 0 and the user's uid.
			unreadCount = MessageManager.getInstance().countUnread(
					new Integer[] { 0, user.uid });
			int isReadCount = MessageManager.getInstance().countRead(
					new Integer[] { 0, user.uid });
			Log.i("MESSAGED", "countIsread" + isReadCount);
			Log.i("MESSAGED", "countUnread" + unreadCount);
			// E.g. 3 unread and 5 read gives message_count "8" and an animated badge "3"; 0 and 5
			// gives "8" with no badge; 0 and 0 hides the count.
			if (unreadCount > 0) {
				query.find(R.id.message_count).text(
						Utils.toSafeString(isReadCount + unreadCount)).visible();
				badge.setText(Utils.toSafeString(unreadCount));
				badge.a(bounceAnimation, null);
			} else if (isReadCount + unreadCount > 0)
				query.find(R.id.message_count).text(
						Utils.toSafeString(isReadCount + unreadCount)).visible();
			else
				query.find(R.id.message_count).gone();

			// Each counter is visible only when its value is above zero.
			query.find(R.id.action_count).text(String.valueOf(user.actionCount))
					.visibility(user.actionCount > 0 ? View.VISIBLE : View.GONE);
			query.find(R.id.card_count).text(String.valueOf(user.cardCount))
					.visibility(user.cardCount > 0 ? View.VISIBLE : View.GONE);
			query.find(R.id.order_count).text(String.valueOf(user.orderCount))
					.visibility(user.orderCount > 0 ? View.VISIBLE : View.GONE);
			query.find(R.id.invite)
					.text(String.format("我的邀请 (%d)", user.amountInvites));
			query.find(R.id.collected_shop).text(
					String.format("收藏的店铺 (%d)", user.amountFavShops));
			query.find(R.id.collected_coupon).text(
					String.format("收藏的优惠券 (%d)", user.amountFavCoupons));

		} else {
			// The anonymous action bar gets a login item and a register home icon;
			// onHandleActionBarItemClick and onHandleActionBarHomeClick below respond to them.
			query.find(R.id.user_container).gone();
			query.find(R.id.anonymous_container).visible();
			query.find(R.id.logout).gone();
			activity.clearActionBarItems();
			activity.q_().setType(ActionBar.Type.Normal);
			activity.addItem2("登录");
			activity.setHomeIcon(UIHelper.getTextIconDrawable(activity, "注册"));

			// Counts with whatever uid the anonymous user holds, using the same display rules as
			// the signed-in branch.
			unreadCount = MessageManager.getInstance().countUnread(
					new Integer[] { 0, user.uid });
			int isReadCount = MessageManager.getInstance().countRead(
					new Integer[] { 0, user.uid });
			if (unreadCount > 0) {
				query.find(R.id.message_count).text(
						Utils.toSafeString(isReadCount + unreadCount)).visible();
				badge.setText(Utils.toSafeString(unreadCount));
				badge.a(bounceAnimation, null);
			} else if (isReadCount + unreadCount > 0)
				query.find(R.id.message_count).text(
						Utils.toSafeString(isReadCount + unreadCount)).visible();
			else

				query.find(R.id.message_count).gone();
			query.find(R.id.action_count).gone();
			query.find(R.id.card_count).gone();
			query.find(R.id.order_count).gone();
			query.find(R.id.invite).text("我的邀请");
			query.find(R.id.collected_shop).text("收藏的店铺");
			query.find(R.id.collected_coupon).text("收藏的优惠券");
		}
	}

	public void onHandleInvitesClicked() {
		activity.runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				String url = String.format("http://wap.app.example/m/lbs/%d ",
						AppContext.getCurrentUser().uid);
				final String text = String
						.format("我发现了一个超给力的手机客户端，搜本地店铺找海量优惠，还可在线订餐，功能多多，你也来体验吧！ \nhttp://wap.app.example/m/lbs/%d ",
								AppContext.getCurrentUser().uid);
				// The app icon is inserted into the media store so that the share popup gets an
				// image URI; if the insert returns null, the invite is shared without an image.
				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_laujjj);
				String imagePath = MediaStore.Images.Media.insertImage(
						activity.getContentResolver(), icon, null, null);
				Uri uri = imagePath != null ? Uri.parse(imagePath) : null;
				shareInvite(text, url, uri);
			}
		});
	}

	private void shareInvite(final String text, final String url,
			final Uri image) {
		// The popup is posted through Q.runOnUiThread, anchored to the invite view.
		Q.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				UIHelper.showSharePopup(activity, "本地生活客户端", text,
						"http://wap.app.example/m/lbs/" + AppContext.getCurrentUser().uid, image,
						"invite_friend", AppContext.getCurrentUser().uid, query
								.find(R.id.invite).getView());
			}
		});
	}

	public void onHandleAccountSwitchClicked() {
		UIHelper.showLoginDialogDefault((Context) activity);
	}

	public void onHandleAccountLogoutClicked() {
		// Reuses the logout view's click listener, so both logout paths run the same steps.
		query.find(R.id.logout).getView().performClick();
	}

	public void onHandleFavShopsClicked() {
		activity.runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				Q.openPage(activity, "shop_favorites", "");
			}
		});
	}

	public void onHandleFavCouponsClicked() {
		activity.runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				Q.openPage(activity, "coupon_favorites", "");
			}
		});
	}

	@Override
	public void onFrameSelected() {
		super.onFrameSelected();
		// Heard while the tab is in front: registered on each selection, released when another
		// tab comes to the front.
		Q.unregisterReceiver(activity, accountReceiver);
		Q.registerReceiver(activity, Cast.LOGIN_SUCCESS, "login_success", accountReceiver);
		Q.registerReceiver(activity, Cast.LOGOUT_SUCCESS, "logout_success", accountReceiver);
		// Re-shows the badge with the previous count; updateUserState then recounts and may set it
		// again.
		if (unreadCount > 0) {
			badge.setText(Utils.toSafeString(unreadCount));
			badge.a(bounceAnimation, null);
		}
		updateUserState();
		Q.query(activity.q_()).find(R.id.gd_action_bar_title).getTextView()
				.setGravity(Gravity.CENTER);
		Q.query(activity).find(R.id.btn_city).gone();

		activity.setTitle("我的信息");
	}

	@Override
	public void onFrameDeselected() {
		// Pairs with the registration in onFrameSelected, so the broadcasts are heard only while
		// this tab is selected.
		Q.unregisterReceiver(activity, accountReceiver);
		super.onFrameDeselected();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		UIHelper.showLoginDialogDefault((Context) activity);
		return true;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		// Request code 2 is the one handled as the register result in onFrameActivityResult.
		Q.openForResult(2, activity, "register", "");
		return true;
	}

	@Override
	public void onFrameActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled or failed results are ignored for every request.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The username and password returned by registration are sent as basic auth to
			// inner/profile; the password is also stored in the field that onHandleLoginCallback
			// reads.
			case 2: {
				// 重新请求数据
				AQuery aq = Q.query(activity)
						.auth(new BasicHandle(
								data.getStringExtra("username"),
								password = data.getStringExtra("password")))
						.progress(
								UIHelper.createProgressDialog(activity,
										getResources().getString(R.string.dialog_please_wait)));
				// The callbacks are looked up by name, so the two handler methods must keep these
				// names.
				Q.ajax(aq, URLs.apiUrl("inner/profile"), "", this,
						"onHandleLoginCallback", "onHandleLoginFailure");
				break;
			}
			case REQUEST_PICK: {
				cropImage(data.getData());
				break;
			}
			case REQUEST_CAPTURE: {
				cropImage(imageUri);
				break;
			}
			case REQUEST_CROP: {
				// Reads the cropped picture back from imageUri; a missing file shows a toast, and
				// a null bitmap, which is what decodeStream gives for undecodable data, skips the
				// upload.
				Bitmap bitmap = null;
				InputStream in = null;
				try {
					in = activity.getContentResolver().openInputStream(imageUri);
					bitmap = BitmapFactory.decodeStream(in);
				} catch (FileNotFoundException e) {
					Log.e(getClass().getName(), e.getMessage());
					UIHelper.showShortToast(getContext(), "图片处理失败, 请重试");
				} finally {
					IOUtils.closeQuietly(in);
				}
				if (bitmap != null) {
					uploadAvatar(bitmap);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	// Uses the system crop action with a 1:1 aspect and a 200 by 200 output, written to imageUri
	// instead of being returned in the intent.
	public void cropImage(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// 裁剪后图片的宽(X)和高(Y),200 X 200的正方形。
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// The clip data and both grant flags let the crop app read and write the content URI.
		intent.setClipData(ClipData.newRawUri(null, imageUri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	// Shows the bitmap at once, then posts it as a quality-95 JPEG together with the avatar_only
	// flag and the user's id.
	private void uploadAvatar(Bitmap bitmap) {
		avatarBitmap = bitmap;
		query.find(R.id.avatar).getImageView().setImageBitmap(bitmap);
		query.find(R.id.avatar).getImageView()
				.setScaleType(ImageView.ScaleType.FIT_XY);

		// 上传头像
		Map<String, Object> data = new HashMap<String, Object>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);

		data.put("avatar", baos.toByteArray());
		data.put("avatar_only", true);
		data.put("id", AppContext.getCurrentUser().uid);

		Q.ajax(
				Q.query(activity).progress(
						UIHelper.createProgressDialog(activity, "正在提交, 请稍后...")),
				URLs.apiUrl("inner/userProfile"), data, new Q.SimpleAjaxCallback() {
					@Override
					public void onHandleSuccess(String url, Result result) {
						// A random query parameter changes the avatar URL so the cached image is
						// not reused; clearing avatarBitmap lets the next refresh load from that
						// URL.
						if (result.isSuccess()) {
							UIHelper.showShortToast(getContext(), "头像保存成功");

							User user = AppContext.getCurrentUser();
							user.avatar = UriUtils.appendRandomParam(user.avatar);
							AppContext.setUser(user);

							avatarBitmap = null;
						} else {
							UIHelper.showShortToast(getContext(),
									result.getMessageString());
						}
					}

					@Override
					public boolean onHandleFailure(String url,
							AjaxStatus status) {
						// On failure the local bitmap is dropped and the server's avatar is loaded
						// again.
						UIHelper.showShortToast(getContext(), "头像保存失败");
						avatarBitmap = null;
						loadAvatar();
						return false;
					}
				});
	}

	// Loads the current user's avatar URL into the avatar view at 80 by 80.
	private void loadAvatar() {
		UIHelper.loadImageWithNinePatch(query.find(R.id.avatar), AppContext
				.getCurrentUser().avatar, 80, 80, 0, true);
	}

	public boolean onHandleLoginFailure(String url, AjaxStatus status) {
		UIHelper.showShortToast(activity, "登录失败");

		return true;
	}

	public void onHandleLoginCallback(String url, Result ret) {

		// Only runs after a register result has set the password; otherwise the response is
		// ignored.
		if (TextUtils.isEmpty(password)) {
			return;
		}

		// A status of 0 means success; any other status shows the server's message.
		if (ret.getStatus() != 0) {
			UIHelper.showShortToast(activity, ret.getMessageString());
		} else {
			// Logs out the current session before the new user is built from the response and
			// stored with the password remembered; the login_success broadcast then triggers a
			// redraw.
			AppContext.instance.logout();

			User user = new User();
			user.fillFromMap(Q.cast(ret
					.getMessage()));
			user.isRemember = true;
			user.password = password;
			AppContext.setUser(user);

			Q.sendBroadcast(activity, "login_success", null);
		}
	}
}
