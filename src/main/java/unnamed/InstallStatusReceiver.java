package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.syriren.almobarak.MainActivity;

/** Takes the installer's status broadcasts for the sessions that MainActivity.installApk commits. */
public final class InstallStatusReceiver extends BroadcastReceiver {
	private final MainActivity activity;

	/** Kind 2: target is the MainActivity that installs. */
	public InstallStatusReceiver(int kind, Object target) {
		this.activity = (MainActivity)target;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// The system's confirmation screen; the installer sends the final status after it.
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			this.activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		Sink installSink = this.activity.installSink;
		if (installSink != null) {
			installSink.success(MapBuilder.mapOf(new KeyValue("status", Integer.valueOf(status)),
					new KeyValue("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))));
		}
	}
}
