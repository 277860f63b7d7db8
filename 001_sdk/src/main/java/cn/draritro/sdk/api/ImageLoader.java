/*
 * Loads pictures from web URLs into ImageViews and keeps them in one static map shared by every
 * caller. display checks the URL, tags the view with it and then takes one of three paths: show
 * the cached bitmap, poll for a download already running, or mark the URL as in progress, show the
 * placeholder and start downloadBitmap on the ThreadManager pool. Results reach the view through
 * the static handler, which sets a picture only while the view's tag still equals that URL.
 * Rounding, when asked for, is done by toRoundedCorners before the bitmap is cached.
 */
package cn.draritro.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import cn.draritro.sdk.download.ThreadManager;
import cn.draritro.sdk.util.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
	/**
	 * Each URL maps to null while its download runs and to the finished bitmap afterwards. Only a
	 * failed download removes an entry, so the map grows with each distinct URL that succeeds.
	 */
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Loaded on the first display call from the named drawable resource and then shared by all
	 * later calls.
	 */
	private static Drawable placeholderDrawable = null;

	private static synchronized void putCache(String url, Bitmap image) {
		cache.put(url, image);
	}

	public static void display(Context ctx, String url, ImageView view) {
		display(ctx, url, view, 0,true);
	}
	
	public static void display(Context ctx, String url, ImageView view ,boolean showPlaceholder) {
		display(ctx, url, view, 0,showPlaceholder);
	}

	public static void displayCircle(Context ctx, String url, ImageView view) {
		display(ctx, url, view, 360,true);
	}

	/**
	 * A radius of 0 skips rounding; displayCircle passes 360, and the other overloads pass 0.
	 */
	public static void display(final Context ctx, final String url, final ImageView view, int roundedCornerRadius,boolean showPlaceholder) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if(placeholderDrawable==null){
			placeholderDrawable = ctx.getResources().getDrawable(ctx.getResources().getIdentifier("kkk_nodata_cat", "drawable", ctx.getPackageName()));
		}
		// Any URL not containing "http" is logged and dropped before the view is tagged, so the
		// view keeps whatever it showed.
		if(!url.contains("http")&&!url.contains("https")){
			Log.e("kkk_sdk", "image url is err "+url);
			return;
		}
		// The view remembers the URL it shows last, so a recycled row gets no picture of its old URL.
		view.setTag(url);
		if (cache != null && cache.containsKey(url)) {
			Bitmap image = cache.get(url);
			if (image == null) {
				// 图片正在下载中，轮询缓存直到下载完成（最多约30秒）
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each pass sleeps before it reads the cache, so even an image that is
						// already finished shows after at least one second. An interrupt only
						// skips to the next pass, and after the last pass the thread ends without
						// touching the view.
						for (int i = 0; i < 30; i++) {
							try {
								Thread.sleep(1000);
								Bitmap image = cache.get(url);
								if(image==null){
									continue;
								}else {
									// Message 2 carries only the URL and the view; the handler
									// reads the bitmap from the cache itself.
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("url", url);
									msg.what = 2;
									msg.setData(bundle);
									msg.obj = view;
									handler.sendMessage(msg);
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else {
				view.setImageBitmap(image);
			}
		} else {
			// The null entry is written before the download starts, so a second display of the
			// same URL meanwhile takes the polling path and does not download again.
			putCache(url, null);
			if(showPlaceholder){
				view.setImageDrawable(placeholderDrawable);
			}
			downloadBitmap(ctx, url, view, roundedCornerRadius);
		}
	}

	private static void downloadBitmap(final Context ctx, final String url, final ImageView view, final int roundedCornerRadius) {
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				if (bitmap == null) {
					DebugLog.logObject("下载开始：" + url);
					cache.put(url, null);
					bitmap = KkkApiClient.getInstance(ctx).downloadBitmap(url);
					// Rounding happens before caching, so the cache holds the rounded bitmap. A
					// later plain display of a URL first shown by displayCircle therefore gets the
					// round version.
					if (roundedCornerRadius != 0 && bitmap != null) {
						Bitmap roundedBitmap = toRoundedCorners(bitmap, roundedCornerRadius);
						if (roundedBitmap != null) {
							bitmap = roundedBitmap;
						}
					}
					DebugLog.logObject("下载完成：" + url);
					msg.what = 1;
					bundle.putParcelable("bitmap", bitmap);
					// A failed download frees the URL, so the next call fetches it again.
					if (bitmap == null) {
						cache.remove(url);
					} else {
						cache.put(url, bitmap);
					}
				}
				// A failed download sends nothing, so the view keeps the placeholder or its
				// earlier image.
				if (bitmap != null) {
					msg.setData(bundle);
					msg.obj = view;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Message 1 carries the bitmap in its bundle, while message 2 fetches it from the cache. Both
	 * give up when the view has since been tagged with another URL.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String url = msg.getData().getString("url");
				Bitmap bitmap = msg.getData().getParcelable("bitmap");
				ImageView view = (ImageView) msg.obj;
				if (url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			} else if (msg.what == 2) {
				String url = msg.getData().getString("url");
				ImageView view = (ImageView) msg.obj;
				if (cache.containsKey(url) && url.equals(view.getTag())) {
					Bitmap bitmap = cache.get(url);
					view.setImageBitmap(bitmap);
				}
			}
		}
	};

	/**
	 * 设置圆角
	 */
	private static Bitmap toRoundedCorners(Bitmap bitmap, int roundPx) {
		// The output has the same size as the source and uses ARGB_8888, so pixels outside the
		// rounded shape stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the source pixels only where the rounded mask was drawn. The mask color
		// matters only for its alpha, which is fully opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
