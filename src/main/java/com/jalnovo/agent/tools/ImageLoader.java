/*
 * Loads images by URL into ImageViews. DisplayImage shows a bitmap from the memory cache at once.
 * Otherwise it shows the default drawable and queues a task that reads the file cache or downloads
 * into it, puts the bitmap in the memory cache and posts it to the main thread. A per-view map of
 * the last requested URL keeps a slow load from overwriting a reused row's newer image. The thread
 * pool and memory cache are static and shared by all instances, while each instance keeps its own
 * view map.
 */
package com.jalnovo.agent.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jalnovo.agent.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：后台线程下载，内存和文件两级缓存，下载完成前显示默认图
 */
public class ImageLoader {
	// 各个列表的 ImageLoader 共用线程池和内存缓存
	private static final ExecutorService executor_service = Executors.newFixedThreadPool(5);
	/**
	 * Capacity is an eighth of the maximum heap in bytes, which matches sizeOf counting bitmap
	 * bytes.
	 */
	private static final LruCache<String, Bitmap> memory_cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private File cache_dir;
	// 列表行会被复用，记住每个 ImageView 最后要显示的地址
	private Map<ImageView, String> image_views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Posts results to the main thread, where the ImageViews are changed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cache_dir = new File(context.getCacheDir(), "images");
		cache_dir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so any load still pending for this view's earlier URL
		// is rejected when it finishes.
		image_views.put(imageView, url);
		Bitmap bitmap = memory_cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.photo_default);
		executor_service.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded_bitmap = getBitmap(url);
				// On a failed load the default image stays.
				if (loaded_bitmap == null) {
					return;
				}
				// Cached even if the view has moved on, so the next request for this URL is served
				// at once.
				memory_cache.put(url, loaded_bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(image_views.get(imageView))) {
							imageView.setImageBitmap(loaded_bitmap);
						}
					}
				});
			}
		});
	}

	// 先读文件缓存，没有再下载到文件缓存
	private Bitmap getBitmap(String url) {
		// The cache file is named after the URL's hashCode.
		File file = new File(cache_dir, String.valueOf(url.hashCode()));
		// decodeFile gives null when the file is missing or cannot be decoded, and the code then
		// falls through to a download.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connect = (HttpURLConnection) new URL(url).openConnection();
			connect.setConnectTimeout(30000);
			connect.setReadTimeout(30000);
			InputStream is = connect.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.close();
			is.close();
			connect.disconnect();
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
