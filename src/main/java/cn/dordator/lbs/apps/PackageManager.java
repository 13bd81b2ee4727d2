/*
 * Keeps per-package OBB images in the apps folder of the external data directory, each beside a
 * JSON .meta file that records the image's MD5 hash, and mounts them through StorageManager.
 * prepareObb chains the steps as promises. It checks the image against the stored hash, or else
 * copies it from the APK assets or downloads an update. It then mounts the image, writes the meta
 * file if absent, and resolves the caller's deferred with the mount path. Downloads land in .temp
 * and are verified into .new, and OBBMountTask copies a .new file over the image before mounting.
 * Every task finds the same files through the static path helpers, and the mount steps use the
 * singleton's StorageManager.
 */
package cn.dordator.lbs.apps;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StreamUtils;
import cn.dordator.lbs.common.StringUtils;

import com.androidquery.util.AQUtility;
import com.umeng.update.util.DeltaUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * 包资源管理类
 */
public class PackageManager {	
	/**
	 * Created lazily by getInstance; the constructor reads the system service from
	 * AppContext.instance, so that must be set before the first call.
	 */
	private static PackageManager instance;
	private StorageManager storageManager;

	/**
	 * mountAllObbs reads every public field of this class by reflection, so each public static
	 * String added here is treated as a package name.
	 */
	public static class PKGS {
		public static String DEFAULT_PACKAGE = "dingcan";
	}
    
	private PackageManager() {
		storageManager = (StorageManager) AppContext.instance
				.getSystemService(Context.STORAGE_SERVICE);
	}

	public static PackageManager getInstance() {
		if(instance != null) {
			return instance;
		}
		
		instance = new PackageManager();
		return instance;
	}


	/**
	 * Resolves callback with the mounted directory or rejects it with an integer code: -1 when
	 * neither the asset copy nor the update gives a usable image, or the StorageManager state from
	 * a failed mount. callback may be null, in which case only the follow-up update is started.
	 */
	public void prepareObb(final String packageName, final DeferredObject<String, Integer, Integer> callback) {
		final String obbPath = getObbPath(packageName);
		// Yields true only when the image file exists, the meta file parses, and the image's MD5
		// matches the meta's hash; any miss sends the chain to re-extraction.
		org.b.a.a.a_2 checkMetaTask = new org.b.a.a.a_2() {
			@Override
			protected Object b() throws Exception {
				return a();
			}

			protected Boolean a() throws Exception {
				if(!new File(obbPath).exists()) {
					return false;
				}
				
				Map<String, Object> meta = PackageManager.this.readMeta(packageName);
				if(meta == null) {
					return false;
				}

				String hash = Q.getValue(meta, "hash", String.class);
				if(!MD5.verify(hash, new File(obbPath))) {
					return false;
				}
				
				return true;
			}
		};
		checkMetaTask
				.then(new DonePipe<Boolean, String, Integer, Integer>() {
					@Override
					public Promise<String, Integer, Integer> pipeDone(Boolean result) {
						final Promise<String, Integer, Integer> chain;
						// A false check copies the image from the APK assets again, overwriting
						// the file in place; result 0 from OBBExtractTask means the copy finished.
						if (result == false) {
							chain = new OBBExtractTask(packageName)
								.then(new DonePipe<Integer, String, Integer, Integer>() {
									@Override
									public Promise<String, Integer, Integer> pipeDone(Integer result) {
										if(result == 0) {
											return new OBBMountTask(packageName);
										} else {
											return new OBBUpdateTask(packageName)
												.then(new DonePipe<Boolean, String, Integer, Integer>() {
													@Override
													public Promise<String, Integer, Integer> pipeDone(Boolean updated) {
														// A true result means .new exists and matched
														// updated-hash, so it replaces the image before
														// mounting; if the move throws or .new is absent,
														// the chain falls through to the -1 rejection.
														if(updated) {
															String path = PackageManager.getObbPath(packageName);
															File fnew = new File(path + ".new");	
															File fobb = new File(path);
															
															if(fnew.exists()) {														
																try {
																	fobb.delete(); // 先删除原文件
																	FileUtils.moveFile(fnew, fobb); // 然后换上新文件
																	return new OBBMountTask(packageName);
																} catch (IOException e) {
																	// 失败时落到下面的失败结果
																}	
															}
														}
														
														// An already rejected deferred keeps the pipe's
														// return type while ending the chain with -1.
														return new DeferredObject<String, Integer, Integer>() {
															{
													            reject(-1);
															}
														};
													}
												});
										}
									}
								});
						} else {
							chain = new OBBMountTask(packageName);
						}
						
						// 这相当一个 hook，每次都会检查meta文本是否存在
						if(!new File(getMetaPath(packageName)).exists()) {
							chain.done(new DoneCallback<String>() {
								@Override
								public void onDone(String path) {
									if(!TextUtils.isEmpty(path)) {
										new OBBExportMetaTask(packageName, path);
									}
								}
							});
						}
						
						return chain;
					}
				}).done(new DoneCallback<String>() {
					@Override
					public void onDone(String obbMountPath) {
						if(callback != null) {
							callback.resolve(obbMountPath);
						}
						
						// This update's result is not chained; a verified .new file it leaves is
						// copied over the image by OBBMountTask on a later call that finds the
						// image unmounted.
						new OBBUpdateTask(packageName); // Background update
					}		
				}).fail(new FailCallback<Integer>() {
					@Override
					public void onFail(Integer exception) {
						if(callback != null) {
							callback.reject(exception);
						}
					}
				});
	}

	/**
	 * Passes every PKGS field value to unmountObb with no callback, so nothing reports whether
	 * each unmount finished or failed.
	 */
	public void mountAllObbs() {
		Field[] fields = PKGS.class.getFields();
		for(Field f : fields)  {
			try {
				// 此处local field是 public static 类型（没有实例也可以运行，传null即可）
				unmountObb((String)f.get(PKGS.class), null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resolves with the image file path when it is not mounted, otherwise with the path
	 * StorageManager reports after unmounting; any other state rejects with that state code. The
	 * false argument asks for a non-forced unmount.
	 */
	public void unmountObb(final String packageName, final DeferredObject<String, Integer, Integer> callback) { 
		String obb = getObbPath(packageName);
		if(!storageManager.isObbMounted(obb)) {
			if(callback != null) {
				callback.resolve(obb); // 挂载前，都假定是已经卸载成功了
			}
		} else {
			storageManager.unmountObb(obb, false, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String path, int state) {
					if(state == OnObbStateChangeListener.UNMOUNTED) {
						if(callback != null) {
							callback.resolve(path);
						}
					} else {
						if(callback != null) {
							callback.reject(state);
						}
					}
				}
			});
		}	
	} 
    
	/**
	 * Returns null when the .meta file is missing; a FileNotFoundException between the check and
	 * the open leaves json empty, and that empty string is what reaches fromJson.
	 */
	public Map<String, Object> readMeta(String packageName) {
		String meta = getMetaPath(packageName);
		File f = new File(meta);
		
		if(!f.exists()) {
			return null;
		}
		
		FileInputStream fs = null;
		String json = "";
		
		try {
			fs = new FileInputStream(f);
			json = StreamUtils.readStreamToString(fs);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(fs);
		}
		
		return StringUtils.fromJson(json, Map.class);
	}
	
	/**
	 * Relative path inside the APK assets, for example apps/dingcan.obb, opened by OBBExtractTask.
	 */
	public static String getObbAssetPath(String pkgName) {
		return "apps/" + pkgName + ".obb";
	}

	/**
	 * For package dingcan this gives externalDataDir/apps/dingcan.obb; the .meta, .new, .temp and
	 * meta .1 files are all derived from the same folder and name.
	 */
	public static String getObbPath(String pkgName) {		
		return AppContext.externalDataDir.getPath() + "/apps/" + pkgName + ".obb";
	}
	
	public static String getMetaPath(String pkgName) {
		return AppContext.externalDataDir.getPath() + "/apps/" + pkgName + ".meta";
	}
	
	public static class MD5 {
		private static final String TAG = "MD5";
		
		/**
		 * Verify that the digest of the given package meets the specified value.
		 * @param packageDigest the digest to be checked
		 * @param pkg the package to be checked
		 * @return true if the digest of the file matches the specified string.
		 */
		public static boolean verify(String packageDigest, File pkg) {
			if (TextUtils.isEmpty(packageDigest) || pkg == null) {
				Log.e(TAG, "MD5 string empty or updateFile null");
				return false;
			}

			String calculatedDigest = calculateDigest(pkg);
			if (calculatedDigest == null) {
				Log.e(TAG, "calculatedDigest null");
				return false;
			}

			Log.v(TAG, "Calculated digest: " + calculatedDigest);
			Log.v(TAG, "Provided digest: " + packageDigest);

			// Case is ignored so an uppercase hex digest from the meta or a response header still
			// matches the lowercase output of calculateDigest.
			return calculatedDigest.equalsIgnoreCase(packageDigest);
		}

		/**
		 * Returns null when MD5 is unavailable or the file cannot be opened, but a read failure
		 * throws RuntimeException instead.
		 */
		public static String calculateDigest(File updateFile) {
			MessageDigest digester;
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "Exception while getting digest", e);
				return null;
			}

			InputStream is;
			try {
				is = new FileInputStream(updateFile);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Exception while getting FileInputStream", e);
				return null;
			}

			byte[] buffer = new byte[8192];
			int read;
			try {
				while ((read = is.read(buffer)) > 0) {
					digester.update(buffer, 0, read);
				}
				byte[] digest = digester.digest();
				// Signum 1 keeps the 128-bit digest positive. toString(16) drops leading zeros, so
				// a digest whose first byte is 0x0a yields 31 hex digits; %32s pads it with a
				// space on the left, and the replace turns that into 0, giving a fixed
				// 32-character string.
				BigInteger bi = new BigInteger(1, digest);
				String fullHash = bi.toString(16);
				return String.format("%32s", fullHash).replace(' ', '0');
			} catch (IOException e) {
				throw new RuntimeException("Unable to process file for MD5", e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception on closing MD5 input stream", e);
				}
			}
		}
	}

	/**
	 * Builds the local .meta file from the meta.json inside the mounted image and adds the MD5 of
	 * the image file as hash, which prepareObb's check later compares against.
	 */
	private static class OBBExportMetaTask extends org.b.a.a.a_2 {
		private String packageName;
		private String outputDir;
		
		OBBExportMetaTask(String packageName, String outputDir) {
			this.packageName = packageName;
			this.outputDir = outputDir;
		}

		@Override
		protected Object b() throws Exception {
			return a();
		}

		protected Boolean a() throws Exception {
			String metaPath = getMetaPath(packageName);
			File metaFile = new File(metaPath);
			// Holds the rewritten JSON before it is copied over the meta file; the finally below
			// deletes it whether or not the write succeeds.
			File metaTempFile = new File(metaPath + ".1");
			
			File extractedMetaFile = new File(outputDir + "/meta.json");
			
			try {
				FileUtils.copyFile(extractedMetaFile, metaFile);
			} catch (IOException e) {
				e.printStackTrace();
				metaFile.delete(); // drop whatever meta file is left after the failed copy
				return false;
			}
			
			if(metaFile.exists()) {
				// The meta is read back through readMeta, and the hash comes from the image file
				// on disk, not from the mounted contents.
				Map<String, Object> meta = PackageManager.getInstance().readMeta(packageName);
				String hash = MD5.calculateDigest(new File(getObbPath(packageName)));
				
				meta.put("hash", hash);
				
				try {
					// Pass 1: Write to temp file
					FileUtils.write(metaTempFile, (CharSequence) StringUtils.toJson(meta));
					// Pass 2: Put temp file in place of the real meta file if write succeeded.
					FileUtils.copyFile(metaTempFile, metaFile);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					metaTempFile.delete(); // always delete the temp file
				}
			}	
			
			return true;
		}
	}
	
	/**
	 * Copies the packaged image from the assets to the OBB path, creating the apps folder first;
	 * returns 0 on success and -1 when opening or copying throws.
	 */
	private static class OBBExtractTask extends org.b.a.a.a_2 {
		private String packageName;
		
		OBBExtractTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		protected Object b() throws Exception {
			return a();
		}
		
		protected Integer a() throws Exception {
			File obbFile = new File(getObbPath(packageName));
			if (!obbFile.getParentFile().exists()) {
				obbFile.getParentFile().mkdirs();
			}

			InputStream is = null;
			OutputStream os = null;

			try {
				is = AppContext.instance.getAssets().open(getObbAssetPath(packageName));
				os = new FileOutputStream(obbFile);
				IOUtils.copy(is, os);
			} catch (IOException e) {
				e.printStackTrace();
				return -1; // -1代表失败
			} finally {
				AQUtility.close(is);
				AQUtility.close(os);
			}
			
			return 0;
		}
	}
	
	/**
	 * Asks the upgrade endpoint for a newer image and leaves it verified as the .new file; returns
	 * true only when .new exists and matches updated-hash.
	 */
	private static class OBBUpdateTask extends org.b.a.a.a_2 {
		private String packageName;
		
		OBBUpdateTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		protected Object b() throws Exception {
			return a();
		}
		
		protected Boolean a() throws Exception {			
			// readMeta returns null when no meta exists; an empty hash is sent as none so the
			// request always carries a value.
			String hash = Q.getValue(PackageManager.getInstance().readMeta(packageName), "hash", String.class);
			if(TextUtils.isEmpty(hash)) {
				hash = "none";
			}
			
			String obbPath = getObbPath(packageName);
			File fobb = new File(obbPath);
			File fnew = new File(obbPath + ".new");
			File ftemp = new File(obbPath + ".temp");
			
			if(!fobb.getParentFile().exists()) {
				fobb.getParentFile().mkdirs();
			}
			
			HttpURLConnection connection = null;
			String type = null;
			String updatedMd5 = null;
			String tempMd5 = null;

			InputStream is = null;
			OutputStream os = null;
			
			try {
				URL url = new URL(URLs.rewrite("https://webapps.example/common/upgrade.php?platform=android&pkg=" + packageName + "&hash=" + hash));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", ApiClient.getUserAgent());
				connection.connect();
				
				// Only 200 carries a body to save; 304 and any other code return false with no
				// file written.
				int code = connection.getResponseCode();
				if(code == 200) { // 200，有更新包可以下载
					// type says how the body applies: diff is a bspatch patch against the current
					// image, and full is the whole new image. temp-hash covers the downloaded
					// body, and updated-hash covers the result.
					type = connection.getHeaderField("type");
					tempMd5 = connection.getHeaderField("temp-hash");
					updatedMd5 = connection.getHeaderField("updated-hash");

					is = connection.getInputStream();				
					os = new FileOutputStream(ftemp);
					IOUtils.copy(is, os);
				} else if(code == 304) { // 304，没有新的资源可以更新
					return false;
				} else {
					return false;
				}
			} catch(Exception e) {
				// Exceptions are not rethrown; if the headers were already read, the deleted .temp
				// file makes the existence check below return false.
				if(ftemp.exists()) ftemp.delete();
				e.printStackTrace();
			} finally {
				AQUtility.close(is);
				AQUtility.close(os);
				if(connection != null) {
					connection.disconnect();
				}
			}
			
			if(TextUtils.isEmpty(type) || TextUtils.isEmpty(tempMd5)) {
				return false;
			}

			if(TextUtils.isEmpty(updatedMd5)) {
				return false;
			}
			
			if (!ftemp.exists()) {
				return false;
			}
			
			if (!MD5.verify(tempMd5, ftemp)) {
				ftemp.delete();
				return false;
			}

			if ("diff".equals(type)) {
				DeltaUpdate.bspatch(fobb.getAbsolutePath(), fnew.getAbsolutePath(), ftemp.getAbsolutePath());
			} else if("full".equals(type)) {
				FileUtils.copyFile(ftemp, fnew);
			}
			// Once .new is written the patch or full copy is no longer needed, so .temp is removed
			// before verifying.
			ftemp.delete();

			if (!fnew.exists()) {
				return false;
			}

			if (!MD5.verify(updatedMd5, fnew)) {
				fnew.delete();
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Non-static so it can use the outer storageManager. All work starts in the constructor: an
	 * already mounted image resolves at once with its mount path, and a pending .new is applied
	 * only when the image is not mounted.
	 */
	private class OBBMountTask extends DeferredObject<String, Integer, Integer> {
		private String packageName;
		
		OBBMountTask(String packageName) {
			this.packageName = packageName;
			final String obb = getObbPath(packageName);
			
			if (storageManager.isObbMounted(obb)) {
				resolve(storageManager.getMountedObbPath(obb)); // 如果已经挂载，则直接返回
			} else {			
				File fnew = new File(obb + ".new");	
				
				if(fnew.exists()) {
					try {
						FileUtils.copyFile(fnew, new File(obb)); // 使用新的package
						// The old meta describes the replaced image, so it is deleted, and
						// prepareObb's meta-existence check then exports a fresh one after
						// mounting.
						new File(getMetaPath(packageName)).delete(); // 删除原有meta，如果有
						fnew.delete();
					} catch (IOException e) {
						e.printStackTrace();
						reject(-1);
						return;
					}
				}
				
				final long startTime = System.currentTimeMillis();
				
				// The null key mounts without a password; the listener resolves with the directory
				// from getMountedObbPath, rejects any other state with its code, and logs the
				// mount time in milliseconds.
				storageManager.mountObb(obb, null, new OnObbStateChangeListener() {
					@Override
					public void onObbStateChange(String path, int state) {
						if (state == OnObbStateChangeListener.MOUNTED || state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED) { // already mounted also counts as success
							Log.d("MOUNT_TIME", "" + (System.currentTimeMillis() - startTime));
							resolve(storageManager.getMountedObbPath(path));
						} else {
							reject(state);
						}
					}
				});
			}	
		}
	}
}
