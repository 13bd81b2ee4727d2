/*
 * Builds push notification views whose text colors match the platform's own notification style.
 * The first constructor call measures those colors once per process by building a sample
 * notification and reading its text views. buildRemoteViews then fills the v_notify layout: text1
 * from b, text2 with the message, text3 with the current time as HH:mm, and the launcher icon, all
 * in the stored colors.
 */
package cn.dordator.lbs;

import android.app.Notification;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.dordator.lbs.common.DateUtils;
import cn.jpush.android.api.BasicPushNotificationBuilder;

/*
 * 推送消息默认的标题颜色和文字颜色是默认的, 无法保证所有平台都能清晰显示
 * 提示信息通过取系统默认的颜色进行处理
 */
public class CustomPushNotificationBuilder extends
        BasicPushNotificationBuilder {
    private static boolean initialized = false;
    private static Integer titleColor = null;
    private static Integer messageColor = null;

    /**
     * Walks the view tree depth-first, recording the default color of any TextView that shows
     * exactly "Title" or "Message"; returns true if either was found in this subtree, and a later
     * match overwrites an earlier one.
     */
    private static boolean findTextColors(ViewGroup view) {
        boolean found = false;
        for (int i = 0, n = view.getChildCount(); i < n; i++) {
            if (view.getChildAt(i) instanceof TextView) {
                TextView title = (TextView) view.getChildAt(i);
                final String text = title.getText().toString();
                if ("Title".equals(text)) {
                    titleColor = title.getTextColors().getDefaultColor();
                    found = true;
                    // 不能直接返回, 确保能找到两个颜色值
                }
                if ("Message".equals(text)) {
                    messageColor = title.getTextColors().getDefaultColor();
                    found = true;
                }
            } else if (view.getChildAt(i) instanceof ViewGroup) {
                found |= findTextColors((ViewGroup) view.getChildAt(i));
            }
        }
        return found;
    }

    /**
     * Runs only once: initialized is set even when building the sample view throws, so a failure
     * is not retried and the fallbacks below apply. The sample notification's standard content
     * view is applied into a throwaway LinearLayout so that findTextColors can read the colors of
     * real TextViews.
     */
    private static void initColors() {
        if (!initialized) {
            try {
                Notification n = new Notification.Builder(AppContext.instance)
                        .setContentTitle("Title").setContentText("Message").build();
                LinearLayout layout = new LinearLayout(AppContext.instance);
                ViewGroup group = (ViewGroup) Notification.Builder.recoverBuilder(AppContext.instance, n)
                        .createContentView().apply(AppContext.instance, layout);
                findTextColors(group);
                layout.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (titleColor == null) {
                titleColor = AppContext.instance.getResources().getColor(
                        android.R.color.darker_gray);
            }
            if (titleColor == null) {
                titleColor = 0xff999999;
            }
            // With no message color found, the title's RGB is reused with alpha 0xaa: 0xff999999
            // becomes 0xaa999999, a partly transparent version of the same gray.
            if (messageColor == null) {
                messageColor = titleColor & 0x00ffffff;
                messageColor = messageColor | 0xaa000000;
            }
            initialized = true;
        }
    }

    public CustomPushNotificationBuilder(Context context) {
        super(context);
        initColors();
    }

    public RemoteViews buildRemoteViews(String message) {
        RemoteViews customContentView = new RemoteViews(
                AppContext.packageName, R.layout.v_notify);
        customContentView.setTextViewText(android.R.id.text1, b);
        customContentView.setTextViewText(android.R.id.text2, message);
        customContentView.setTextViewText(R.id.text3,
                DateUtils.formatDate(DateUtils.currentTimeMillis(), "HH:mm"));
        customContentView.setImageViewResource(android.R.id.icon,
                R.drawable.ic_launcher);
        customContentView.setTextColor(android.R.id.text1, titleColor);
        customContentView.setTextColor(android.R.id.text2, messageColor);
        customContentView.setTextColor(R.id.text3, messageColor);
        return customContentView;
    }
}
