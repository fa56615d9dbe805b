/*
 * Loads images by URL through three tiers: an LRU memory cache sized to an eighth of the maximum
 * heap, files in the app cache's images directory named by the MD5 of the URL, and an HTTP
 * download. loadImage(url, view) shows a cached bitmap at once. Otherwise it starts a thread that
 * fills both caches and posts the bitmap to the main thread, where the view's tag decides whether
 * it is still wanted. loadImage(url) only fills the file cache.
 */
package cn.bravono.taxi.jiujiu.imgCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import cn.bravono.taxi.jiujiu.app.PassengerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 网络图片加载：先查内存缓存，再查文件缓存，最后下载；每次下载在新线程，显示在主线程
 */
public class ImageLoader {
	private LruCache<String, Bitmap> memoryCache;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
		// 内存缓存最多使用可用内存的八分之一
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Row bytes times height gives each bitmap's size in bytes, the same unit as
				// maxSize.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * 加载图片到view：ImageView显示为图片，其他View设为背景。
	 * view以url为标记，列表复用的view只显示最后一次请求的图片。
	 */
	public void loadImage(final String url, final View view) {
		// The tag records the latest URL requested for this view. A recycled list row gets a new
		// tag, so older downloads for it are dropped when they finish.
		Object old = view.getTag();
		view.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			setBitmap(view, bitmap);
			return;
		}
		// 复用的view先清掉上一张图片
		if (view instanceof ImageView && old instanceof String && !url.equals(old)) {
			((ImageView) view).setImageDrawable(null);
		}
		// Each cache miss starts its own thread.
		new Thread() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// A failed download or decode leaves the view unchanged.
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// The bitmap is applied only if no newer request has replaced this view's
						// tag.
						if (url.equals(view.getTag())) {
							setBitmap(view, bitmap);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 只下载到文件缓存，供下次启动时使用
	 */
	public void loadImage(final String url) {
		new Thread() {
			public void run() {
				File file = getFile(url);
				// Skips the download when the file already exists; nothing is decoded or put into
				// memory here.
				if (!file.exists()) {
					download(url, file);
				}
			}
		}.start();
	}

	@SuppressWarnings("deprecation")
	private void setBitmap(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}

	private Bitmap getBitmap(String url) {
		File file = getFile(url);
		// download runs only when the file is missing, and a failed download returns null.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// 文件已损坏，下次重新下载
			file.delete();
			return null;
		}
		// LruCache synchronises internally, so this worker thread can put while the main thread
		// reads.
		memoryCache.put(url, bitmap);
		return bitmap;
	}

	/**
	 * 先写入临时文件，下载完整后再改名，避免留下不完整的图片
	 */
	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		// The temp name is the target path plus the thread id, so parallel downloads of the same
		// URL never share a temp file.
		File tmp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Any status other than 200 counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closed before renaming so all bytes are written; setting os to null keeps finally
			// from closing it again.
			os.close();
			os = null;
			// The result of renameTo is the return value; if it fails, the temp file is removed in
			// finally.
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
			// Runs on every path; after a successful rename the temp file is already gone, so this
			// has no effect.
			tmp.delete();
		}
	}

	private File getFile(String url) {
		// Needs PassengerApp.context to be set before any load; the directory is created on
		// demand.
		File dir = new File(PassengerApp.context.getCacheDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, md5(url));
	}

	private static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte becomes two lowercase hex digits, giving a 32-character file name.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Falls back to the decimal hashCode text, which may start with a minus sign.
			return String.valueOf(text.hashCode());
		}
	}
}
