/*
 * Shows one shop's details with a page of its comments, and offers favoriting, posting and viewing
 * comments, the gallery, SMS sharing, dialing, the map and directions. onCreate adds the
 * ShopDetail view as the list header and starts GetShopTask. On success that task binds the shop
 * map, sets hasPrice and the favorite button, and calls onMore to run GetCommentsTask for the
 * first comments if the shop has any. The shop map held by detailView is the state the action
 * methods read, so most of them expect GetShopTask to have succeeded. Favoriting and posting need
 * user.uid; without it the action name is kept in pendingAction for the handler to rerun.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.json.c;

import cn.dordator.Configuration;
import cn.dordator.OnNeedMoreListener;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.InjectSection;
import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.CommentList;
import cn.dordator.lbs.section.ShopDetail;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.ApiTask;
import cn.dordator.task.TaskCallback;
import cn.dordator.util.Utils;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.shop)
public class ShopActivity extends BaseActivity implements
    View.OnClickListener,
    OnNeedMoreListener {
  /**
   * Taken from the launching URI's "id" parameter; every task and child screen here is keyed by
   * it.
   */
  @InjectUri(value = "id")
  private long shopId;
  @InjectSection(value = R.id.info)
  private InfoScreen info;
  @InjectSection(android.R.id.list)
  private CommentList list;
  @InjectSection(R.id.loading)
  private LoadingScreen loading;

  @InjectView(R.id.btn_favorite)
  TextView favoriteButton;

  @InjectView(R.id.toolbar)
  LinearLayout toolbar;

  private ShopDetail detailView;
  /**
   * Set to "favorite" or "post" when that action was refused because user.uid was missing.
   */
  private String pendingAction;
  /**
   * Comment cursor: 0 before the first page, then the last_id of the fetched page; onMore uses it
   * to choose between loading inline and opening the full comment list.
   */
  private long lastCommentId;
  /**
   * False when the shop data marks noprice_cata; forwarded as has_price=1 or 0 to the post and
   * comment screens.
   */
  private boolean hasPrice;

  @Override
  protected final void initHandler() {
    handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        // A message with what 256 reruns the action stored in pendingAction; each rerun checks
        // user.uid again, so a still-missing login shows the dialog again.
        if (msg.what == 256) {
          if ("favorite".equals(pendingAction)) {
            doFavorite(null);
          } else if ("post".equals(pendingAction)) {
            doPost(null);
          }
        }
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The image-blocking notice shows only once, because the Configuration flag is set the first
    // time it appears.
    if (Utils.Pref.getBoolean(this, Utils.Pref.preferencesName, "disable_image", false) &&
        !(Boolean) Configuration.get("app.data.image_disable_notice", false)) {
      Configuration.put("app.data.image_disable_notice", true);
      Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改", Toast.LENGTH_LONG).show();
    }

    this.setTitle("店铺信息");

    final ShopActivity activity = this;

    detailView = new ShopDetail(this, View.inflate(this, R.layout.shop_detail, null));
    ((ListView) list.getView()).addHeaderView(detailView.getView(), null, false);
    list.setMoreListener(this);
    loading.show();

    // The report action does nothing until the shop has loaded, then passes its data to the
    // shop_bug_report screen.
    actionBar.a(new ActionBar.a_2(R.drawable.action_bar_bug_report) {
      @Override
      public void a() {
        if (detailView != null && detailView.getShop() != null) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("shop_bug_report"));
          // Copies the shop into a HashMap so it can be passed as a Serializable extra.
          intent.putExtra("data", new HashMap(detailView.getShop()));
          activity.startActivity(intent);
        }
      }
    });

    new GetShopTask().execute(shopId);
  }

  public void doFavorite(View view) {
    if (!Configuration.containsKey("user.uid")) {
      pendingAction = "favorite";
      showDialog(1);
      Toast.makeText(this, "本操作需要登录", Toast.LENGTH_LONG).show();
    } else {
      // The current favorited flag picks the request: a favorited shop is dropped, and any other
      // shop is added.
      if (Utils.convertTo(detailView.getShop().get("favorited"), false)) {
        final ShopActivity activity = this;
        (new CommonTask.DropFavoriteShopTask(new TaskCallback() {
          @Override
          public boolean shouldProcess(JSONMessage result) {
            if (result.getStatus() == 0) {
              favoriteButton.setSelected(false);
              favoriteButton.setText("收藏");
              detailView.getShop().put("favorited", false);
              Toast.makeText(activity,
                  "已取消收藏: " + detailView.getShop().get("name"), Toast.LENGTH_LONG).show();
            } else {
              return true;
            }
            return false;
          }
        })).execute((Long) shopId);
      } else {
        final ShopActivity activity = this;
        (new CommonTask.AddFavoriteShopTask(new TaskCallback() {
          @Override
          public boolean shouldProcess(JSONMessage result) {
            if (result.getStatus() == 0) {
              favoriteButton.setSelected(true);
              favoriteButton.setText("已收藏");
              detailView.getShop().put("favorited", true);
              Toast.makeText(activity,
                  "收藏成功: " + detailView.getShop().get("name"), Toast.LENGTH_LONG).show();
            } else {
              return true;
            }
            return false;
          }
        })).execute((Long) shopId);
      }
      // The local favorited flag is updated only when the request returns status 0.
    }
  }

  /**
   * 响应进入图库
   */
  public void doGallery(View view) {
    if (Utils.Pref.getBoolean(this, Utils.Pref.preferencesName, "disable_image", false)) {
      Toast.makeText(this, "已启用屏蔽网络图片功能，请先在设置中心关闭", Toast.LENGTH_LONG).show();
    } else {
      // The gallery opens only when the shop reports at least one image; otherwise the tap does
      // nothing.
      if (((Number) detailView.getShop().get("images")).intValue() > 0) {
        startActivity(new Intent(Intent.ACTION_VIEW, Utils.appUriBuilder("gallery")
            .appendQueryParameter("id", shopId + "").build()));
      }
    }
  }

  public void doPost(View view) {
    if (!Configuration.containsKey("user.uid")) {
      pendingAction = "post";
      showDialog(1);
      Toast.makeText(this, "本操作需要登录", Toast.LENGTH_LONG).show();
    } else {
      Uri.Builder uri = Utils.appUriBuilder("post_comment");
      uri.appendQueryParameter("id", shopId + "");
      if (hasPrice) {
        uri.appendQueryParameter("has_price", "1");
      } else {
        uri.appendQueryParameter("has_price", "0");
      }
      // Started for result with request 1, so onActivityResult can reload the shop after a comment
      // is posted.
      startActivityForResult(new Intent(Intent.ACTION_VIEW, uri.build()), 1);
    }
  }

  /**
   * 发短信
   */
  public void doSend(View view) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
      String sms_body = "【信息来自晨光网-晨光助手客户端: http://wap.chenguang.example/lbs 】\n";
      // Name, address and phone are appended only when non-empty, and each ends with ";\n".
      if (!TextUtils.isEmpty((String) detailView.getShop().get("name"))) {
        sms_body = sms_body + detailView.getShop().get("name") + ";\n";
      }
      if (!TextUtils.isEmpty((String) detailView.getShop().get("address"))) {
        sms_body = sms_body + "地址：" + detailView.getShop().get("address") + ";\n";
      }
      if (!TextUtils.isEmpty((String) detailView.getShop().get("phone"))) {
        sms_body = sms_body + "电话：" + detailView.getShop().get("phone") + ";\n";
      }
      intent.putExtra("sms_body", sms_body);
      intent.setType("vnd.android-dir/mms-sms");
      startActivity(intent);
    } catch (Exception e) {
      // Reached when no activity accepts the SMS intent, or when the shop data is missing.
      Toast.makeText(this, "您的手机不支持短信功能", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * 拨号
   */
  public void doDial(View view) {
    if (detailView.getShop() != null && !TextUtils.isEmpty((String) detailView.getShop().get("phone"))) {
      // Several numbers are stored as one string joined by "; ". "123; 456" offers a chooser with
      // two entries, while a single number is dialed at once.
      final String[] phones = ((String) detailView.getShop().get("phone")).split("; ");
      if (phones.length == 1) {
        dial(phones[0]);
      } else {
        final ShopActivity activity = this;
        (new AlertDialog.Builder(this)).setItems(phones, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.dial(phones[which]);
          }
        }).create().show();
      }
    }
  }

  public void doComment(View view) {
    Uri.Builder uri = Utils.appUriBuilder("comments");
    uri.appendQueryParameter("id", shopId + "");
    if (hasPrice) {
      uri.appendQueryParameter("has_price", "1");
    } else {
      uri.appendQueryParameter("has_price", "0");
    }
    startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
  }

  public void doMap(View view) {
    // Only the name, the address and both point entries are copied for the map screen, in a
    // HashMap so the extra is Serializable.
    if (detailView.getShop() != null) {
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("name", detailView.getShop().get("name"));
      data.put("address", detailView.getShop().get("address"));
      data.put("point", detailView.getShop().get("point"));
      data.put("gg_point", detailView.getShop().get("gg_point"));
      Intent intent = new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("map"));
      intent.putExtra("data", (HashMap) data);
      startActivity(intent);
    }
  }

  /**
   * 响应进入查看路线
   */
  public void doLine(View view) {
    final String shopInfo = (String) detailView.getShop().get("name");
    @SuppressWarnings("unchecked")
    final Map<String, Object> point = (Map<String, Object>) detailView.getShop().get("gg_point");
    // Directions need both the shop name and a gg_point with lat and lng; otherwise nothing
    // happens.
    if (point != null && shopInfo != null) {
      // Locale.US keeps a decimal point whatever the device locale, and "%%2C" emits a literal
      // encoded comma. For example, lat 31.2 and lng 121.5 give "31.200000%2C121.500000" followed
      // by the encoded name in brackets.
      Uri geoUri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?f=d&daddr=%f%%2C%f(%s)&hl=zh-CN",
          ((Number) point.get("lat")).doubleValue(), ((Number) point.get("lng")).doubleValue(),
          Uri.encode(shopInfo)));
      startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
    }
  }

  public void dial(String phone) {
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_DIAL);
      // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
      intent.setData(Uri.parse("tel:" + phone));
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, "您的设备不支持电话功能", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Request 1 is the comment screen started by doPost. On success the comment cursor and the
    // list are cleared and the shop is fetched again, which reloads the first comment page.
    if (request == 1 && result == RESULT_OK) {
      lastCommentId = 0;
      loading.show();
      list.reset();
      new GetShopTask().execute(shopId);
    }
  }

  @Override
  public void onMore(View view) {
    // Only the first page loads inline: once lastCommentId is positive, asking for more opens the
    // full comments screen instead.
    if (lastCommentId > 0) {
      list.hideLoading();
      doComment(null);
    } else {
      new GetCommentsTask().execute(shopId, lastCommentId);
    }
  }

  @Override
  public void onClick(View view) {
    doPost(view);
  }

  class GetShopTask extends ApiTask<Api> {
    private ShopActivity activity;

    @Override
    @SuppressWarnings("unchecked")
    protected final void executeApi(Object... params) {
      // params[0] is the shop id passed to execute.
      message = api.fetchShop((Number) params[0]);
    }

    @Override
    protected final void onResult(JSONMessage result) {
      if (result.getStatus() == 0) {// 成功
        Map<String, Object> data = (Map<String, Object>) result.getMessage();
        detailView.bindShop(data);

        hasPrice = !(Boolean) data.get("noprice_cata");
        // Shops without price categories hide the list footer.
        if (!hasPrice) {
          list.hideFooter();
        }

        Boolean favorited = Utils.convertTo(data.get("favorited"), false);
        favoriteButton.setSelected(favorited);
        if (favorited) {
          favoriteButton.setText("已收藏");
        } else {
          favoriteButton.setText("收藏");
        }

        Long comments = Utils.convertTo(data.get("comments"), 0l);
        // With comments, onMore runs GetCommentsTask with lastCommentId 0, and that task hides the
        // loading screen. Without comments, loading more is turned off and an empty list ends
        // loading here.
        if (comments > 0) {
          onMore(list.getView());
        } else {
          // 屏蔽加载更多
          list.disableMore();
          list.addItems(new ArrayList(), false);
          loading.hide();
        }
        // The toolbar appears only after a successful fetch, so its actions are shown once shop
        // data is bound.
        toolbar.setVisibility(View.VISIBLE);
      } else {
        // On failure the server's message text is shown in the info section.
        activity.info.showText((String) result.getMessage());
        activity.loading.hide();
      }
    }

    protected GetShopTask() {
      activity = ShopActivity.this;
    }
  }

  class GetCommentsTask extends ApiTask<Api> {
    private ShopActivity activity;

    @Override
    @SuppressWarnings("unchecked")
    protected final void executeApi(Object... params) {
      // Arguments are the shop id and the lastCommentId passed by onMore (0 for the first page),
      // plus a fixed 5.
      message = api.fetchShopComments((Number) params[0], (Number) params[1], 5);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void onResult(JSONMessage result) {
      if (result.getStatus() != 0) {
        activity.info.showText((String) result.getMessage());
        activity.loading.hide();
      } else {
        c data = (c) result.getMessage();
        // last_id becomes the new cursor; once it is positive, onMore stops loading inline.
        // has_more is handed to the list together with the page.
        activity.lastCommentId = (Long) data.get("last_id");
        activity.list.addItems((List) data.get("data"), (Boolean) data.get("has_more"));
        activity.loading.hide();
      }
    }

    protected GetCommentsTask() {
      activity = ShopActivity.this;
    }
  }
}
