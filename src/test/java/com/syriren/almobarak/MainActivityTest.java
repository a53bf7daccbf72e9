/*
 * Robolectric tests of MainActivity's pick, share, EXIF and install paths, each checking the
 * result maps that arrive. Recorder serves as both picker result and event sink. await pumps the
 * main looper until UploadTask's posted callback lands. jpeg builds source images with chosen EXIF
 * tags. Installs are checked by sending verdicts through the session's PendingIntent.
 */
package com.syriren.almobarak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import unnamed.PickCallback;
import unnamed.PickerResult;
import unnamed.Sink;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * EXIF position as degree, minute and second rationals: 37 + 25/60 + 18.84/3600 is about
	 * 37.4219, and 122 + 5/60 + 2.40/3600 is about 122.0840, which with the W reference the tests
	 * expect as -122.084.
	 */
	private static final String[] GPS = {ExifInterface.TAG_GPS_LATITUDE, "37/1,25/1,1884/100", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
			ExifInterface.TAG_GPS_LONGITUDE, "122/1,5/1,240/100", ExifInterface.TAG_GPS_LONGITUDE_REF, "W"};

	/** Plays the framework's result and sinks: keeps what each gets. */
	static final class Recorder implements PickerResult, Sink {
		final List<Object> got = new ArrayList<>();

		@Override
		public void success(Object result) {
			this.got.add(result);
		}

		/**
		 * Errors are kept as strings beside the results, so one list shows the order; message and
		 * details are dropped.
		 */
		@Override
		public void error(String code, String message, Object details) {
			this.got.add("error " + code);
		}
	}

	/** A JPEG of the given size outside the cache dir, with the EXIF tags given as name, value pairs. */
	private static File jpeg(String name, int width, int height, String... tags) throws Exception {
		// Written under the files dir, not the cache dir, because processing writes its output
		// into the cache dir under the URI's last segment, and a source there would share a path
		// with its own output.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// Tags come as name, value pairs; an odd count throws on the last name.
		for (int i = 0; i < tags.length; i += 2) {
			exif.setAttribute(tags[i], tags[i + 1]);
		}
		exif.saveAttributes();
		return file;
	}

	private static String[] with(String[] first, String... more) {
		List<String> all = new ArrayList<>(Arrays.asList(first));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	/** Runs the main looper until the background batch has reached the recorder. */
	static List<Map> await(Recorder recorder) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds. Each idle runs what is posted to the
		// main looper, where UploadTask's runOnUiThread callback lands.
		for (int i = 0; i < 200 && recorder.got.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the first recorded value counts: if nothing came, get throws, and an error string
		// fails the cast.
		return (List<Map>)recorder.got.get(0);
	}

	private static void assertImage(Map image, int width, int height, Double lat, Double lng, String taken) {
		assertEquals("image", image.get("kind"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile((String)image.get("path"), bounds);
		assertEquals(width, bounds.outWidth);
		assertEquals(height, bounds.outHeight);
		assertNear(lat, image.get("lat"));
		assertNear(lng, image.get("lng"));
		assertEquals(taken, image.get("taken"));
	}

	private static void assertNear(Double expected, Object actual) {
		// A null expectation needs a null value, which an absent key also gives.
		if (expected == null) {
			assertNull(actual);
		} else {
			assertEquals(expected, (Double)actual, 1e-4);
		}
	}

	/** The installer's verdict, sent as the system sends it: through the session's PendingIntent. */
	static void sendStatus(MainActivity activity, int sessionId, Intent verdict) throws PendingIntent.CanceledException {
		// FLAG_NO_CREATE finds only an existing PendingIntent with this session id as request code
		// and this action and package; with none, getBroadcast returns null and send throws.
		// FLAG_MUTABLE lets send fill in the verdict's extras.
		PendingIntent.getBroadcast(activity, sessionId, new Intent("com.syriren.almobarak.INSTALL_STATUS").setPackage(activity.getPackageName()),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(activity, 0, verdict);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickRunsFromPermissionToProcessedImageAndVideo() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		File photo = jpeg("photo.jpg", 3000, 2000, with(GPS, ExifInterface.TAG_ORIENTATION, "6",
				ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:15 10:15:30"));
		File video = new File(activity.getFilesDir(), "clip.mp4");
		// Bytes that no image decoder reads, so the item goes down the video copy path.
		Files.write(video.toPath(), "not an image".getBytes());
		// The device's decoder stands in: metadata and a frame for the copy's path.
		String copy = new File(activity.getCacheDir(), "clip.mp4").getPath();
		// The shadow serves metadata by path, so it is keyed to the copy in the cache dir, not to
		// the source.
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+37.4219-122.0840/");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DATE, "20240315T101530.000Z");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
		ShadowMediaMetadataRetriever.addFrame(copy, 1000000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));

		Recorder recorder = new Recorder();
		activity.pickMedia(recorder);
		// The permission request and the picker use codes 7301 and 7302.
		assertEquals(7301, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The permission is denied, yet the picker still opens and the items are read as picked.
		activity.onRequestPermissionsResult(7301, new String[]{"android.permission.ACCESS_MEDIA_LOCATION"}, new int[]{PackageManager.PERMISSION_DENIED});
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7302, picker.requestCode);
		ClipData clip = ClipData.newRawUri(null, Uri.fromFile(photo));
		clip.addItem(new ClipData.Item(Uri.fromFile(video)));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);

		List<Map> results = await(recorder);
		assertEquals(2, results.size());
		// Orientation 6 turns the 3000 by 2000 photo into 2000 by 3000, and its long side comes
		// back as 1600, so the width is 2000 × 1600 / 3000 ≈ 1067.
		assertImage(results.get(0), 1067, 1600, 37.4219, -122.084, "2024:03:15 10:15:30");
		Map clipResult = results.get(1);
		assertEquals("video", clipResult.get("kind"));
		assertEquals(copy, clipResult.get("path"));
		assertEquals("not an image", new String(Files.readAllBytes(new File(copy).toPath())));
		assertNear(37.4219, clipResult.get("lat"));
		assertNear(-122.084, clipResult.get("lng"));
		// The video's compact date comes back in the same colon form as an EXIF date.
		assertEquals("2024:03:15 10:15:30", clipResult.get("taken"));
		assertEquals(12345L, clipResult.get("duration_ms"));
		Bitmap thumb = BitmapFactory.decodeFile((String)clipResult.get("thumb"));
		// The 1920 by 1080 frame comes back as a 640 by 360 thumbnail, a third of each side.
		assertEquals(640, thumb.getWidth());
		assertEquals(360, thumb.getHeight());
	}

	@Test
	public void pickCancelledGivesNullAndNoPickerGivesError() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Recorder recorder = new Recorder();
		activity.pickMedia(recorder);
		// Empty arrays mean no grant, and the picker opens anyway.
		activity.onRequestPermissionsResult(7301, new String[0], new int[0]);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled picker answers success with null.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		// With activity checks on, starting an intent that nothing resolves throws, so the second
		// pick answers the no_picker error.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.pickMedia(recorder);
		activity.onRequestPermissionsResult(7301, new String[0], new int[0]);
		assertEquals(Arrays.asList(null, "error no_picker"), recorder.got);
		assertNull(activity.pendingPicker);
	}

	@Test
	public void batchLeavesOutUnreadableItemsAndAppliesVideoRules() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		File big = new File(activity.getFilesDir(), "big.mp4");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// One byte past 80 MiB.
			file.setLength(80L * 1024 * 1024 + 1);
		}
		File old = new File(activity.getFilesDir(), "old.mp4");
		Files.write(old.toPath(), new byte[]{1, 2, 3});
		String copy = new File(activity.getCacheDir(), "old.mp4").getPath();
		// A date of 1904-01-01 must give no taken value.
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DATE, "19040101T000000.000Z");
		// A duration that is not a number must give a null value, with its key kept.
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "12s");
		Recorder recorder = new Recorder();
		Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "missing.jpg"));
		// Three URIs, the first naming no file; the batch drops it, so two results come back.
		activity.processUris(Arrays.asList(missing, Uri.fromFile(big), Uri.fromFile(old)), new PickCallback(7, recorder));

		List<Map> results = await(recorder);
		assertEquals(2, results.size());
		// The oversized video is flagged, has a null path and is not copied into the cache dir.
		assertEquals(Boolean.TRUE, results.get(0).get("too_large"));
		assertTrue(results.get(0).containsKey("path"));
		assertNull(results.get(0).get("path"));
		assertFalse(new File(activity.getCacheDir(), "big.mp4").exists());
		assertEquals(copy, results.get(1).get("path"));
		assertNull(results.get(1).get("taken"));
		assertTrue(results.get(1).containsKey("duration_ms"));
		assertNull(results.get(1).get("duration_ms"));
	}

	@Test
	public void mediaUrisAreReadAsOriginalsWhenLocationAccessIsGranted() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// With this grant and the media authority, UploadTask reads the item through
		// resolveOriginalUri.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_MEDIA_LOCATION");
		File photo = jpeg("original.jpg", 100, 80, GPS);
		Uri uri = Uri.parse("content://media/external/images/media/42");
		// Only the original, with its location, is served: the plain URI can't be read.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(MediaStore.setRequireOriginal(uri), () -> {
			try {
				return new FileInputStream(photo);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		Recorder recorder = new Recorder();
		activity.processUris(Arrays.asList(uri), new PickCallback(7, recorder));
		List<Map> results = await(recorder);
		// The output file takes the URI's last segment, 42, as its name.
		assertEquals(new File(activity.getCacheDir(), "42").getPath(), results.get(0).get("path"));
		// The location comes through the original; no date tag was written, so taken is null.
		assertImage(results.get(0), 100, 80, 37.4219, -122.084, null);
	}

	@Test
	public void shareAtLaunchReachesSinkAndZeroPositionIsNone() throws Exception {
		// A position of zero on both axes must come back as no position, while the DATETIME tag
		// still gives the date.
		File photo = jpeg("zero.jpg", 400, 300, ExifInterface.TAG_GPS_LATITUDE, "0/1,0/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
				ExifInterface.TAG_GPS_LONGITUDE, "0/1,0/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "E",
				ExifInterface.TAG_DATETIME, "2023:01:02 03:04:05");
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share);
		Recorder sink = new Recorder();
		// The sink is set before setup runs the launch, so the share that starts at creation finds
		// it.
		controller.get().shareSink = sink;
		controller.setup();

		List<Map> results = await(sink);
		assertEquals(1, results.size());
		assertImage(results.get(0), 400, 300, null, null, "2023:01:02 03:04:05");
	}

	@Test
	public void shareWhileRunningReachesSink() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Recorder sink = new Recorder();
		controller.get().shareSink = sink;
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(jpeg("a.jpg", 2000, 1000, GPS)),
				Uri.fromFile(jpeg("b.jpg", 800, 600, ExifInterface.TAG_DATETIME_ORIGINAL, "2022:05:06 07:08:09"))));
		controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

		List<Map> results = await(sink);
		assertEquals(2, results.size());
		// The 2000 by 1000 photo's long side comes back as 1600, giving 1600 by 800; the 800 by
		// 600 one is unchanged.
		assertImage(results.get(0), 1600, 800, 37.4219, -122.084, null);
		assertImage(results.get(1), 800, 600, null, null, "2022:05:06 07:08:09");
	}

	@Test
	public void manifestRoutesSharesToMainActivity() {
		for (Intent share : new Intent[]{new Intent(Intent.ACTION_SEND).setType("image/jpeg"),
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4")}) {
			assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(share, 0).get(0).activityInfo.name);
		}
	}

	@Test
	public void readExifFromPathGivesPositionAndDate() throws Exception {
		// With both date tags present, the original date wins over DATETIME.
		Map full = MainActivity.readExifFromPath(jpeg("full.jpg", 64, 48, with(GPS, ExifInterface.TAG_DATETIME_ORIGINAL,
				"2024:03:15 10:15:30", ExifInterface.TAG_DATETIME, "2024:04:01 00:00:00")).getPath());
		assertNear(37.4219, full.get("lat"));
		assertNear(-122.084, full.get("lng"));
		assertEquals("2024:03:15 10:15:30", full.get("taken"));
		Map dateOnly = MainActivity.readExifFromPath(jpeg("date.jpg", 64, 48, ExifInterface.TAG_DATETIME, "2021:02:03 04:05:06").getPath());
		// A file with no position still has lat and lng keys, with null values, in that order
		// before taken.
		assertEquals(Arrays.asList("lat", "lng", "taken"), new ArrayList<>(dateOnly.keySet()));
		assertEquals(Arrays.asList(null, null, "2021:02:03 04:05:06"), new ArrayList<>(dateOnly.values()));
	}

	@Test
	public void installCommitsSessionAndReportsStatusUntilDestroyed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Recorder installed = new Recorder();
		activity.installSink = installed;
		File apk = new File(activity.getFilesDir(), "update.apk");
		// Four bytes of a ZIP header; only the session and its broadcasts are checked, not the
		// package.
		Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
		activity.installApk(apk);
		List<PackageInstaller.SessionInfo> sessions = activity.getPackageManager().getPackageInstaller().getAllSessions();
		assertEquals(1, sessions.size());
		assertEquals("com.syriren.almobarak", sessions.get(0).getAppPackageName());
		// Robolectric's own commit broadcasts with no status, which reads as a failure.
		shadowOf(Looper.getMainLooper()).idle();
		// Status 1 is STATUS_FAILURE, the receiver's default when EXTRA_STATUS is missing.
		assertEquals(1, ((Map)installed.got.get(0)).get("status"));

		int sessionId = sessions.get(0).getSessionId();
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// A pending-user-action verdict carries the confirmation intent; the receiver starts it
		// and sends nothing to the sink.
		sendStatus(activity, sessionId, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirm));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(confirm.getAction(), started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		sendStatus(activity, sessionId, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "done"));
		// Success is status 0, and Map.of compares equal to the receiver's ordered map entry by
		// entry.
		assertEquals(Map.of("status", 0, "message", "done"), installed.got.get(1));

		controller.destroy();
		// After destroy the PendingIntent still fires, but nothing more reaches the sink, so two
		// entries remain.
		sendStatus(activity, sessionId, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
		assertEquals(2, installed.got.size());
	}
}
