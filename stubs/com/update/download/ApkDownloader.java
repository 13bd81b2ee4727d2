// Stand-in for the APK downloader the web app screen calls (not served): hands the download to the system's DownloadManager.
package com.update.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class ApkDownloader {

    public static long startDownload(Context context, String description, String title, String url, Object listener) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setMimeType("application/vnd.android.package-archive");
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
