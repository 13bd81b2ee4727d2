/*
 * A WebView subclass that applies fixed settings and forwards page-finished, navigation and error
 * events to an optional EventListener. On API 11 and later it also answers every ".jpg" request
 * from a disk cache under the AQUtility cache directory. A missing image is downloaded into that
 * cache first, and if no file results, a bundled PNG placeholder is served instead. The static
 * isImgNetworkingBlocked flag is shared by every instance in the process and, once set, stops all
 * further downloads.
 */
package cn.dordator.lbs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.PlatformCompat;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class LsWebView extends WebView {
	// set when the cache has no room left: image downloads stop (android-query 0.25.9 has no such switch)
	static boolean isImgNetworkingBlocked;

	/**
	 * Callbacks invoked by LsWebViewClient; each is optional, because every call site checks the
	 * listener for null first.
	 */
	public interface EventListener {
		/**
		 * 处理webview 导航过程中降临的错误回调
		 */
		public void onHandleError(WebView view, int errorCode, String description, String failingUrl);

		public void onHandlePageLoad(WebView view, String url);

		/**
		 * The result becomes the value of shouldOverrideUrlLoading, so returning true stops the
		 * WebView from loading the URL itself.
		 */
		public boolean onHandleProcessContentUri(WebView view, String url);
	}

	class LsWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Forces a redraw once the page has finished loading.
			LsWebView.this.invalidate();
			if (listener != null) {
				listener.onHandlePageLoad(view, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			if (listener != null) {
				return listener.onHandleProcessContentUri(view, uri);
			} else {
				// With no listener attached, true is returned, so the WebView does not load any
				// link navigation itself.
				return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w("WEBVIEW_ERROR", errorCode + ":" + description);
			if (listener != null) {
				listener.onHandleError(view, errorCode, description, failingUrl);
			}
		}

	}

	/**
	 * shouldInterceptRequest exists only from API 11, so initWebView creates this subclass only on
	 * platform level 11 or higher.
	 */
	@TargetApi(11)
	class LsWebViewClient11 extends LsWebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse webResourceResponse = null;
			// Matching is done on the URL suffix, so a URL such as "a.jpg?x=1" is not intercepted;
			// a null result lets the WebView fetch normally.
			if (url.endsWith(".jpg")) {
				File cachedFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(LsWebView.this.getContext(), 0), url);
				if (cachedFile == null) {
					try {
						cacheImage(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Looked up again because cacheImage may have failed, been blocked, or deleted
					// an incomplete file.
					cachedFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(LsWebView.this.getContext(), 0), url);
				}
				if (cachedFile != null) {
					FileInputStream is = null;
					try {
						is = new FileInputStream(cachedFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (is != null) {
						// The WebView reads the image bytes from this open stream; no encoding is
						// given.
						webResourceResponse = new WebResourceResponse("image/jpeg", null, is);
					}
				} else {
					// No cached file even after a download attempt, so the bundled placeholder
					// image is served.
					InputStream isNoImg = null;
					try {
						isNoImg = LsWebView.this.getResources().getAssets().open("html/noimg1.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (isNoImg != null) {
						webResourceResponse = new WebResourceResponse("image/png", null, isNoImg);
					}
				}
			}
			// Stays null for non-jpg URLs, or when neither the cached file nor the placeholder
			// could be opened; the WebView then loads the resource itself.
			return webResourceResponse;
		}

		/**
		 * 将url对应的图片缓存
		 * 
		 * @param url
		 * @throws Exception
		 */
		private void cacheImage(String url) throws Exception {
			// A retry count of 3 allows up to four attempts: the first request plus three retries,
			// each started with the count lowered by one.
			downloadToCache(url, 3);
		}

		/**
		 * 图片缓存到本地
		 * 
		 * @param url
		 * @param retry
		 *            最大尝试次数,只有小于等于0的情况下才不retry.
		 * @throws Exception
		 */
		private void downloadToCache(String url, int retry) throws Exception {
			// 图片网络请求被阻止时不下载
			if (!isImgNetworkingBlocked) {
				Log.w("AQuery", "get:" + url);
				HttpURLConnection conn = null;
				InputStream is = null;
				int length = 0;
				// The file location is derived from the original URL, so getExistedCacheByUrl in
				// shouldInterceptRequest finds it later.
				File imgHash = AQUtility.getCacheFile(AQUtility.getCacheDir(LsWebView.this.getContext(), 0), url);

				try {
					// Only the request address goes through URLs.rewrite; the cache key stays the
					// unrewritten URL.
					URL u = new URL(URLs.rewrite(url));
					conn = (HttpURLConnection) u.openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("User-Agent", ApiClient.getUserAgent());
					conn.connect();
					Log.w("AQuery", "response:" + conn.getResponseCode());
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = conn.getInputStream();
						// Defaults to 0 when the header is absent, so the completeness check below
						// never triggers a retry in that case.
						length = conn.getHeaderFieldInt("Content-Length", 0);
						if (imgHash != null) {
							try {
								FileUtils.copyInputStreamToFile(is, imgHash);
							} catch (IOException e1) {// IO异常则可能是空间访问出现问题，判定是空间不足，可能是系统空间不足，可能是缓存了太多的文件在内迫了
								// 可用空间小于2M空间同一
								try {
									StatFs s;
									s = new StatFs(AQUtility.getCacheDir(LsWebView.this.getContext(), 0).getPath());
									double availSectors = s.getAvailableBlocks();
									double sectorSize = s.getBlockSize() * 1.0;
									// The threshold is 2,097,152 bytes; for example, 500 free
									// blocks of 4096 bytes is 2,048,000, which blocks all further
									// downloads.
									if (availSectors * sectorSize <= 1024 * 1024 * 2) {
										isImgNetworkingBlocked = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Removes the partly written file so it is never served as a
								// cached image.
								imgHash.delete();

							}
						}
					} else {
						// A non-200 response writes no file and is not retried; the finally block
						// still disconnects.
						return;
					}
				} finally {
					if (is != null) {
						is.close();
					}

					if (conn != null) {
						conn.disconnect();
					}
				}
				// 下载不完整则删除缓存并重试
				// Retry only when the file is more than 512 bytes short of the declared
				// length. For example, 10,000 declared and 9,400 on disk is 600 short, so the
				// file is deleted and, while retries remain, fetched again with retry - 1.
				if (length - imgHash.length() > 512) {
					// After a failed write the file was already deleted and reads as length 0, so
					// any declared length over 512 also leads here.
					imgHash.delete();
					if (retry > 0) {
						downloadToCache(url, retry - 1);
					}
				}

			}
		}
	}

	private void initWebView() {
		// Chooses the intercepting client only where the platform supports request interception.
		setWebViewClient(PlatformCompat.isAtLeast(11) ? new LsWebViewClient11() : new LsWebViewClient());
		super.setWebChromeClient(new WebChromeClient() {
		});
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		settings.setUserAgentString(ApiClient.getUserAgent());
		// LOAD_DEFAULT
		settings.setCacheMode(-1);
	}

	private EventListener listener;

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads a blank page, then drops the listener and both clients, so later WebView events reach
	 * none of them.
	 */
	public void release() {
		this.loadUrl("about:blank");
		listener = null;
		this.setWebChromeClient(null);
		this.setWebViewClient(null);
	}

	/**
	 * Both constructors run the same initWebView setup.
	 */
	public LsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	public LsWebView(Context context) {
		super(context);
		initWebView();
	}

}
