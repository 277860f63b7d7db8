/*
 * Runs separate emulator probes over the telephony service, sensors, the sticky battery broadcast,
 * installed packages, known file and pipe paths, /proc/cpuinfo, a kernel system property and Build
 * fields. Each public static method runs one probe and returns true when its indicator is present,
 * so callers can combine the probes in any order. The methods share no state beyond the constant
 * path and package tables. Most probes catch failures and answer false, so an unreadable source
 * reads as a real device. The sensor probe is the opposite case: it answers true when no sensor
 * service exists.
 */
package cn.draritro.sdk.detect;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * 模拟器检测, 结果只用于上报 simulator 标记
 */
public class DeviceChecker {

	private static final String[] EMULATOR_FILES = { "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
			"/system/bin/qemu-props", "/system/bin/nox-prop", "/system/bin/ttVM-prop", "/system/bin/microvirtd" };
	private static final String[] EMULATOR_PIPES = { "/dev/socket/qemud", "/dev/qemu_pipe" };
	private static final String[] EMULATOR_APPS = { "com.bluestacks.appmart", "com.bignox.app", "com.microvirt.tools",
			"com.mumu.launcher", "com.vphone.launcher", "com.android.emulator.smoketests" };

	/** 模拟器的设备号和电话号码 */
	public static boolean checkEmulatorPhoneInfo(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// The device id must equal the fixed string exactly, but the line number only has to
			// start with the prefix. A null number is skipped so that it cannot throw. A missing
			// permission or a null service falls into the catch and gives false.
			return "000000000000000".equals(tm.getDeviceId()) || (number != null && number.startsWith("155552155"));
		} catch (Exception e) {
			return false;
		}
	}

	/** 模拟器通常没有光线传感器 */
	public static boolean checkEmulatorSensors(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm == null || sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
	}

	/** 模拟器电池温度和电压为0 */
	public static boolean checkEmulatorBattery(Context context) {
		// Passing a null receiver only reads the last sticky battery broadcast and registers
		// nothing, so there is nothing to unregister. The -1 defaults stop missing extras from
		// counting as zero.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) == 0
				&& battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) == 0;
	}

	public static boolean checkEmulatorApps(Context context) {
		PackageManager pm = context.getPackageManager();
		for (String pkg : EMULATOR_APPS) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// so reaching the next line means the first installed package in the list was
				// found.
				pm.getPackageInfo(pkg, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// 未安装
			}
		}
		return false;
	}

	public static boolean checkEmulatorFiles() {
		return anyExists(EMULATOR_FILES);
	}

	/** 手机 cpu 为 arm, 模拟器多为 x86 */
	public static boolean checkEmulatorCpu() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			boolean x86 = false;
			while ((line = reader.readLine()) != null) {
				String lower = line.toLowerCase();
				if (lower.contains("intel") || lower.contains("amd")) {
					x86 = true;
					break;
				}
			}
			reader.close();
			return x86;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean checkEmulatorQemuProps() {
		try {
			Class<?> props = Class.forName("android.os.SystemProperties");
			Method get = props.getMethod("get", String.class);
			return "1".equals(get.invoke(null, "ro.kernel.qemu"));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean checkEmulatorBuild() {
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion") || "google_sdk".equals(Build.PRODUCT);
	}

	public static boolean checkEmulatorPipes() {
		return anyExists(EMULATOR_PIPES);
	}

	private static boolean anyExists(String[] paths) {
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
