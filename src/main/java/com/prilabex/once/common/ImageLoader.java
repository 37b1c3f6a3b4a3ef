/*
 * Loads local image files into ImageViews as downscaled bitmaps. loadImage either serves a bitmap
 * from an in-memory LRU cache or queues a task; a fixed pool of worker threads decodes it, caches
 * it and posts it back to the main thread. The view's tag records the last path requested, so a
 * reused view shows only its latest image. All tasks wait in one shared deque that the workers
 * read from its head: LIFO puts new work at the head, so the newest request runs first, and FIFO
 * puts it at the tail.
 */
package com.prilabex.once.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地图片缩略图加载：按控件大小采样解码，内存缓存，后台线程按 FIFO/LIFO 顺序加载。
 * 控件以路径作tag，列表复用控件时只显示最后请求的那张图。
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader instance;

	private final LruCache<String, Bitmap> cache;
	private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
	private final ThreadPoolExecutor pool;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Type type;

	private ImageLoader(int threadCount, Type type) {
		this.type = type;
		// Heap limit in KB; the cache gets one eighth of it, e.g. a 256 MB heap gives 262144 KB
		// and a 32768 KB cache.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		cache = new LruCache<String, Bitmap>(maxMemory / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are in KB to match that budget: a bitmap with 2160-byte rows and 960 rows
				// counts 2160*960/1024 = 2025.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
		// 取任务的一端固定为队头：LIFO 时新任务放在队头，FIFO 时放在队尾
		pool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, tasks);
	}

	/**
	 * Only the first call builds the loader; later calls return it and ignore their threadCount
	 * and type.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	public void loadImage(final String path, final ImageView imageView) {
		// The tag is set before the early return, so a task still pending for an older path on
		// this view finds a mismatch and does not overwrite the view.
		imageView.setTag(path);
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(null);
		final int[] size = getImageViewSize(imageView);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = decodeSampledBitmap(path, size[0], size[1]);
				if (bm != null) {
					cache.put(path, bm);
				}
				// Views may only be touched on the main thread, hence the main-looper Handler; the
				// tag check drops results for views that have since been given another path.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bm != null && path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		};
		// While fewer than threadCount threads exist, execute starts a worker for this task. After
		// that, tasks go straight into the deque the workers take from, because execute would
		// always append and could not give LIFO order.
		if (pool.getPoolSize() < pool.getCorePoolSize()) {
			pool.execute(task);
		} else if (type == Type.LIFO) {
			tasks.offerFirst(task);
		} else {
			tasks.offerLast(task);
		}
	}

	public void clearCache() {
		// Drops only queued tasks; decodes already running still finish and put their bitmaps into
		// the emptied cache.
		tasks.clear();
		cache.evictAll();
	}

	private int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Tries the measured size, then a positive layout size, then half the screen. MATCH_PARENT
		// and WRAP_CONTENT are negative and fall through, so an unmeasured wrap_content view on a
		// 1080x1920 screen asks for 540x960.
		if (width <= 0 && params != null) {
			width = params.width;
		}
		if (height <= 0 && params != null) {
			height = params.height;
		}
		if (width <= 0) {
			width = metrics.widthPixels / 2;
		}
		if (height <= 0) {
			height = metrics.heightPixels / 2;
		}
		return new int[]{width, height};
	}

	private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int inSampleSize = 1;
			// Subsamples only when the image is larger than the target in both directions, taking
			// the larger rounded ratio: 4000x3000 into 540x960 gives max(round(7.41), round(3.13))
			// = 7.
			if (options.outWidth > reqWidth && options.outHeight > reqHeight) {
				inSampleSize = Math.max(Math.round((float) options.outWidth / reqWidth),
						Math.round((float) options.outHeight / reqHeight));
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			return null;
		}
	}
}
