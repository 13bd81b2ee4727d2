package cn.dordator.lbs.common;

import a.a.a.d.c.d;
import a.a.a.d.j;
import a.a.a.f_2;
import a.a.a.i.b.q;
import a.a.a.w;

import android.content.Context;

import cn.dordator.lbs.AppContext;

import com.b.a.f;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.a.a.k;

public class UpdatedOfflineData {
    public static final String COUPON_SUB_JSON_PATH = "categories/coupon_sub.json";

    private static final String CACHE_DIR_NAME = "updated_offline_data";

    private final Context context;
    private final String fileName;
    private final String assetPath;
    private final File assetFile;
    private final f gson;

    public static void updateIfStale(final Context context) {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long last = Utils.toLong(AppContext.getConfigValue("updated_offline_data_last_update"));
        long elapse = now - last;
        // one week in seconds
        if (604800L < elapse)
        {
            CommonHelper.runInBackground(new Runnable() {
                public void run() {
                    String key = buildCacheKey(COUPON_SUB_JSON_PATH) + "_version";
                    int version = Utils.toInt(AppContext.getConfigValue(key));
                    String url = String.format("%s%s%s?version=%d",
                            "http://shop.example/newshop/api/", "updated_data/",
                            COUPON_SUB_JSON_PATH.replaceAll("/", "_"),
                            version);

                    d request = new d(url);
                    j httpClient = new q();
                    try
                    {
                        w response = httpClient.a(request);
                        int status = response.a().b();
                        if (status == 200)
                        {
                            f_2[] dataVersions = response.b("Data-Version");
                            if (dataVersions.length > 0)
                                AppContext.setConfigValue(key, dataVersions[0].d());

                            a.a.a.o.d entityUtils = null;
                            String respBody = entityUtils.a(response.b(), Charset.forName("utf-8"));

                            File outputFile = getCacheFile(
                                    context, COUPON_SUB_JSON_PATH);
                            k.d(outputFile, respBody);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        AppContext.setConfigValue("updated_offline_data_last_update",
                Utils.toSafeString(now));
    }

    private static String buildCacheKey(String filename) {
        return "updated_offline_data_" + filename.replaceAll("[/.]", "_");
    }

    private static File getCacheFile(Context context, String filename) {
        File dir = context.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        return new File(dir, filename);
    }

    public UpdatedOfflineData(Context context, String fileName) throws IOException {
        this.context = context;
        this.fileName = fileName;

        assetPath = "offline/" + fileName;
        assetFile = new File("file:///android_asset/offline", fileName);

        gson = new f();
    }

    public File resolveDataFile() {
        String versionKey = buildCacheKey(fileName) + "_version";
        int version = Utils.toInt(AppContext.getConfigValue(versionKey));

        File dataFile;
        if (version == 0) {
            // fallback to packaged asset
            dataFile = assetFile;
        }
        else {
            dataFile = getCacheFile(context, fileName);
            if (!dataFile.isFile()) {
                dataFile = assetFile;
            }
        }

        return dataFile;
    }

    public <T> T readAs(Class<T> classOfT) throws IOException {
        T result;
        File dataFile = resolveDataFile();
        if (dataFile.isFile()) {
            result = gson.a(new FileReader(dataFile), classOfT);
        }
        else {
            result = gson.a(new InputStreamReader(context.getAssets().open(assetPath)), classOfT);
        }

        return result;
    }
}
