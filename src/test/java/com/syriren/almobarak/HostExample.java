/*
 * Drives MainActivity end to end on the files named by the media property and prints what each
 * path returns. A multiple-item share launches the activity. The same files then go through the
 * picker, images are read for EXIF, and an APK named by the apk property is installed with a
 * success verdict. Waiting and verdicts reuse MainActivityTest's Recorder, await and sendStatus.
 */
package com.syriren.almobarak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the app framework's part (Flutter's engine and Dart side, not rebuilt here) with Robolectric as
 * the Android host. Run as: mvn -q test -Dtest=HostExample -Dmedia=photo.jpg,clip.mp4 [-Dapk=update.apk]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		ArrayList<Uri> media = new ArrayList<>();
		// The media property is required: without it getProperty gives null and split throws. Each
		// comma-separated path becomes an absolute file URI.
		for (String path : System.getProperty("media").split(",")) {
			media.add(Uri.fromFile(new File(path).getAbsoluteFile()));
		}
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, media);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share);
		MainActivity activity = controller.get();
		MainActivityTest.Recorder shared = new MainActivityTest.Recorder();
		// setup runs the launch, so the sink must be set before it to catch the batch that the
		// share intent starts.
		activity.shareSink = shared;
		controller.setup();
		System.out.println("share: " + MainActivityTest.await(shared));

		MainActivityTest.Recorder picked = new MainActivityTest.Recorder();
		activity.pickMedia(picked);
		// The grant changes nothing for these file URIs, because UploadTask resolves originals
		// only for media authorities.
		activity.onRequestPermissionsResult(7301, new String[]{"android.permission.ACCESS_MEDIA_LOCATION"}, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		ClipData clip = ClipData.newRawUri(null, media.get(0));
		for (Uri uri : media.subList(1, media.size())) {
			clip.addItem(new ClipData.Item(uri));
		}
		Intent answer = new Intent();
		answer.setClipData(clip);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
		System.out.println("pick: " + MainActivityTest.await(picked));

		for (Uri uri : media) {
			// Only names that guess an image MIME type are read for EXIF.
			String type = URLConnection.guessContentTypeFromName(uri.getPath());
			if (type != null && type.startsWith("image/")) {
				System.out.println("exif " + uri.getPath() + ": " + MainActivity.readExifFromPath(uri.getPath()));
			}
		}

		String apk = System.getProperty("apk");
		if (apk != null) {
			activity.installApk(new File(apk));
			// Robolectric's own commit broadcasts once with no status; it is drained before the sink listens.
			shadowOf(Looper.getMainLooper()).idle();
			MainActivityTest.Recorder installed = new MainActivityTest.Recorder();
			activity.installSink = installed;
			// Takes the first session, which is the one installApk committed.
			int sessionId = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
			MainActivityTest.sendStatus(activity, sessionId, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
			System.out.println("install: " + installed.got);
		}
		controller.pause().stop().destroy();
	}
}
