/*
 * Checks whether a package is installed and opens a package's store page through a view intent.
 */
package com.pelrafen.an.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelrafen.an.R;
import com.squareup.phrase.Phrase;

public class PackageUtils {

	public static boolean isPackageInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for an unknown package, and that becomes
		// false; flags 0 asks for no extra details.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openAppInPlayStore(Context ctx, String packageName) {
		// The URL comes from a string resource whose app_id placeholder Phrase fills before
		// parsing.
		Uri uri =
			Uri.parse(
				Phrase.from(ctx, R.string.appInPlayMarketURLblank)
					.put("app_id", packageName)
					.format()
					.toString());
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
