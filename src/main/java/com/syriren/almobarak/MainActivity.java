/*
 * Hosts the app's media import and self-install paths. A pick starts at pickMedia, which stores
 * the caller's PickerResult in pendingPicker. It may first ask for ACCESS_MEDIA_LOCATION (request
 * 7301) and then launches a chooser from openPicker (request 7302). onActivityResult collects the
 * chosen URIs and hands them to processUris, as are URIs from SEND or SEND_MULTIPLE shares seen in
 * onCreate or onNewIntent; processUris runs an UploadTask on a new thread. compressImageFromUri,
 * copyVideoFromUri and readVideoMetadata turn a content URI into a local file plus a map of kind,
 * path, lat, lng, taken and, for video, duration and thumbnail. installApk streams an APK into a
 * PackageInstaller session whose result arrives by broadcast to installReceiver, which is
 * registered on first use and unregistered in onDestroy.
 */
package com.syriren.almobarak;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ReceiverCompat;
import unnamed.MatchGroups;
import unnamed.RegexMatch;
import unnamed.Lists;
import unnamed.InstallStatusReceiver;
import unnamed.PickerResult;
import unnamed.KeyValue;
import unnamed.PickCallback;
import unnamed.EmptyList;
import unnamed.StreamUtil;
import unnamed.CloseUtil;
import unnamed.SessionParamsHelper;
import unnamed.UriListCallback;
import unnamed.Strings;
import unnamed.Sink;
import unnamed.NumberStrings;
import unnamed.MapBuilder;
import unnamed.StringUtils;
import unnamed.BaseActivity;
import unnamed.CollectionUtil;
import unnamed.UploadTask;

public final class MainActivity extends BaseActivity {
	public Sink shareSink;
	public Sink installSink;
	/**
	 * Holds the one outstanding pick request; it is cleared before its answer is delivered, so
	 * each request is answered at most once.
	 */
	public PickerResult pendingPicker;
	public static final int NONE = 0;
	public boolean pending;
	/**
	 * Created and registered lazily by installApk and reused by later installs until onDestroy
	 * unregisters it.
	 */
	public InstallStatusReceiver installReceiver;
	
	/**
	 * A fix of exactly (0, 0) counts as no location, so lat and lng are always both null or both
	 * set; taken falls back from DateTimeOriginal to DateTime and may still be null.
	 */
	public static Map readExifFromPath(String path) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		float[] latLong = new float[2];
		boolean hasLatLng = exif.getLatLong(latLong) && (latLong[0] != 0.0f || latLong[1] != 0.0f);
		KeyValue lat = new KeyValue("lat", hasLatLng ? Double.valueOf(latLong[0]) : null);
		KeyValue lng = new KeyValue("lng", hasLatLng ? Double.valueOf(latLong[1]) : null);
		String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		taken = taken == null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : taken;
		return MapBuilder.mapOf(lat, lng, new KeyValue("taken", taken));
	}

	/**
	 * A null intent or any other action yields false.
	 */
	public static boolean isShareIntent(Intent intent) {
		return Strings.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND") || Strings.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND_MULTIPLE");
	}

	/**
	 * Checked exceptions from the file or session propagate; on any throwable the open streams and
	 * the session are closed through closeFinally before rethrowing.
	 */
	public final void installApk(File file) throws IOException {
		PackageInstaller packageInstaller = this.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(this.getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			SessionParamsHelper.configure(params);
		}
		int sessionId = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionId);
		try {
			InputStream input = new FileInputStream(file);
			try {
				// Offset 0 and the file's full length tell the session how many bytes to expect.
				OutputStream output = session.openWrite("diwan.apk", 0L, file.length());
				try {
					StreamUtil.copy(input, output);
					// fsync flushes the written bytes to the session before the stream is closed
					// and the session committed.
					session.fsync(output);
				} catch (Throwable e) {
					CloseUtil.closeFinally(output, e);
					throw e;
				}
				output.close();
			} catch (Throwable e) {
				CloseUtil.closeFinally(input, e);
				throw e;
			}
			input.close();
			if (this.installReceiver == null) {
				this.installReceiver = new InstallStatusReceiver(2, this);
				IntentFilter intentFilter = new IntentFilter("com.syriren.almobarak.INSTALL_STATUS");
				// API 33 and later take the ReceiverCompat path; older versions register directly
				// on the activity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ReceiverCompat.register(this, this.installReceiver, intentFilter);
				} else {
					this.registerReceiver(this.installReceiver, intentFilter);
				}
			}
			// setPackage keeps the status broadcast inside this app.
			Intent intent = new Intent("com.syriren.almobarak.INSTALL_STATUS").setPackage(this.getPackageName());
			// The session id is the request code, so each session gets its own PendingIntent.
			// FLAG_MUTABLE is needed on API 31+ because the installer adds its status extras to
			// this intent.
			session.commit(PendingIntent.getBroadcast(this, sessionId, intent,
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
		} catch (Throwable e) {
			CloseUtil.closeFinally(session, e);
			throw e;
		}
		session.close();
	}

	@Override
	public final void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Only the picker request is handled; other request codes fall through to the base class
		// only.
		if (request == 7302) {
			PickerResult pendingPicker = this.pendingPicker;
			if (pendingPicker != null) {
				this.pendingPicker = null;
				ArrayList<Uri> out = new ArrayList<Uri>();
				// With multiple selection, results arrive in ClipData; a single
				// pick may arrive only through getData.
				if (result == RESULT_OK && data != null) {
					ClipData clip = data.getClipData();
					if (clip != null) {
						int count = clip.getItemCount();
						for (int i = 0; i < count; i++) {
							out.add(clip.getItemAt(i).getUri());
						}
					} else {
						Uri uri = data.getData();
						if (uri != null) {
							out.add(uri);
						}
					}
				}
				// Cancellation, a null result intent or an empty selection all answer
				// success(null) right away without starting the worker thread.
				if (out.isEmpty()) {
					pendingPicker.success(null);
					return;
				}
				this.processUris(out, new PickCallback(7, pendingPicker));
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A share that launches the app is handled as one that arrives while it runs.
		if (MainActivity.isShareIntent(this.getIntent())) {
			this.handleShareIntent(this.getIntent(), new PickCallback(6, this));
		}
	}

	@Override
	public final void onDestroy() {
		if (this.installReceiver != null) {
			// Pairs with the lazy registration in installApk so the receiver does not outlive the
			// activity.
			this.unregisterReceiver(this.installReceiver);
		}
		this.installReceiver = null;
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is used directly, since getIntent still returns the launch intent here.
		if (MainActivity.isShareIntent(intent)) {
			this.handleShareIntent(intent, new PickCallback(6, this));
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The picker opens whether or not the permission was granted; openPicker checks the grant
		// again to choose which intent to send.
		if (requestCode == 7301) {
			this.openPicker();
		}
	}

	public final void pickMedia(PickerResult result) {
		// Stored first because both branches end in openPicker and onActivityResult, which read
		// this field.
		this.pendingPicker = result;
		// Without media location access it is asked for first; the answer opens the picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			this.requestPermissions(new String[]{"android.permission.ACCESS_MEDIA_LOCATION"}, 7301);
		} else {
			this.openPicker();
		}
	}

	public final void openPicker() {
		// The system photo picker is only used on API 33+ when media location access is not granted.
		boolean useGetContent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
		Intent intent;
		if (useGetContent) {
			intent = new Intent("android.intent.action.GET_CONTENT").setType("*/*")
					.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"})
					.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
					.addCategory("android.intent.category.OPENABLE");
		} else {
			intent = new Intent("android.provider.action.PICK_IMAGES")
					.putExtra("android.provider.extra.PICK_IMAGES_MAX", MediaStore.getPickImagesMaxLimit());
		}
		try {
			this.startActivityForResult(intent, 7302);
		}
		catch (Exception e) {
			// Starting fails when no activity handles the intent; the waiting caller gets a
			// no_picker error and the field is cleared, so no later result can answer it again.
			if (this.pendingPicker != null) {
				this.pendingPicker.error("no_picker", e.getMessage(), null);
			}
			this.pendingPicker = null;
		}
	}

	public final Uri resolveOriginalUri(Uri uri) {
		// Without API 29+ and the media location grant, the URI is returned as given.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || this.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			return uri;
		}
		try {
			Uri mediaUri;
			// Document-provider URIs are first mapped to their MediaStore URI; any other
			// authority, or a failed mapping, keeps the input.
			if (!Strings.areEqual(uri.getAuthority(), "com.android.providers.media.documents")
					|| (mediaUri = MediaStore.getMediaUri(this, uri)) == null) {
				mediaUri = uri;
			}
			// Only MediaStore URIs can carry the require-original flag, so anything else is
			// returned unchanged.
			if (!Strings.areEqual(mediaUri.getAuthority(), "media")) {
				return uri;
			}
			Uri original = MediaStore.setRequireOriginal(mediaUri);
			// Opening the stream verifies that the original (with location) is accessible.
			InputStream stream = this.getContentResolver().openInputStream(original);
			if (stream != null) {
				stream.close();
			}
			return original;
		}
		catch (Exception e) {
			return uri;
		}
	}

	/**
	 * The source is opened three times (EXIF, bounds, decode) because a content stream cannot be
	 * rewound. It returns null when the size cannot be read, a stream is missing or decoding
	 * fails.
	 */
	public final Map compressImageFromUri(Uri src, File dest) {
		try {
			InputStream exifStream = this.getContentResolver().openInputStream(src);
			ExifInterface exif;
			if (exifStream != null) {
				try {
					exif = new ExifInterface(exifStream);
				} catch (Throwable e) {
					CloseUtil.closeFinally(exifStream, e);
					throw e;
				}
				exifStream.close();
			} else {
				exif = null;
			}
			float[] latLonArr = new float[2];
			boolean hasLatLng = exif != null && exif.getLatLong(latLonArr) && (latLonArr[0] != 0.0f || latLonArr[1] != 0.0f);
			String taken = exif != null ? exif.getAttribute("DateTimeOriginal") : null;
			if (taken == null) {
				taken = exif != null ? exif.getAttribute("DateTime") : null;
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream boundsStream = this.getContentResolver().openInputStream(src);
			if (boundsStream != null) {
				try {
					BitmapFactory.decodeStream(boundsStream, null, bounds);
				} catch (Throwable e) {
					CloseUtil.closeFinally(boundsStream, e);
					throw e;
				}
				boundsStream.close();
			}
			// Unreadable or non-image data stops here before any full decode.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			// Largest power-of-two sample size that keeps the longer side at least 1600 px.
			int sample = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) {
				sample *= 2;
			}
			InputStream sampleStream = this.getContentResolver().openInputStream(src);
			if (sampleStream == null) {
				return null;
			}
			Bitmap bmp;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				bmp = BitmapFactory.decodeStream(sampleStream, null, options);
			} catch (Throwable e) {
				CloseUtil.closeFinally(sampleStream, e);
				throw e;
			}
			sampleStream.close();
			if (bmp == null) {
				return null;
			}
			// Never upscales. For example, a 6000x4000 source samples at 2 to 3000x2000, then
			// scales by 1600/3000 to about 1600x1067, while a 1200x900 source keeps sample 1 and
			// scale 1.0.
			float scale = Math.min(1.0f, 1600.0f / Math.max(bmp.getWidth(), bmp.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Only orientations 6, 3 and 8 rotate; every other value, including the mirrored ones,
			// leaves the scaled image unrotated.
			Integer orientation = exif != null ? exif.getAttributeInt("Orientation", 1) : null;
			if (orientation != null && orientation.intValue() == 6) {
				matrix.postRotate(90.0f);
			} else if (orientation != null && orientation.intValue() == 3) {
				matrix.postRotate(180.0f);
			} else if (orientation != null && orientation.intValue() == 8) {
				matrix.postRotate(270.0f);
			}
			// createBitmap shifts the transformed bounds back to the origin, so rotating about
			// (0,0) needs no extra translate.
			Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			FileOutputStream out = new FileOutputStream(dest);
			try {
				// Overwrites dest with quality-88 JPEG data.
				rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 88, out);
			} catch (Throwable e) {
				CloseUtil.closeFinally(out, e);
				throw e;
			}
			out.close();
			return MapBuilder.mapOf(new KeyValue("kind", "image"), new KeyValue("path", dest.getPath()), new KeyValue("lat", hasLatLng ? Double.valueOf(latLonArr[0]) : null), new KeyValue("lng", hasLatLng ? Double.valueOf(latLonArr[1]) : null), new KeyValue("taken", taken));
		} catch (Throwable e) {
			// sneakyThrow lets the IOException reach the caller unwrapped although this method
			// declares none.
			throw sneakyThrow(e);
		}
	}

	public final void handleShareIntent(Intent intent, UriListCallback callback) {
		List uris = EmptyList.INSTANCE;
		// SEND reads one EXTRA_STREAM; every other action, here SEND_MULTIPLE, reads the list. A
		// missing extra leaves the empty list, which is still passed on.
		if (Strings.areEqual(intent.getAction(), "android.intent.action.SEND")) {
			Parcelable single = intent.getParcelableExtra("android.intent.extra.STREAM");
			if (single != null) {
				uris = Lists.listOf(single);
			}
		} else {
			ArrayList multiple = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
			if (multiple != null) {
				uris = multiple;
			}
		}
		this.processUris(uris, callback);
	}

	public final void processUris(List uris, UriListCallback callback) {
		// The authority of the first URI and the permission state are taken on the calling thread
		// before the worker starts; an empty list gives a null authority.
		Uri first = (Uri)CollectionUtil.firstOrNull(uris);
		String authority = first != null ? first.getAuthority() : null;
		boolean hasMediaPerm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED;
		new Thread(new UploadTask(this, uris, callback, authority, hasMediaPerm)).start();
	}

	public final Map copyVideoFromUri(Uri src, File dest) {
		try {
			AssetFileDescriptor descriptor = this.getContentResolver().openAssetFileDescriptor(src, "r");
			long size;
			if (descriptor != null) {
				try {
					// A missing descriptor or an unknown length gives -1, which passes the size
					// check and copies anyway.
					size = descriptor.getLength();
				} catch (Throwable e) {
					CloseUtil.closeFinally(descriptor, e);
					throw e;
				}
				descriptor.close();
			} else {
				size = -1L;
			}
			// Files larger than 83886080 bytes are not copied; the map carries a null path and
			// too_large instead.
			if (size > 83886080L) {
				return MapBuilder.mapOf(new KeyValue("kind", "video"), new KeyValue("path", null), new KeyValue("too_large", Boolean.TRUE));
			}
			InputStream ips = this.getContentResolver().openInputStream(src);
			if (ips == null) {
				return null;
			}
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(dest);
				try {
					StreamUtil.copy(ips, fileOutputStream);
				} catch (Throwable e) {
					CloseUtil.closeFinally(fileOutputStream, e);
					throw e;
				}
				fileOutputStream.close();
			} catch (Throwable e) {
				CloseUtil.closeFinally(ips, e);
				throw e;
			}
			ips.close();
			Map video = MapBuilder.mapOf(new KeyValue("kind", "video"), new KeyValue("path", dest.getPath()));
			// Metadata is read from the local copy, not the source URI, and added to the kind and
			// path entries.
			return MapBuilder.plus(video, this.readVideoMetadata(dest.getPath()));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final Map readVideoMetadata(String path) throws IOException {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			// Matches a signed latitude followed by a signed longitude at the start of the
			// location string; for example, "+12.5-034.25/" gives groups "+12.5" and "-034.25".
			Pattern locPattern = Pattern.compile("^([+-][0-9]+(?:[.][0-9]+)?)([+-][0-9]+(?:[.][0-9]+)?)");
			String loc = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
			if (loc == null) {
				loc = "";
			}
			Matcher locMatcher = locPattern.matcher(loc);
			RegexMatch locM = locMatcher.find(0) ? new RegexMatch(locMatcher, loc) : null;
			// Turns a YYYYMMDDTHHMMSS prefix into YYYY:MM:DD HH:MM:SS, the same layout as the EXIF
			// dates in the image path.
			Pattern datePattern = Pattern.compile("^([0-9]{4})([0-9]{2})([0-9]{2})T([0-9]{2})([0-9]{2})([0-9]{2})");
			String date = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (date == null) {
				date = "";
			}
			Matcher dateMatcher = datePattern.matcher(date);
			RegexMatch dateM = dateMatcher.find(0) ? new RegexMatch(dateMatcher, date) : null;
			// The sync frame nearest one second in; a null frame leaves thumb null.
			Bitmap frame = mmr.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			String thumbPath;
			if (frame == null) {
				thumbPath = null;
			} else {
				// Caps the longer side at 640 without upscaling, for example 1920x1080 to 640x360;
				// Math.max(1, …) keeps extreme aspect ratios from giving a zero dimension.
				float scale = Math.min(1.0f, 640.0f / Math.max(frame.getWidth(), frame.getHeight()));
				Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, (int)(frame.getWidth() * scale)),
						Math.max(1, (int)(frame.getHeight() * scale)), true);
				// Named after the video's file name in the cache directory, so a later video with
				// the same name overwrites this thumbnail.
				File file = new File(this.getCacheDir(), "thumb_" + new File(path).getName() + ".jpg");
				FileOutputStream out = new FileOutputStream(file);
				try {
					scaled.compress(Bitmap.CompressFormat.JPEG, 82, out);
				} catch (Throwable e) {
					CloseUtil.closeFinally(out, e);
					throw e;
				}
				out.close();
				thumbPath = file.getPath();
			}
			Double lat = null;
			if (locM != null) {
				String value = locM.getGroupValues().get(1);
				if (value != null) {
					try {
						// The validity check and the catch both map an unparsable group to null
						// rather than failing the whole read.
						lat = NumberStrings.isValidDouble(value) ? Double.valueOf(Double.parseDouble(value)) : null;
					} catch (NumberFormatException e) {
						lat = null;
					}
				}
			}
			Double lng = null;
			if (locM != null) {
				String value = locM.getGroupValues().get(2);
				if (value != null) {
					try {
						lng = NumberStrings.isValidDouble(value) ? Double.valueOf(Double.parseDouble(value)) : null;
					} catch (NumberFormatException e) {
						lng = null;
					}
				}
			}
			String taken;
			if (dateM != null) {
				MatchGroups dateGroups = dateM.getGroupValues();
				taken = dateGroups.get(1) + ":" + dateGroups.get(2) + ":" + dateGroups.get(3) + " " + dateGroups.get(4) + ":" + dateGroups.get(5) + ":" + dateGroups.get(6);
				// Dates in 1904 are treated as unset.
				if (StringUtils.startsWith(taken, "1904", false)) {
					taken = null;
				}
			} else {
				taken = null;
			}
			String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration arrives as a millisecond string; non-numeric text becomes null.
			Long durationMs = duration != null ? StringUtils.toLongOrNull(duration) : null;
			return MapBuilder.mapOf(new KeyValue("lat", lat), new KeyValue("lng", lng), new KeyValue("taken", taken), new KeyValue("duration_ms", durationMs), new KeyValue("thumb", thumbPath));
		}
		finally {
			// Releases the native retriever even when writing the thumbnail throws.
			mmr.release();
		}
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked at run time, so the original throwable is
		// thrown as is and the declared return is never reached.
		throw (T) thrown;
	}
}
