/*
 * Picks the freshest last known fix across the enabled location providers.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

	/**
	 * 各定位源中最近的一次位置, 没有权限或没有位置时为 null
	 */
	public static Location getLastLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		// Only enabled providers are asked. A provider refused for missing permission is logged
		// and skipped instead of ending the search.
		for (String provider : lm.getProviders(true)) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				// The newest fix by timestamp wins, whatever its accuracy. With no fixes at all
				// the result stays null.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				DebugLog.logObject("no location permission");
			}
		}
		return best;
	}
}
