package unnamed;

import android.content.pm.PackageInstaller;

/** API 31+. */
public final class SessionParamsHelper {
	/** An update of the app itself needs no extra confirmation where Android allows it. */
	public static void configure(PackageInstaller.SessionParams params) {
		params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
	}
}
