/*
 * Map screen base that puts a GreenDroid action bar above its content and routes clicks on that
 * bar. The content layout is inflated lazily: any call that needs the action bar or the content
 * frame goes through ensureContentView, which inflates the layout that c() picks from
 * actionBarType. The onContentChanged that follows binds actionBarHost, attaches actionBarListener
 * and applies the intent's title and visibility. For that reason onCreate settles actionBarType
 * before its first setTitle, since that call is what triggers inflation. Lifecycle methods report
 * to TrackActivityEvent before the superclass runs.
 */
package cn.dordator.lbs.ui.base.aj;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackActivityEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.service.LocationStorage;

import com.baidu.mapapi.MapActivity;

import greendroid.app.ActionBarActivity;
import greendroid.app.GDApplication;
import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarHost;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BaseMapActivity extends MapActivity implements ActionBarActivity {
    /**
     * Static join point descriptions for the four traced lifecycle methods; initJoinPoints fills
     * them once in the static initializer, and each lifecycle call builds a join point from them.
     */
    private static JoinPoint.StaticPart onCreateJoinPoint = null;
    private static JoinPoint.StaticPart onDestroyJoinPoint = null;
    private static JoinPoint.StaticPart onPauseJoinPoint = null;
    private static JoinPoint.StaticPart onResumeJoinPoint = null;
    public static final int MAX_INT = Integer.MAX_VALUE;
    ActionBar.Type actionBarType;
    private ActionBarHost actionBarHost;
    private ActionBar.OnActionBarListener actionBarListener = new ActionBar.OnActionBarListener() {
        @Override
        public void a(int position) {
            // Any position other than -1 is passed with its item to onHandleActionBarItemClick.
            // When the position is -1 and the activity count is not above MAX_INT,
            // onHandleActionBarHomeClick gets the click and the activity finishes if it returns
            // false.
            if ((AppManager.getInstance().getActivityCount() > MAX_INT) || position != -1) {
                if (position == -1) {
                    GDApplication app = h_();
                    switch (actionBarType) {
                        case Normal:
                            // With the Normal type, the class from the application's a() is
                            // started with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above
                            // an existing instance of it; nothing starts when that class is null
                            // or is this activity's own class.
                            Class homeActivityClass = app.a();
                            if (homeActivityClass != null && !homeActivityClass.equals(BaseMapActivity.this.getClass())) {
                                Intent intent = new Intent(BaseMapActivity.this, homeActivityClass);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            break;
                        case Dashboard:
                            // With the Dashboard type, the intent from the application's K() is
                            // started unchanged when it is not null.
                            final Intent dashboard = app.K();
                            if (dashboard != null) {
                                startActivity(dashboard);
                            }
                            break;
                    }
                } else {
                    final ActionBarItem actionBarItem = q_().getItem(position);
                    onHandleActionBarItemClick(actionBarItem, position);
                }
            } else {
                if (!onHandleActionBarHomeClick()) {
                    finish();
                }

            }
        }
    };
    private boolean useDashboardDefault = false;
    protected String title;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        final Factory joinPointFactory = new Factory("BaseMapActivity.java", BaseMapActivity.class);
        onCreateJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onCreate", "cn.dordator.lbs.ui.base.aj.BaseMapActivity", "android.os.Bundle", "savedInstanceState", "", "void"), 83);
        onDestroyJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onDestroy", "cn.dordator.lbs.ui.base.aj.BaseMapActivity", "", "", "", "void"), 108);
        onPauseJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onPause", "cn.dordator.lbs.ui.base.aj.BaseMapActivity", "", "", "", "void"), 113);
        onResumeJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onResume", "cn.dordator.lbs.ui.base.aj.BaseMapActivity", "", "", "", "void"), 119);
    }

    public BaseMapActivity(ActionBar.Type type) {
        actionBarType = type;
    }

    /**
     * Starts from Normal but sets useDashboardDefault, so onCreate can switch to Dashboard when
     * this class equals the application's a(); the one-argument constructor leaves that flag false
     * and keeps its type.
     */
    public BaseMapActivity() {
        this(ActionBar.Type.Normal);
        useDashboardDefault = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Inflates the layout before super restores view state, so the views that hold saved state
        // already exist.
        ensureContentView();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing runs before super.onCreate, so TrackActivityEvent sees the call ahead of any
        // setup.
        JoinPoint joinPoint = Factory.makeJP(onCreateJoinPoint, this, this, savedInstanceState);
        TrackActivityEvent.aspectOf().traceOnCreate(joinPoint);
        super.onCreate(savedInstanceState);
        // Before setTitle, which lays out the content by actionBarType.
        if (useDashboardDefault && getClass().equals(h_().a())) {
            this.actionBarType = ActionBar.Type.Dashboard;
        }
        // 设置标题
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            title = getIntent().getStringExtra("title");
        } else if (getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("_title"))) {
            title = getIntent().getData().getQueryParameter("_title");
        } else {
            title = getDefaultTitle();
        }
        setTitle(title);
    }

    @Override
    protected void onDestroy() {
        JoinPoint joinPoint = Factory.makeJP(onDestroyJoinPoint, this, this);
        TrackActivityEvent.aspectOf().traceOnDestroy(joinPoint);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, this, this);
        TrackActivityEvent.aspectOf().traceOnPause(joinPoint);
        Q.startService(this, "daemon", "location_stop");
        super.onPause();
    }

    @Override
    protected void onResume() {
        JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, this, this);
        TrackActivityEvent.aspectOf().traceOnResume(joinPoint);
        LocationStorage.requestUpdate(this, "gps_constant",
                "network_constant", "timeout", "0,0");
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart, so the layout exists even for a subclass that never
        // touched the action bar or the content frame.
        ensureContentView();
    }


    public ActionBar.Type getActionBarType() {
        return actionBarType;
    }

    @Override
    public int c() {
        // Dashboard maps to gd_content_dashboard; Normal and any other type use gd_content_normal.
        switch (actionBarType) {
            case Dashboard:
                return R.layout.gd_content_dashboard;
            default:
                return R.layout.gd_content_normal;
        }
    }


    protected void ensureContentView() {
        // actionBarHost is set only by i_ during onContentChanged, so once a layout holding the
        // host is in place, further calls do nothing; this also holds when a subclass called
        // setContentView directly with such a layout.
        if (!isActionBarHostSet())
            setContentView(c());
    }

    protected boolean isActionBarHostSet() {
        return actionBarHost != null;
    }

    @Override
    public GDApplication h_() {
        return (GDApplication) getApplication();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs after every setContentView, and i_ must come first: j_ reaches the action bar
        // through q_, which would inflate the layout again if actionBarHost were still null.
        i_();
        j_();
    }

    @Override
    public void i_() {
        actionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
        if (actionBarHost == null) {
            // A layout without gd_action_bar_host fails here, inside whichever setContentView
            // inflated it.
            throw new RuntimeException("Your content must have an ActionBarHost whose id attribute is " + "R.id.gd_action_bar_host");
        }
        actionBarHost.getActionBar().setOnActionBarListener(actionBarListener);
    }

    @Override
    public void j_() {
        boolean titleSet = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A title in the GD_ACTION_BAR_TITLE extra wins. Otherwise the manifest label of this
            // activity is used if it has one, and a failed lookup leaves the title unchanged.
            String title = intent.getStringExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE");
            if (title != null) {
                setTitle(title);
                titleSet = true;
            }
        }

        if (!titleSet) {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
                if (info.labelRes != 0) {
                    setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // nothing
            }
        }

        // Visibility comes from the GD_ACTION_BAR_VISIBILITY extra and defaults to VISIBLE.
        int visibility = intent.getIntExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY", View.VISIBLE);
        q_().setVisibility(visibility);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends every title to the action bar instead of the window, inflating the content first
        // if it is not there yet.
        q_().setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }


    @Override
    public ActionBar q_() {
        // Lazy access: the first call inflates the content, so actionBarHost is non-null
        // afterwards.
        ensureContentView();
        return actionBarHost.getActionBar();
    }


    @Override
    public ActionBarItem a(ActionBarItem item) {
        return q_().addItem(item);
    }


    @Override
    public ActionBarItem a(ActionBarItem item, int index) {
        return q_().addItem(item, index);
    }


    @Override
    public ActionBarItem a(ActionBarItem.Type type) {
        return q_().addItem(type);
    }


    @Override
    public ActionBarItem a(ActionBarItem.Type type, int index) {
        return q_().addItem(type, index);
    }

    @Override
    public FrameLayout u_() {
        ensureContentView();
        // The frame inside the host that holds the screen content; inflateContent and the two view
        // setters add to it and leave the action bar in place.
        return actionBarHost.getContentView();
    }


    public void inflateContent(int resId) {
        // Inflates resId straight into the content frame, because a root is given and attachToRoot
        // then defaults to true.
        LayoutInflater.from(this).inflate(resId, u_());
    }


    public void addActionBarContentView(View view, ViewGroup.LayoutParams params) {
        u_().addView(view, params);
    }


    public void setActionBarContentView(View view) {
        u_().addView(view);
    }


    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // The default does nothing and returns false; subclasses override it to react to item
        // clicks.
        return false;
    }

    /**
     * Returning false makes the listener finish the activity when a home click reaches this
     * method; a subclass returns true to keep the activity open.
     */
    public boolean onHandleActionBarHomeClick() {
        return false;
    }


    public void clearActionBarItems() {
        // Removes index 0 twenty times, so at most twenty items are cleared, each removal shifting
        // the rest down one place.
        for (int i = 0; i < 20; i++) {
            q_().removeItem(0);
        }
    }


    public void setHomeIconResource(int resId) {
        // 设置icon
        ImageButton mHomeButton = (ImageButton) Q.getField(ActionBar.class, q_(), "mHomeButton");
        // The home button image and the ActionBar's mHomeDrawable field are both given this one
        // new drawable, so the two stay in step.
        final ActionBarDrawable logo = new ActionBarDrawable(getContext(), resId);
        mHomeButton.setImageDrawable(logo);
        Q.setField(ActionBar.class, q_(), "mHomeDrawable", logo);
    }


    public void setHomeIconDrawable(Drawable drawable) {
        // 设置icon
        ImageButton mHomeButton = (ImageButton) Q.getField(ActionBar.class, q_(), "mHomeButton");
        // Works like setHomeIconResource, but wraps an existing drawable instead of a resource.
        final ActionBarDrawable logo = new ActionBarDrawable(getContext(), drawable);
        mHomeButton.setImageDrawable(logo);
        Q.setField(ActionBar.class, q_(), "mHomeDrawable", logo);
    }

    /**
     * 设置文字icon
     *
     * @param resId 文字的资源id
     * @return 新增的item
     */

    public ActionBarItem addItemByResId(int resId) {
        String title = getContext().getResources().getString(resId);
        return addItemWithTitle(title);
    }


    public ActionBarItem addItemWithTitle(String title) {
        // The icon is a drawable that UIHelper renders from the title text, and the title also
        // serves as the content description; a(item) then adds it to the action bar.
        ActionBarItem item = q_().newActionBarItem(NormalActionBarItem.class)
                .setDrawable(new ActionBarDrawable(getContext(), UIHelper.getTextIconDrawable(getContext(), title))).setContentDescription(title);
        a(item);
        return item;
    }


    public Context getContext() {
        return this;
    }


    /**
     * Fallback that onCreate uses when neither the extra nor the URI parameter gives a title;
     * subclasses override it.
     */
    public String getDefaultTitle() {
        return "";
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Tells the map framework that this screen shows no route.
        return false;
    }
}
