/*
 * Keeps a JSON data file that ships in the app's assets and can be replaced by a newer copy
 * downloaded from the server. updateIfStale, at most once per week as measured against a stored
 * timestamp, fetches the coupon category file on a background task and sends the stored version
 * number. It writes the response body into a private app directory and stores the server's
 * Data-Version header as the new version. An instance for a given file name reads the downloaded
 * copy when a nonzero version is stored and that file exists, and the packaged asset otherwise,
 * then parses it with Gson. The download and read paths share config keys built by buildCacheKey,
 * so both must start from the same file name.
 */
package cn.dordator.lbs.common;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.content.Context;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.URLs;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

public class UpdatedOfflineData {
    public static final String COUPON_SUB_JSON_PATH = "categories/coupon_sub.json";

    private static final String CACHE_DIR_NAME = "updated_offline_data";

    private final Context context;
    private final String fileName;
    private final String assetPath;
    private final File assetFile;
    private final Gson gson;

    /**
     * Timestamps are in seconds. A missing or unparsable stored value reads as 0, so the first
     * call always refreshes. Example: now 1,000,000 and last 300,000 give elapse 700,000, which is
     * above 604,800, so a refresh starts.
     */
    public static void updateIfStale(final Context context) {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long last = Utils.toLong(AppContext.getConfigValue("updated_offline_data_last_update"));
        long elapse = now - last;
        // one week in seconds
        if (604800L < elapse)
        {
            Q.runInBackground(new Runnable() {
                public void run() {
                    // Gives "updated_offline_data_categories_coupon_sub_json_version", the same
                    // key resolveDataFile reads when the instance is built with
                    // "categories/coupon_sub.json".
                    String key = buildCacheKey(COUPON_SUB_JSON_PATH) + "_version";
                    int version = Utils.toInt(AppContext.getConfigValue(key));
                    // Slashes become underscores, so the request names
                    // "categories_coupon_sub.json" and sends version=0 when none is stored.
                    String url = URLs.rewrite(String.format("%s%s%s?version=%d",
                            "http://shop.example/newshop/api/", "updated_data/",
                            COUPON_SUB_JSON_PATH.replaceAll("/", "_"),
                            version));

                    HttpGet request = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();
                    try
                    {
                        HttpResponse response = httpClient.execute(request);
                        int status = response.getStatusLine().getStatusCode();
                        // Any status other than 200 leaves both the cached file and the stored
                        // version unchanged, yet the weekly timestamp below is still advanced.
                        if (status == 200)
                        {
                            Header[] dataVersions = response.getHeaders("Data-Version");

                            EntityUtils entityUtils = null;
                            // The response body is decoded as UTF-8 before it is written.
                            String respBody = entityUtils.toString(response.getEntity(), "utf-8");

                            File outputFile = getCacheFile(
                                    context, COUPON_SUB_JSON_PATH);
                            // Commons IO creates missing parent directories, such as "categories"
                            // inside the cache directory, and this overload writes with the
                            // platform default encoding.
                            FileUtils.writeStringToFile(outputFile, respBody);
                            // The version is stored only after the file has been written, so a
                            // nonzero version means a download was saved. Without the header, the
                            // file is replaced but the old version stays.
                            if (dataVersions.length > 0)
                                AppContext.setConfigValue(key, dataVersions[0].getValue());
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs on success, on a non-200 status and after an IOException alike.
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            });
            // The clock restarts only when a refresh starts, so the data is fetched once a week.
            AppContext.setConfigValue("updated_offline_data_last_update",
                    Utils.toSafeString(now));
        }
    }

    /**
     * Replaces both slashes and dots: "categories/coupon_sub.json" becomes
     * "updated_offline_data_categories_coupon_sub_json".
     */
    private static String buildCacheKey(String filename) {
        return "updated_offline_data_" + filename.replaceAll("[/.]", "_");
    }

    /**
     * getDir returns the app-private directory and creates it when needed. The file name may
     * contain subdirectories.
     */
    private static File getCacheFile(Context context, String filename) {
        File dir = context.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        return new File(dir, filename);
    }

    /**
     * Does no I/O. A fileName of "categories/coupon_sub.json" gives the asset path
     * "offline/categories/coupon_sub.json".
     */
    public UpdatedOfflineData(Context context, String fileName) throws IOException {
        this.context = context;
        this.fileName = fileName;

        assetPath = "offline/" + fileName;
        assetFile = new File("file:///android_asset/offline", fileName);

        gson = new Gson();
    }

    /**
     * A version of 0, which is also what a missing or unparsable value gives, selects the asset
     * file. Any other version selects the cache file, but only if it exists as a regular file.
     */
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
        // When the resolved path is not a regular file on disk, the data is streamed from the APK
        // through AssetManager at assetPath.
        if (dataFile.isFile()) {
            FileReader reader = new FileReader(dataFile);
            try {
                result = gson.fromJson(reader, classOfT);
            } finally {
                reader.close();
            }
        }
        else {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(assetPath));
            try {
                result = gson.fromJson(reader, classOfT);
            } finally {
                reader.close();
            }
        }

        return result;
    }
}
