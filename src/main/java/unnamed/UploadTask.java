package unnamed;

import android.net.Uri;

import com.syriren.almobarak.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Processes one batch of picked or shared URIs on the thread that processUris starts. */
public final class UploadTask implements Runnable {
	private final MainActivity activity;
	private final List uris;
	private final UriListCallback callback;
	private final String authority;
	private final boolean hasMediaPerm;

	public UploadTask(MainActivity activity, List uris, UriListCallback callback, String authority, boolean hasMediaPerm) {
		this.activity = activity;
		this.uris = uris;
		this.callback = callback;
		this.authority = authority;
		this.hasMediaPerm = hasMediaPerm;
	}

	@Override
	public final void run() {
		boolean resolve = this.hasMediaPerm && (Strings.areEqual(this.authority, "media")
				|| Strings.areEqual(this.authority, "com.android.providers.media.documents"));
		List results = new ArrayList();
		for (Object item : this.uris) {
			Uri uri = (Uri)item;
			try {
				// The file is named after the URI, so a later item of the same name replaces it.
				File file = new File(this.activity.getCacheDir(), uri.getLastPathSegment());
				Uri source = resolve ? this.activity.resolveOriginalUri(uri) : uri;
				Map result = this.activity.compressImageFromUri(source, file);
				if (result == null) {
					result = this.activity.copyVideoFromUri(source, file);
				}
				if (result != null) {
					results.add(result);
				}
			} catch (Exception e) {
				// An item that can't be read is left out; the rest of the batch goes on.
			}
		}
		this.activity.runOnUiThread(() -> this.callback.onResult(results));
	}
}
