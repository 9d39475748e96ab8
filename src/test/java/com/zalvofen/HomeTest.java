/*
 * Drives Home's photo, more-apps and privacy actions under Robolectric, with a provider under the
 * media authority acting as the device's media store. Each test taps a button and reads the intent
 * Home starts from its shadow activity. For camera and gallery, it feeds back a result as the
 * picked or captured image would. The Editor intent is then checked for its path, Uri and request
 * code. Setup puts storage, permission and camera in place, and tests turn one off to reach a
 * failure branch.
 */
package com.zalvofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.Stick.stck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo jobs, more apps and the privacy link, through Home; the test plays only the host.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The one content Uri this provider hands out; its authority, media, is the one the provider
     * is registered under.
     */
    static final Uri MEDIA = Uri.parse("content://media/external/images/media/7");

    // The host's media store: scanning a file gives it a content Uri, whose DATA is the file's path
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The single path the provider serves; call sets it, and tests also set it directly before
         * a gallery pick.
         */
        String data;

        /**
         * Whatever the method name, the string argument is kept as the file path, and MEDIA comes
         * back under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            data = path;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MEDIA);
            return out;
        }

        /**
         * Any query gets one row holding data, so the projection must name exactly one column;
         * MatrixCursor throws for a row of another length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {data});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider media;
    private ActivityController<Home> controller;
    private Home home;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        // Each test starts on the success path: storage mounted, write permission granted and a
        // camera present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers under the media authority, so resolver calls on MEDIA reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // setup takes Home through create, start and resume; controller is kept for the recreate
        // in the camera test.
        home = (controller = Robolectric.buildActivity(Home.class).setup()).get();
        shadow = shadowOf(home);
    }

    // Taps a button and answers the activity that it starts for a result
    private Intent tapAndAnswer(int button, String action, int requestCode, Intent result) {
        home.findViewById(button).performClick();
        // Robolectric keeps started activities and activities started for a result in separate
        // queues.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // Popping the same intent from the plain queue means a later getNextStartedActivity
        // returns only what Home starts after the result, such as Editor.
        assertSame(started.intent, shadow.getNextStartedActivity());
        // Delivers the result code and data to Home's onActivityResult under the request code the
        // intent was started with.
        shadow.receiveResult(started.intent, Home.RESULT_OK, result);
        return started.intent;
    }

    @Test
    public void galleryOpensThePickedPictureInEditorUnlessItIsOnline() throws Exception {
        File jpeg = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 4 by 3 JPEG whose width is checked once Editor decodes it.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Home resolves the picked MEDIA Uri through query, so this path is what it should pass
        // on.
        media.data = jpeg.getPath();
        Intent pick = tapAndAnswer(R.id.button_gallery, Intent.ACTION_PICK, 1, new Intent().setData(MEDIA));
        assertEquals("image/*", pick.getType());
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals(jpeg.getPath(), editor.getStringExtra("selectedImagePath"));
        assertEquals(MEDIA, editor.getParcelableExtra("imageUri"));
        assertEquals(1, editor.getIntExtra("requestCode", -1));
        // Building Editor with Home's own intent shows that the path decodes: width 4 matches the
        // bitmap written above.
        ImageView image = Robolectric.buildActivity(Editor.class, editor).setup().get().findViewById(R.id.image);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // A picked path of this form is expected to be refused with the read-failed toast and no
        // Editor start.
        media.data = "/cache/http/remote.jpg";
        tapAndAnswer(R.id.button_gallery, Intent.ACTION_PICK, 1, new Intent().setData(MEDIA));
        assertEquals(home.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void galleryNeedsStorageAndAsksAgainForARefusedPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        home.findViewById(R.id.button_gallery).performClick();
        // With storage not mounted, Home shows the storage message followed by the state string,
        // and starts nothing.
        assertEquals(home.getString(R.string.external_storage_message) + Environment.MEDIA_REMOVED,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadow.getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.button_gallery).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Answering denied to Home's request should bring up the permission dialog.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_message), shadowOf(dialog).getMessage().toString());
        // Its positive button should ask again. idle runs any posted work, and a different request
        // object shows that a new request was made.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(asked, again);

        // Granting that second request goes straight on to the gallery pick.
        home.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void cameraSavesThePhotoAndOpensItInEditor() {
        // Request code 0, and null data because the camera writes to the EXTRA_OUTPUT Uri rather
        // than returning the image.
        Intent capture = tapAndAnswer(R.id.button_camera, MediaStore.ACTION_IMAGE_CAPTURE, 0, null);
        assertEquals(MEDIA, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Home handed its file to the provider's call, so data holds that path; the file is
        // expected in the public Pictures folder.
        File photo = new File(media.data);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertEquals(home.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
        // The first broadcast should be a media scan naming the same file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getPath(), editor.getStringExtra("selectedImagePath"));
        assertEquals(0, editor.getIntExtra("requestCode", -1));

        // Home is recreated while the camera app is open
        home.findViewById(R.id.button_camera).performClick();
        // Discards the capture intent so that the next read finds Editor's.
        shadow.getNextStartedActivity();
        // The recreated Home gets only the request code and RESULT_OK, yet must start Editor with
        // the file made before recreation.
        shadow = shadowOf(home = controller.recreate().get());
        home.onActivityResult(0, Home.RESULT_OK, null);
        assertEquals(media.data, shadow.getNextStartedActivity().getStringExtra("selectedImagePath"));

        // Without the camera feature, Home only shows the noCamera toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        home.findViewById(R.id.button_camera).performClick();
        assertEquals(home.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void moreAppsSearchesThePublisherWhenOnlineAndPrivacyLinkOpensThePolicy() {
        home.findViewById(R.id.button_more_apps).performClick();
        Intent search = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Online, more apps opens a market search for the publisher's apps.
        assertEquals(Uri.parse("market://search?q=pub:Zalvofen"), search.getData());
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(home.getString(R.string.privacyUrl)), browser.getData());

        // Offline, the same tap only shows the noNetwork toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.button_more_apps).performClick();
        assertEquals(home.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }
}
