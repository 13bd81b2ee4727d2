/*
 * Splash screen that shows a cover image for at least splashDelay milliseconds, prepares bundled
 * data, then opens the main page and any uri from the launch intent before finishing. onCreate
 * records startTime, sets up the cover and hands updateRunnable (only after a version change),
 * initDataRunnable and mainRunnable to Q.execute. mainRunnable reposts itself until the delay has
 * passed, so startTime and showHelp must be set in onCreate before it runs. onResume also requests
 * a description text, and its callback stores that text in URLs.DINGCAN_message.
 */
package cn.dordator.lbs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.ScreenAd;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.ImageUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.StreamUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.service.LocationStorage;
import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppStart extends Activity {
    /**
     * Minimum splash time in milliseconds, compared with differences of System.currentTimeMillis
     * in mainRunnable and also passed to Q.runDelayed in onCreate.
     */
    public final static int splashDelay = 3000;
    /**
     * Set in onCreate when the stored icon version differs from the installed version name;
     * mainRunnable then also starts HelpActivity after opening the main page.
     */
    boolean showHelp = false;

    AQuery query;

    @Override
    protected void onResume() {
        super.onResume();
        // the result is delivered to onHandletTextCallback, looked up by name
        Q.ajax(query, URLs.apiUrl("inner/description"), this,
                "onHandletTextCallback");
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Receives the description result: a failure shows the server message as a short toast and
     * leaves URLs.DINGCAN_message unchanged, a success copies the "description" entry into that
     * static field.
     */
    public void onHandletTextCallback(String url, Result result) {
        Log.i("TEXTMENSS", "url" + url);
        Log.i("TEXTMENSS", "ret" + result);
        if (!result.isSuccess())
            UIHelper.showShortToast(this, result.getMessageString());
        else {
            Log.i("TEXTMENSS",
                    "description"
                            + result.getStringMap().get("description"));
            URLs.DINGCAN_message = result.getStringMap().get(
                    "description");
        }

    }

    /**
     * Launch time in milliseconds from onCreate; moved back by splashDelay when the activity is
     * opened with a uri extra or a view action, so no splash wait remains.
     */
    long startTime;

    Runnable mainRunnable = new Runnable() {

        @Override
        public void run() {
            // Negative while the splash time has not passed: started at t=0 and run at t=500 gives
            // 500-0-3000 = -2500, so the task reposts itself through Q.getHandler 2500 ms later.
            long leftTime = System.currentTimeMillis() - startTime - splashDelay;
            if (leftTime < 0) {
                Q.getHandler().postDelayed(mainRunnable, -leftTime);
            } else {
                if (showHelp) {
                    if (showHelp) {
                        Q.openPage(AppContext.instance, "main", null);
                        Intent it = new Intent();
                        it.setComponent(Q
                                .componentName(".ui.HelpActivity"));
                        startActivity(it);
                    }
                } else
                    Q.openPage(AppContext.instance, "main", null);
                Intent intent = getIntent();
                Uri uri;

                if ((uri = intent.getParcelableExtra("uri")) != null) {
                    String spm = uri.getQueryParameter("spm");
                    String path = uri.getPath();
                    // The action is the uri path without its leading slash, e.g. "/coupon_list"
                    // gives "coupon_list"; an empty or missing path gives "", so the equals check
                    // below cannot throw.
                    String action = TextUtils.isEmpty(path) ? "" : path.substring(1);
                    if (!TextUtils.isEmpty(spm)) {
                        Q.startService(AppContext.instance, "daemon",
                                "spm", "spm=" + spm);
                        // For hotarea open links to the coupon list, each id parameter gets an
                        // in-memory entry with the current time and the spm rewritten from open to
                        // download, e.g. "x.hotarea:open_y" becomes "x.hotarea:download_y".
                        if (spm.contains("hotarea:open")
                                && action.equals("coupon_list")) {
                            List<String> ids = uri
                                    .getQueryParameters("id");
                            String downloadSpm = spm.replace(
                                    "hotarea:open_", "hotarea:download_");
                            for (String id : ids) {
                                AppContext.putInMemory("app.tmp.hotarea_download_" + id,
                                        new Object[] {
                                                System.currentTimeMillis(),
                                                downloadSpm });
                            }
                        }
                    }
                    // A positive "id" extra marks that message with status 2 in MessageManager;
                    // the default 0 skips the update.
                    long messageId = intent.getLongExtra("id", 0);
                    if (0 < messageId) {
                        MessageManager.getInstance().updateStatus(
                                messageId, 2);
                    }
                    Q.openUri(AppStart.this, uri, null);
                }

                query.overridePendingTransition5(
                        android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        };
    };

    /**
     * Fills app storage from bundled assets: each of the three databases is copied only when
     * missing, and each folder under assets/offline is copied into files/offline/<city> only when
     * that folder does not exist yet.
     */
    Runnable initDataRunnable = new Runnable() {

        @Override
        public void run() {
            if (!getDatabasePath("recent.db").exists()) {
                ResourceUtils.copyDatabaseFromAssets("recent");
            }
            if (!getDatabasePath("train.db").exists()) {
                ResourceUtils.copyDatabaseFromAssets("train");
            }
            if (!getDatabasePath("bus.db").exists()) {
                ResourceUtils.copyDatabaseFromAssets("bus");
            }
            File partial = null;
            try {
                String[] offlineCities = AppStart.this.getAssets()
                        .list("offline");
                for (String cityCode : offlineCities) {
                    File offlineData = new File(getFilesDir(), "offline/"
                            + cityCode);
                    if (!offlineData.exists()) {
                        offlineData.mkdirs();
                        // partial names the folder being filled until all its files are written;
                        // if an IOException interrupts the copy, that half-filled folder is
                        // deleted, so the existence check above copies it again on the next run
                        // instead of keeping incomplete data.
                        partial = offlineData;
                        String[] files = getAssets().list(
                                "offline/" + cityCode);
                        for (String f : files) {
                            InputStream is = getAssets().open(
                                    "offline/" + cityCode + "/" + f);
                            StreamUtils.writeStreamToFile(is, new File(
                                    offlineData, f));
                            is.close();
                        }
                        partial = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (partial != null) {
                    Utils.deleteRecursively(partial);
                }
            }
        }
    };

    /**
     * Recording the current version name as icon_version first makes the version check in onCreate
     * fail on later launches, so this work happens once per installed version; it ends with
     * clearOldData.
     */
    Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            AppContext.setConfigValue("app.data.icon_version",
                    AppContext.instance.getPackageInfo2().versionName);
            Q.removeShortcut(AppStart.this, Q.componentName(
                    ".AppStart"));
            Q.removeShortcut(AppStart.this, Q.componentName(
                    ".app.SplashActivity"));
            Q.addShortcut(AppStart.this, R.drawable.ic_launcher,
                    Q.componentName(".AppStart"));
            clearOldData();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startTime = System.currentTimeMillis();
        query = Q.query(this);
        // Only a plain launch, with no "uri" extra and no ACTION_VIEW, shows the cover; other
        // launches skip the splash wait.
        if (getIntent().getParcelableExtra("uri") == null
                && !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            setContentView(R.layout.activity_appstart);
            query.find(R.id.cover).image(
                    ImageUtils.loadBitmapFromAssets(this, "background.jpg"));
            // The ad check is posted to the cover view after the asset background is set, so a
            // found ad replaces it: a cached image file is decoded from disk, otherwise the ad's
            // source url is loaded; both stretch with FIT_XY.
            query.find(R.id.cover).getView().post(new Runnable() {

                @Override
                public void run() {
                    int adId = 890635;
                    ScreenAd.ImageAd sa = ScreenAd
                            .getScreenAd(adId);
                    Log.i("SDFFFG", "id===" + adId);
                    if (sa != null) {
                        File imgFile = AQUtility.getExistedCacheByUrl(
                                AQUtility.getCacheDir(AppContext.instance),
                                sa.getSourceUrl());
                        if (imgFile != null)
                            query.find(R.id.cover)
                                    .image(ImageUtils
                                            .loadBitmapFromFile(imgFile))
                                    .getImageView()
                                    .setScaleType(
                                            ImageView.ScaleType.FIT_XY);
                        else
                            query.find(R.id.cover)
                                    .image(sa.getSourceUrl())
                                    .getImageView()
                                    .setScaleType(
                                            ImageView.ScaleType.FIT_XY);
                    }
                }
            });
        } else {
            startTime -= splashDelay;
        }
        Q.startService(this, "daemon", "startup");
        LocationStorage.requestUpdate(this, "network", "geo_info", "timeout", "5,5");
        if (!AppContext.hasCache("app.data.actived")) {
            Q.startService(this, "daemon", "active_device");
        }
        // The Runnable passed with splashDelay creates the CookieSyncManager instance and calls
        // Q.startService with check_auth only when a user uid is cached.
        Q.runDelayed(new Runnable() {

            @Override
            public void run() {
                CookieSyncManager
                        .createInstance(AppContext.instance);
                if (AppContext.hasCache("app.data.user_uid")) {
                    Q.startService(AppStart.this, "daemon",
                            "check_auth");
                }
            }
        }, splashDelay);
        // An icon_version that differs or was never stored marks the first run of this version,
        // which turns on the help page and runs updateRunnable.
        if (!AppContext.instance.getPackageInfo2().versionName
                .equals(AppContext
                        .getConfigValue("app.data.icon_version"))) {
            showHelp = true;
            Q.execute(updateRunnable);
        }

        try {
            Q.execute(initDataRunnable);
            Q.execute(mainRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the train and bus database files and the whole offline folder; any that are missing
     * are skipped.
     */
    private void clearOldData() {
        File oldData = getDatabasePath("train.db");
        if (oldData.exists()) {
            oldData.delete();
        }
        oldData = getDatabasePath("bus.db");
        if (oldData.exists()) {
            oldData.delete();
        }
        oldData = new File(getFilesDir(), "offline");
        if (oldData.exists()) {
            Utils.deleteRecursively(oldData);
        }
    }
}
