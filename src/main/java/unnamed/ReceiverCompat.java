package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** API 33+. */
public final class ReceiverCompat {
	/** The broadcasts come from the app's own PendingIntent, so the receiver is not exported. */
	public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
}
