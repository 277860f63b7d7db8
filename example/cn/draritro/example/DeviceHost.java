package cn.draritro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import cn.draritro.sdk.ui.floatview.FlyingBallService;
import cn.draritro.sdk.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric, for the example and the tests: mounted external storage,
 * a Wi-Fi connection, the system side of bindService and of starting activities.
 */
public class DeviceHost {

	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's default network has no type name; a device on Wi-Fi has one
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the field is set directly.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Set both as the active network and as the TYPE_WIFI entry, so either lookup finds Wi-Fi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Registers this service's own binder as the answer to bindService for its component,
		// since Robolectric starts no service itself.
		FlyingBallService ballService = Robolectric.buildService(FlyingBallService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlyingBallService.class),
				ballService.onBind(null));
	}

	/** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A 20 s wall-clock limit, polled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Idles each round so that main-thread work posted by background threads gets run.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle once the condition holds, to run what its last step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, as between a player's taps (the SDK ignores calls that come too fast). */
	public static void later() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
	}

	/** Taps the view with this resource name. */
	public static void click(View root, String id) {
		// The id is found by name at run time, so a renamed layout id fails here as "no view".
		View view = root.findViewById(ResourceUtil.getResourceId(root.getContext(), "id", id));
		if (view == null) {
			throw new AssertionError("no view " + id);
		}
		view.performClick();
		// A condition that is already true still idles the main looper once.
		waitFor("idle", () -> true);
	}

	/** Waits for an activity of this type to be started, then runs it as the system would. */
	public static <T extends Activity> T launched(Class<T> type) {
		final Intent[] intent = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Intents for other activities are taken off the queue and dropped.
			while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			intent[0] = next;
			return next != null;
		});
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** Draws the view (a window's decor view, say) into a PNG file. */
	public static File snapshot(View view, File file) throws Exception {
		// A width of 0 means nothing has laid the view out.
		if (view.getWidth() == 0) {
			// a view of its own window (the float ball, a popup) that nothing has laid out
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			// Laid out at its measured size, at most 480×800.
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1×1, since createBitmap rejects a zero size.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Dark grey shows wherever the view draws nothing.
		canvas.drawColor(Color.DKGRAY);
		view.draw(canvas);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
