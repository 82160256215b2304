// Stand-in for Fabric, the crash-reporting service's loader, which no package registry serves. It
// starts nothing and sends nothing; it only lets the app's own start run.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	/**
	 * This stub ignores its arguments and returns nothing, unlike Fabric, which starts the given
	 * kits and returns a Fabric instance.
	 */
	public static void with(Context context, Object... kits) {
	}
}
