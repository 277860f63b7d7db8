/*
 * Static helpers for an Android SDK. They cover a reversible digit encoding keyed by a fixed ASCII
 * string, regex input checks and random account names. They also cover package lookups and APK
 * install intents, and copying a bundled asset to storage on a ThreadManager worker, after which a
 * Handler installs it. Device environment checks and small version and UI helpers round it out.
 * Nothing is kept per instance; the shared state is the precompiled digit pattern plus a static
 * initializer that creates a cache folder on mounted external storage. The asset-copy methods
 * build a Handler on the calling thread, so they must be called from a thread with a Looper,
 * normally the main thread.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import cn.draritro.sdk.detect.DeviceChecker;
import cn.draritro.sdk.download.ThreadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类<br/>
 * 内有用户账号生成、apk解压、选择通用工具方法
 */
public class CommonUtil {

	static {
		// Runs once when the class loads; the result of mkdirs is ignored, so a failure here goes
		// unnoticed.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File cacheFilePlace = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/sdkvendor/cache");
			if (!cacheFilePlace.exists()) {
				cacheFilePlace.mkdirs();
			}
		}
	}
	
	/**
	 * Used by decode to pull out each run of digits; whatever sits between runs is ignored.
	 */
	private static final Pattern numberPattern = Pattern.compile("\\d+"); // 数字正则

	/**
	 * 加密 加密原理： 1.根据用户输入获得到用户输入字符的asc码 2.获得一个固定的字符串的每个字符asc码 3.将用户输入字符数组与固定字符串进行字符循环叠加
	 * 4.生成为"输入字符数组叠加后各字符asc"的字符串，每个字符前面用"%"分隔
	 */
	public static String encode(String key) {
		// Each UTF-8 byte, read unsigned, is added to the key byte at index i modulo the key
		// length, giving values 0 to 510. Example: "a" is 97, plus 'w' at 119, which produces
		// "%216". An empty string gives "", and a null key throws NullPointerException.
		try {
			byte[] ac = key.getBytes("utf-8"); // 根据用户输入获得到用户输入字符的asc码
			byte[] acKey = "www.sdkvendor.example".getBytes(); // 一个固定的字符串的每个字符asc码
			StringBuilder sb = new StringBuilder();
			int temp;
			for (int i = 0; i < ac.length; i++) {
				temp = (0xff & ac[i]) + (0xff & acKey[i % acKey.length]); // 根据用户输入的字符串长度 循环使用固定字符串 累加到用户输入字符
				sb.append("%" + temp); // 每个字符前面用"%"分隔
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only if UTF-8 is reported unsupported, in which case the input comes back
		// unchanged.
		return key;
	}

	/**
	 * 解密 解密原理： 1.将字符串中所有的数字提取出来 2.获得一个固定的字符串的每个字符asc码
	 * 3.由应该的规则进行逆向解密，将字符串与固定字符串进行字符循环叠加的逆运算，得到真实的字符asc码数组 4.将结果数组进行转码，获得真实加密的字符串
	 */
	public static String decode(String code) {
		if (code == null || code.length() == 0)
			return code;
		Matcher m = numberPattern.matcher(code); // 匹配数字
		List<Integer> result = new ArrayList<Integer>();
		try {
			while (m.find()) {
				// Integer.valueOf throws on a digit run too large for an int; the catch then
				// returns the input untouched.
				result.add(Integer.valueOf(m.group())); // 获取所有的数字,也就是加密后每个字符的asc码
			}
		} catch (Exception e) {
			e.printStackTrace();
			return code;
		}

		if (result.size() > 0) { // 解析数字
			try {
				byte[] dbyte = new byte[result.size()]; // 加密后的字符串长度
				byte[] acKey = "www.sdkvendor.example".getBytes(); // 一个固定的字符串的每个字符asc码
				for (int i = 0; i < dbyte.length; i++) {
					Integer a = result.get(i); // 获取每个字符的asc码
					// Subtracts the same positional key byte that encode added, so numbers must
					// arrive in their original order. byteValue keeps the low 8 bits, so 216 minus
					// 119 gives 97, which is 'a'.
					a = a.intValue() - (acKey[i % acKey.length] & 0xff); // 加密时使用循环叠加,故需要计算逆运算,根据加密方法的过程获得真实的asc码
					dbyte[i] = a.byteValue(); // 生成为字节数组解
				}
				return new String(dbyte, "utf-8"); // 将字节数组转换
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Input with no digits at all is returned as is.
		return code;
	}

	/** 显示toast */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 判断包是否已安装到手机
	 * 
	 * @param context
	 * @param packageName
	 * @return boolean
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		// Null or blank names count as not installed, and surrounding spaces are trimmed before
		// the lookup.
		if (null == packageName || "".equals(packageName.trim()))
			return false;

		try {
			context.getPackageManager().getPackageInfo(packageName.trim(), PackageManager.GET_GIDS);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 安装apk
	 * 
	 * @param context
	 * @param file
	 */
	public static void installApk(Context context, File file) {
		DebugLog.logObject("安装包 ---> " + file);

		// Logging happens before this check, and a null context or file makes the call a silent
		// no-op.
		if (null == context || null == file)
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context, such as an application context, start the
		// installer activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * StateListDrawable uses the first state set that matches, in the order added, so pressed and
	 * selected show the pressed image before the enabled fallback is considered. A disabled view
	 * matches none of them.
	 */
	public static Drawable buildButtonDrawable(Context ctx, Bitmap normal, Bitmap pressed) {
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, BitmapLoader.bitmapToDrawable(ctx, pressed));
		bg.addState(new int[] { android.R.attr.state_selected }, BitmapLoader.bitmapToDrawable(ctx, pressed));
		bg.addState(new int[] { android.R.attr.state_enabled }, BitmapLoader.bitmapToDrawable(ctx, normal));
		return bg;
	}

	/**
	 * Returns a two-element array of versionName and versionCode as text, or null when the package
	 * is not found.
	 */
	public static String[] getPackageVersionInfo(Context context, String packageName) {
		String[] pkgVersion = new String[2];
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			pkgVersion[0] = pi.versionName;
			pkgVersion[1] = pi.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return pkgVersion;
	}

	/** 邮箱合法性检查 */
	public static boolean isValidEmail(String key) {
		// String.matches needs the whole string to match, so text around an address fails.
		String patternStr = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return key.matches(patternStr);
	}

	/** 用户名合法性检查，包括长度和规则 */
	public static boolean isValidUsername(String key) {
		// Accepts 5 to 20 characters drawn from letters, digits and underscore.
		String patternStr = "^[_0-9A-Za-z]{5,20}$";
		return key.matches(patternStr);
	}

	/** 用户名合法性检查，不允许全是数字 */
	public static boolean isValidUsernameNotAllDigits(String key) {
		// The negative lookahead rejects strings made only of digits, so "12345" fails while
		// "1234a" passes.
		String patternStr = "^(?![0-9]+$)[_0-9A-Za-z]{5,20}$";
		return key.matches(patternStr);
	}

	/** 密码合法性检查，包括长度和规则 */
	public static boolean isValidPasswordFormat(String key) {
		// Accepts 6 to 20 letters or digits, with no underscore or symbols.
		String patternStr = "^[a-zA-Z0-9]{6,20}$";
		return key.matches(patternStr);
	}
	
	/**
	 * 不做检查，始终返回true
	 * @return
	 */
	public static boolean isValidAny(String key) {
		// The argument is never read, so any value passes, null included.
		return true;
	}

	/**身份证号码合法性检查*/
	public static boolean isValidIdCard(String key) {
		// Two alternatives. The first is 18 characters: six digits with a nonzero first digit, a
		// year starting 18, 19, 2x or 3x, month 01 to 12, a day, three digits, then a digit or X.
		// The second is 15 characters with a two-digit year and no check character.
		String patternStr = "(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
		return key.matches(patternStr);
	}
	
	/**
	 * 生成用户账号
	 * 
	 * @category 通过生成器生成一个用户账号
	 */
	public static String generateAccount() {
		try {
			// Builds one lowercase letter, ten digits and one letter-or-digit, twelve characters
			// in all, for example "k0384729165b". Math.random() is below 1, so the letter index
			// stays within 0 to 25.
			int slen = 10;
			String append = "";
			String letter = "abcdefghijklmnopqrstuvwxyz";
			char c = letter.charAt((int) (Math.random() * 26));
			append += c;
			for (int i = 0; i < slen; i++) {
				int rn = (int) (Math.random() * 10);
				append += rn;
			}
			append += randomAlphanumeric(1);
			DebugLog.logObject("account = " + append);
			return append;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 生成字母+数字混合串
	 * 
	 * @category 生成字母+数字串
	 * @param length
	 *            生成串的长度
	 */
	private static String randomAlphanumeric(int length) {
		try {
			String rlt = "";
			String str;
			Random ran = new Random();
			int t;
			char c;
			for (int i = 0; i < length; i++) {
				// nextInt(2) already yields 0 or 1, so each character has an even chance of being
				// a lowercase letter (97 plus 0 to 25) or a digit.
				t = ran.nextInt(2) % 2;
				str = t == 0 ? "char" : "num";
				if ("char".equalsIgnoreCase(str)) {
					c = (char) (97 + ran.nextInt(26));
					rlt += c;
				} else if ("num".equalsIgnoreCase(str)) {
					rlt += String.valueOf(ran.nextInt(10));
				}
			}
			return rlt;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 解压apk 根据是否有sd卡 务必有sd优先使用sd卡，其次再使用程序缓存中 <br/>
	 * 解压到sd卡 charge 文件夹下，如果该文件夹不存在，就创建 <br/>
	 * 如果是解压到程序cache中，使用线程池和handler完成解压与安装 */
	public static void extractAssetToCache(Context context, String fileName) {
		// With storage mounted, the file goes to the external charge folder. Otherwise it goes to
		// the app cache folder, copied on a worker thread.
		if (SdCardUtil.isSdCardMounted()) { // sdcard可用
			prepareChargeFile(context, fileName);
		} else {
			// 解压插件到cache
			final File cacheDir = context.getCacheDir();
			final File file = new File(cacheDir, fileName);
			// Bound to the caller's Looper, so the install runs on that thread once the worker
			// posts its message.
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					SdCardUtil.installApk(context, file);
					super.handleMessage(msg);
				}

			};
			ThreadManager.getInstance().execute(new Runnable() {

				public void run() {
					if (!cacheDir.exists() || cacheDir.isFile()) { // 父目录是否存在
																	// 或者
																	// 不是一个文件夹
						if (!cacheDir.mkdirs()) {
							showToast(context, "请检测您的sd卡是否挂载！~");
							return;
						}
					}

					copyAssetFile(context, file);
					// copyAssetFile reports no outcome, so this message is sent after every copy
					// attempt.
					handler.sendEmptyMessage(0);
				}
			});
		}
	}

	/** 复制assets下到外部目标文件 */
	private static void copyAssetFile(Context ctx, File file) {
		try {
			// The asset name is "kkk_res/" plus the target file's name, so both names must match.
			// An existing file is overwritten from the start.
			InputStream is = ctx.getAssets().open("kkk_res/" + file.getName());
			if (file.exists()) {
				DebugLog.logObject("-----------cunzai ");
			}

			FileOutputStream fos = new FileOutputStream(file);

			int len = 0;
			// Copies in 1 KB chunks until read returns -1.
			byte[] b = new byte[1024];

			while ((len = is.read(b)) != -1) {
				fos.write(b, 0, len);
			}
			fos.flush();
			fos.close();
			is.close();

			DebugLog.logObject("----------- has been copy to ");

			// Mode 644 lets processes other than the app read the copied file. The exec call is
			// not waited on.
			String mode = "644";
			try {
				String command = "chmod " + mode + " " + file.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any failure during the copy is only logged.
			DebugLog.logObject(e.toString());
		}
	}

	/** 解压插件到sd卡 */
	private static void prepareChargeFile(Context context, final String fileName) {
		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This is a different folder from the one made in the static initializer.
		File chargeDir = new File(rootDir + "/sdkvendor/charge");
		if (!chargeDir.exists() || chargeDir.isFile()) { // 父目录是否存在 或者 不是一个文件夹
			if (!chargeDir.mkdirs()) {
				showToast(context, "请确认您的sd卡是否挂载！~");
				return;
			}
		}

		copyAssetInBackground(context, chargeDir, fileName);
	}

	/** 在线程中完成插件解压安装 */
	private static void copyAssetInBackground(final Context ctx, final File dstFileFolder, final String fileName) {
		final File file = new File(dstFileFolder, fileName);
		// what 0 means the copy finished and installs the file; what 1 means it failed and shows a
		// toast.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					SdCardUtil.installApk(ctx, file);
					break;

				case 1:
					ToastUtil.show(ctx, "插件安装失败, 请重试");
					break;
				default:
					break;
				}
			}

		};

		ThreadManager.getInstance().execute(new Runnable() {

			public void run() {

				try {
					// Same copy loop as copyAssetFile, but an IOException is reported back through
					// message 1.
					InputStream is = ctx.getAssets().open("kkk_res/" + file.getName());
					FileOutputStream fos = new FileOutputStream(file);

					int len = 0;
					byte[] b = new byte[1024];

					while ((len = is.read(b)) != -1) {
						fos.write(b, 0, len);
					}
					fos.flush();
					fos.close();
					is.close();

					handler.sendEmptyMessage(0);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}

		});
	}

	/** 获取包的版本号 */
	public static int getVersionCode(Context context, String pkgName) {
		// Stays -1 when the package is not found.
		int versionCode = -1;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 加载bitmap
	 * 
	 * @param f
	 * @return
	 */
	public static Bitmap loadBitmap(Context ctx, File f) {
		// Returns null for a null, missing or directory path.
		if (null != f && f.exists() && !f.isDirectory()) { // 文件存在且不是文件夹
			return BitmapLoader.decodeFile(ctx, f.getAbsolutePath());
		}
		return null;
	}

	/**
	 * 设备环境检测，任一检测项命中即返回true
	 * @return
	 */
	public static boolean isEmulator(Context ctx) {
		try {
			// The || chain stops at the first check that reports true, and any exception thrown by
			// a check makes the result false.
			if (DeviceChecker.checkEmulatorPhoneInfo(ctx.getApplicationContext()) || DeviceChecker.checkEmulatorSensors(ctx.getApplicationContext())
					|| DeviceChecker.checkEmulatorBattery(ctx.getApplicationContext()) || DeviceChecker.checkEmulatorApps(ctx.getApplicationContext())
					|| DeviceChecker.checkEmulatorFiles() || DeviceChecker.checkEmulatorCpu() || DeviceChecker.checkEmulatorQemuProps() || DeviceChecker.checkEmulatorBuild()
					|| DeviceChecker.checkEmulatorPipes()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static boolean isRooted() {
		String tags = Build.TAGS;
		// A build tagged with test-keys counts as rooted immediately.
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}

		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {

		}
		// Tries four forms of "which su" and stops at the first one that prints anything.
		return execCommandSucceeds("/system/xbin/which su") || execCommandSucceeds("/system/bin/which su")
				|| execCommandSucceeds("which su") || execCommandSucceeds("busybox which su");
	}

	private static boolean execCommandSucceeds(String exec) {
		Process process = null;
		boolean rlt;
		try {
			process = Runtime.getRuntime().exec(exec);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Success means at least one line on stdout; the exit code is not read. The process is
			// destroyed in every case.
			rlt = in.readLine() != null;
		} catch (Exception e) {
			rlt = false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return rlt;
	}

	/**
	 * 判断当前时间是否在起始时间范围内
	 * 
	 * @param startTime
	 *            起始时间 格式：yyyy-MM-dd HH:mm:ss
	 * @param endTime
	 *            终止时间 格式：yyyy-MM-dd HH:mm:ss
	 * @return true-- 在时间范围内 false--不在时间范围内
	 */
	public static boolean isWithinTimeRange(String startTime, String endTime) {

		try {
			// Times are parsed in the device's default time zone. Both ends are inclusive, so now
			// equal to start returns true, and an unparsable string gives false.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			long start = sdf.parse(startTime).getTime();
			long end = sdf.parse(endTime).getTime();
			long now = System.currentTimeMillis();
			if (now >= start && now <= end) {

				return true;
			} else {
				return false;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean needsLegacyHandling(Context currentActivity, Context context) {
		// True on API 21 through 25, or when both arguments are the same object.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) || currentActivity == context;
	}
	
	
	public static boolean isAboveApi17() {
		// A strict greater-than against 17, so this is true from API 18 up.
		return android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	
	// 隐藏状态栏和导航栏的沉浸式全屏模式
	public static void setImmersiveMode(@NonNull View view){
		if(view != null){
			// With STICKY, a swipe shows the bars only briefly before they hide again. The LAYOUT
			// flags keep content laid out as if the bars were hidden, so it does not jump as they
			// appear.
			view.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

}
