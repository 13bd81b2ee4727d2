/*
 * Shows the signed-in user's profile: avatar, name, two point counters, a tip link and counts of
 * invites and favorites, plus entries to share, switch account and log out. Login state is the
 * presence of "user.uid" in Configuration. onResume either shows dialog 1 or loads the profile
 * through an ApiTask, whose result hides the loading screen and fills the views. The Handler built
 * in initHandler answers message 256 with a reload and 257 with the login placeholder. onClick
 * runs every tap through the same login check first.
 */
package cn.dordator.lbs.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.Configuration;
import cn.dordator.db.Setting;
import cn.dordator.dialog.LoginDialogBuilder;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.ApiTask;
import cn.dordator.task.TaskCallback;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.profile)
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.img)
    private RemoteImageView avatarView;

    @InjectView(R.id.username)
    private TextView usernameView;

    @InjectView(R.id.mpoint)
    private TextView mpointView;

    @InjectView(R.id.fortune)
    private TextView fortuneView;

    @InjectView(R.id.tip)
    private TextView tipView;

    /**
     * Set from the profile's "tip_url"; it stays null until a profile loads, and a tap on the tip
     * does nothing while it is null.
     */
    private String tipUrl;

    @InjectSection(R.id.info)
    InfoScreen info;

    @InjectView(R.id.invites)
    private TextView invitesView;

    @InjectView(R.id.fav_shops)
    private TextView favShopsView;

    @InjectView(R.id.fav_coupons)
    private TextView favCouponsView;

    @InjectSection(R.id.loading)
    LoadingScreen loading;

    @InjectView(R.id.account_switch)
    private TextView accountSwitchView;

    @InjectView(R.id.account_logout)
    private TextView accountLogoutView;

    /**
     * Inflated in onCreate rather than injected, and placed inside the info section whenever no
     * user is logged in.
     */
    Button loginButton;

    @Override
    protected final void initHandler() {
        final Activity activity = this;

        handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Reloads the profile the same way onResume does for a logged-in user.
                    case 256:
                        ((ProfileActivity) activity).setupActionBar();
                        break;
                    // Shows the login placeholder only when no uid is stored; otherwise the screen
                    // is left as it is.
                    case 257:
                        if (!Configuration.containsKey("user.uid")) {
                            loading.hide();
                            info.showContent("", loginButton);
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notice appears once: the Configuration flag is set before the toast, so later
        // launches with images still disabled stay silent.
        if (Utils.Pref.getBoolean(this, Utils.Pref.preferencesName, "disable_image", false)) {
            if (!Configuration.get("app.data.image_disable_notice", false)) {
                Configuration.put("app.data.image_disable_notice", true);
                Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改", Toast.LENGTH_LONG).show();
            }
        }

        setTitle("我的信息");

        loginButton = (Button) View.inflate(ProfileActivity.this, R.layout.simple_button_medium, null);
        loginButton.setText("请登录后使用");
        loginButton.setOnClickListener(this);

        // The loading screen stays up until a profile loads with status 0 or the login placeholder
        // replaces it.
        loading.show();

        tipView.setOnClickListener(this);
        favShopsView.setOnClickListener(this);
        favCouponsView.setOnClickListener(this);
        invitesView.setOnClickListener(this);
        accountSwitchView.setOnClickListener(this);
        accountLogoutView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the profile is fetched again each time, and a
        // missing uid brings up the login dialog.
        if (!Configuration.containsKey("user.uid")) {
            showDialog(1);
        } else {
            setupActionBar();
        }
    }

    private void setupActionBar() {
        final Activity activity = this;

        new ApiTask<Api>() {
            @Override
            protected final void executeApi(Object... params) {
                // Runs in the task's API step; the result is kept in message for onResult.
                message = api.fetchProfile();
            }

            @SuppressWarnings("deprecation")
            @Override
            protected final void onResult(JSONMessage message) {
                // Any non-zero status leaves the loading screen showing and the fields unchanged.
                if (message.getStatus() == 0) {
                    loading.hide();
                    info.hide();

                    @SuppressWarnings("unchecked")
                    Map<String, Object> info = message.getMessage();

                    if (!Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName, "disable_image", false)) {
                        avatarView.setImageRemote((String) info.get("avatar"));
                    } else {
                        avatarView.setImageRemote(null);
                    }
                    usernameView.setText((String) info.get("username"));
                    // %d needs integral values: these fields must arrive as Integer or Long,
                    // because a Double would make String.format throw
                    // IllegalFormatConversionException.
                    mpointView.setText(Html.fromHtml(String.format("贡献值: <font color='#ff6600'>%d</font>", (Number) info.get("invites"))));
                    fortuneView.setText(Html.fromHtml(String.format("万家币: <font color='#ff6600'>%d</font>", (Number) info.get("fortune"))));

                    tipView.setText((String) info.get("tip"));
                    tipUrl = (String) info.get("tip_url");

                    invitesView.setText(String.format("我的邀请 (%d)", (Number) info.get("total_invites")));
                    favShopsView.setText(String.format("收藏的店铺 (%d)", (Number) info.get("fav_shops")));
                    favCouponsView.setText(String.format("收藏的优惠券 (%d)", (Number) info.get("fav_coupons")));
                }
            }
        }.execute();
    }

    @Override
    protected final boolean shouldShowExitDialog() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every tap, including one on the login button, first checks for a stored uid; if there is
        // none, the loading screen and the login dialog come back.
        if (!Configuration.containsKey("user.uid")) {
            info.hide();
            loading.show();
            showDialog(1);
        } else {
            Intent intent = null;

            if (view == tipView && tipUrl != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tipUrl));
            } else if (view == favShopsView) {
                intent = new Intent(Intent.ACTION_VIEW, Utils.appUriBuilder("shop_favorites").build());
            } else if (view == invitesView) {

                try {
                    // The %d requires the stored uid to be an integral number.
                    String message = String.format("我发现一个不错的查找本地店铺的软件，可以通过定位查店铺、看点评、搜优惠、现已开通合肥、芜湖、蚌埠、六安四座城市，你也试试： \n" +
                            "http://wap.shop-guide.example/m/lbs/%d ", Configuration.get("user.uid"));

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra("sms_body", message);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");

                    // Any exception here, such as no app handling ACTION_SEND, falls back to a
                    // toast.
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "您的手机不支持分享功能", Toast.LENGTH_LONG).show();
                }
                // Returns directly because the share intent has already been started.
                return;
            } else if (view == accountSwitchView) {
                new LoginDialogBuilder(this).create().show();
                return;
            } else if (view == accountLogoutView) {
                final Activity activity = this;

                new CommonTask.LogoutTask(new TaskCallback() {
                    @Override
                    public final boolean shouldProcess(JSONMessage message) {
                        // The callback clears the saved uid and password and then swaps in the
                        // login placeholder.
                        Setting.remove("user.uid");
                        Setting.remove("user.password");

                        loading.hide();
                        ((ProfileActivity) activity).info.showContent("", loginButton);

                        return true;
                    }
                }).execute();
            } else if (view == loginButton) {
                showDialog(1);
                return;
            } else if (view == favCouponsView) {
                intent = new Intent(Intent.ACTION_VIEW, Utils.appUriBuilder("coupon_favorites").build());
            }

            // Only the tip, shop-favorites and coupon-favorites branches set intent; the other
            // branches return or start their own work above.
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
}
