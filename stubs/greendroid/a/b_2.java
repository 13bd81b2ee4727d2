// Stand-in for GreenDroid's GDActivity under its scrambled name (GreenDroid is not served): an activity whose content sits under an action bar.
package greendroid.a;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.dordator.lbs.R;

import greendroid.app.GDApplication;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarHost;
import greendroid.widget.ActionBarItem;

public class b_2 extends Activity {

    private ActionBar.Type mActionBarType;
    private ActionBarHost mActionBarHost;
    private boolean mDefaultConstructorUsed;

    private final ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {
        @Override
        public void a(int position) {
            if (position != -1) {
                onHandleActionBarItemClick(q_().getItem(position), position);
                return;
            }
            // When the application is not a GDApplication, a home tap does nothing here, and
            // onCreate likewise keeps the type it was given. The library casts getApplication() to
            // GDApplication, so it throws for any other application class.
            GDApplication app = getApplication() instanceof GDApplication ? (GDApplication) getApplication() : null;
            if (app == null) {
                return;
            }
            if (mActionBarType == ActionBar.Type.Dashboard) {
                Intent dashboard = app.K();
                if (dashboard != null) {
                    startActivity(dashboard);
                }
            } else if (mActionBarType == ActionBar.Type.Normal) {
                Class<?> home = app.a();
                if (home != null && !home.equals(getClass())) {
                    Intent intent = new Intent(b_2.this, home);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    };

    public b_2() {
        this(ActionBar.Type.Normal);
        mDefaultConstructorUsed = true;
    }

    public b_2(ActionBar.Type actionBarType) {
        mActionBarType = actionBarType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the application's home activity gets the Dashboard bar
        if (mDefaultConstructorUsed && getApplication() instanceof GDApplication
                && getClass().equals(((GDApplication) getApplication()).a())) {
            mActionBarType = ActionBar.Type.Dashboard;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ensureLayout();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ensureLayout();
    }

    private void ensureLayout() {
        if (mActionBarHost == null) {
            setContentView(mActionBarType == ActionBar.Type.Dashboard ? R.layout.gd_content_dashboard
                    : R.layout.gd_content_normal);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mActionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
        if (mActionBarHost == null) {
            throw new RuntimeException("Your content must have an ActionBarHost whose id attribute is R.id.gd_action_bar_host");
        }
        mActionBarHost.getActionBar().setOnActionBarListener(mActionBarListener);
        mActionBarHost.getActionBar().setType(mActionBarType);

        Intent intent = getIntent();
        String title = intent == null ? null
                : intent.getStringExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE");
        if (title != null) {
            setTitle(title);
        } else {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
                if (info.labelRes != 0) {
                    setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no label: the title stays
            }
        }
        q_().setVisibility(intent == null ? View.VISIBLE
                : intent.getIntExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY", View.VISIBLE));
    }

    @Override
    public void setTitle(CharSequence title) {
        q_().setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /** The action bar type. */
    public ActionBar.Type w() {
        return mActionBarType;
    }

    /** The action bar, with the layout made on first use. */
    public ActionBar q_() {
        ensureLayout();
        return mActionBarHost.getActionBar();
    }

    /** Adds an item to the action bar. */
    public ActionBarItem a(ActionBarItem item) {
        return q_().addItem(item);
    }

    public ActionBarItem addActionBarItem(ActionBarItem.Type type) {
        return q_().addItem(type);
    }

    /** Puts a layout in the content frame under the action bar, in place of what was there. */
    public void setContentLayout(int layoutId) {
        ensureLayout();
        FrameLayout content = mActionBarHost.getContentView();
        content.removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, content);
    }

    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }
}
