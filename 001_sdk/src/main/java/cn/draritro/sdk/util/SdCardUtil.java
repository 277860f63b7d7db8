/*
 * Reads and writes SDK data on external storage: encrypted init, statistics and user files under a
 * shared directory, a cache directory, APK install intents, and user lookups passed to UserStore.
 * Each read or write first checks that external storage is mounted, and returns null, an empty
 * string or false if it is not. Encrypted files go through saveEncryptedFile and
 * readEncryptedFile, which create the parent directory and file before use and encrypt with
 * CipherUtil. User lookups prefer a per-package properties file and fall back to a shared
 * USER.DAT.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import cn.draritro.sdk.entry.UserInfo;

/**
 * 操作SdCard的工具类
 */
public class SdCardUtil {
	public static final String TAG = SdCardUtil.class.getSimpleName();
	/**
	 * Set by initDirectories once storage is mounted; getCacheFile calls initDirectories lazily
	 * while it is still null.
	 */
	private static File baseDir;

	/**
	 * SDCard是否可用判断
	 */
	private static boolean isSdCardReady() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return true;
			}
			DebugLog.logObjectWithTag(TAG, "SDCard无法正常使用...");
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 文件是否存在，不存在则创建文件夹以及文件
	 */
	private static boolean ensureFileExists(String fileName) {
		try {
			DebugLog.logObjectWithTag(TAG, "fileName =" + fileName);
			// Keeps everything up to and including the last '/', e.g. /a/b/INIT.DAT gives /a/b/,
			// so missing parent directories are created first.
			String path = fileName.substring(0, fileName.lastIndexOf("/") + 1);
			File f = new File(path);
			if (!(f.exists() && f.isDirectory())) {
				f.mkdirs();
			}
			f = new File(fileName);
			// A missing file is created empty, so readEncryptedFile on a new path reads an empty
			// string instead of failing to open it.
			if (!f.exists() && !f.isFile()) {
				File old = new File(f.getAbsolutePath() + System.currentTimeMillis());
				f.renameTo(old);
				old.delete();
				f.createNewFile();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void installApk(Context context, File file) {
		DebugLog.logObject("安装包 ---> " + file);
		if (context == null || file == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isSdCardMounted() {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			return false;
		}
		return true;
	}

	public static boolean isApkFile(File file) {
		if (file == null) {
			return false;
		}
		return file.exists() && file.isFile() && file.getName().endsWith(".apk");
	}

	public static void initDirectories() {
		DebugLog.logObject("init director");
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			DebugLog.logObject("sdcard not mounted---------------");
			Log.d("wy", "sdcard not mounted -----------");
			return;
		}
		baseDir = new File(Environment.getExternalStorageDirectory(), "3kwan");
		// mkdir creates only one level, so the external storage root must already exist. baseDir
		// is set even when this fails.
		if (!baseDir.exists() || baseDir.isFile()) { // baseDir不存在或存在文件而不是目录时
			if (!baseDir.mkdir()) {
				DebugLog.logObject("创建douwan目录失败");
				return;
			}
		}
		File imageDir = new File(baseDir, "cache");
		if (!imageDir.exists() || imageDir.isFile()) {
			if (!imageDir.mkdir()) {
				DebugLog.logObject("创建cache目录失败");
				return;
			}
		}
	}

	public static File getCacheFile(int index, String url) {
		if (!isSdCardMounted() || url == null) {
			return null;
		}
		if (baseDir == null) {
			initDirectories();
			if (baseDir == null) {
				return null;
			}
		}
		// The directory is built from the external storage root rather than from baseDir. The name
		// is _<index>_<last URL segment>, e.g. index 2 with .../img/logo.png gives _2_logo.png.
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/3kwan/", "cache");
		String filename = "_" + index + "_" + url.substring(url.lastIndexOf("/") + 1);
		return new File(dir, filename);
	}

	/**
	 * 保存加密的信息
	 */
	public static boolean saveEncryptedFile(String data, String fileName) {
		if (!isSdCardReady()) {
			return false;
		}
		ensureFileExists(fileName);
		try {
			// Passing false opens the file for overwrite, so each save replaces the whole file
			// with one encrypted string.
			FileWriter fw = new FileWriter(new File(fileName), false);
			String out = CipherUtil.encrypt(data, "CHANGE_ME_KEY_16");
			fw.write(out);
			fw.flush();
			fw.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 读取加密的文件
	 */
	public static String readEncryptedFile(String fileName) {
		if (!isSdCardReady()) {
			return null;
		}
		ensureFileExists(fileName);
		String result = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			// readLine strips line breaks, and the lines are joined without them.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			result = buffer.toString();
			// Only non-empty content is decrypted; an empty file returns "", and a failure before
			// the content is read returns null.
			if (result != null && !result.equals("")) {
				result = CipherUtil.decrypt(result, "CHANGE_ME_KEY_16");
			}
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 保存初始化返回值
	 */
	public static void saveInitData(Context context, String data) {
		if (!isSdCardReady()) {
			DebugLog.logObject("init save data faile no sd");
			return;
		}
		String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "INIT.DAT"; // SD卡的存取路径
		if (!saveEncryptedFile(data, fileName)) {
			DebugLog.logObject("init save data faile");
		}
	}

	/**
	 * 读取初始化返回值
	 */
	public static String readInitData(Context context) {
		if (!isSdCardReady()) {
			DebugLog.logObject("init save data faile no sd");
			return "";
		}
		String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "INIT.DAT"; // SD卡的存取路径
		File f = new File(fileName);
		// Existence is checked first because readEncryptedFile would otherwise create an empty
		// INIT.DAT.
		if (!(f.exists() && f.isFile())) {
			return "";
		}
		return readEncryptedFile(fileName);
	}

	/**
	 * 读取用户信息 
	 * 先到新目录获取用户数据 如果获取不到到旧目录下获取数据
	 */
	public static UserInfo loadUserInfo(Context context,String userName) {
		// The path is <external root>/<package name>/kkk_user_info.properties.
		String path = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator
				+ "kkk_user_info.properties"; // SD卡的存取路径
		if (!isSdCardReady()) {
			return null;
		}
		File f = new File(path);
		// If the per-package file exists it is searched with findUser; otherwise the shared
		// USER.DAT is searched by name. The method returns null when neither file exists or
		// storage is unavailable.
		if (f.exists()) {
			return UserStore.getInstance(path).findUser(context,userName);
		}else{
			DebugLog.logObject("新版公共用户数据");
			String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "USER.DAT"; // SD卡的存取路径
			File oldFile = new File(fileName);
			if (!oldFile.exists()) {
				return null;
			}
			return UserStore.getInstance(fileName).findUserByName(context, userName);
		}
	}

	/**
	 * 读取最后的登录用户信息
	 * 先到新目录获取用户数据 如果获取不到到旧目录下获取数据
	 */
	public static UserInfo loadUserInfoFromStorage(Context context) {
		String path = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator
				+ "kkk_user_info.properties"; // SD卡的存取路径
		if (!isSdCardReady()) {
			return null;
		}
		
		// 新目录获取
		File f = new File(path);
		// Uses the same file preference as loadUserInfo, but returns the current or latest user
		// instead of searching by name.
		if (f.exists()) {
			return UserStore.getInstance(path).getCurrentUser(context);
		}else{
			DebugLog.logObject("新版公共用户数据");
			String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "USER.DAT"; // SD卡的存取路径
			File oldFile = new File(fileName);
			if (!oldFile.exists()) {
				return null;
			}
			return UserStore.getInstance(fileName).getLatestUser(context);
		}
	}

	/**
	 * 读取统计数据
	 */
	public static String readUtmaData(Context context) {
		if (!isSdCardReady()) {
			return null;
		}
		String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "UTMA.DAT"; // SD卡的存取路径
		File f = new File(fileName);
		// A missing file returns null here, whereas readInitData returns an empty string.
		if (!f.exists()) {
			return null;
		}
		return readEncryptedFile(fileName);
	}

	/**
	 * 保存统计数据
	 */
	public static void saveUtmaData(Context context, String data) {
		// Returns nothing; any exception is caught and ignored.
		try {
			if (!isSdCardReady()) {
				return;
			}
			String fileName = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "UTMA.DAT"; // SD卡的存取路径
			File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/3kwan/");
			if (dir.exists()) {
				dir.mkdirs();
			}
			saveEncryptedFile(data, fileName);
		}
		catch (Exception e) {

		}
	}
}
