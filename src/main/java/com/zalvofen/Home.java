/*
 * Runs the home screen. A four-second loading cover comes first, then the start interstitial, the
 * camera, gallery and more-apps buttons, and a request to the ad helper for native ads. On a click
 * the code checks storage state, camera presence and, on API 23 and up, the storage write
 * permission; the camera flag records which button asked, so the permission callback resumes the
 * right action. Camera and gallery results arrive in onActivityResult, which puts a file path in
 * _SelectedImagePath and passes path, URI and request code to Editor. Native ads return through
 * nativeLoaded or nativeFailed; on success a looping pager is filled and auto-scrolled by a
 * self-reposting Handler callback, which a touch or onDestroy stops.
 */
package com.zalvofen;

import CustomComponents.NativeAdsAdapter;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Stick.stck.R;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

import java.io.File;

public class Home extends Activity implements View.OnClickListener,  AdHelper.AdsListener {

    /**
     * Set by onBackPressed and reset in onCreate; the loading timer's onFinish reads it and
     * reveals nothing once back has been pressed.
     */
    boolean backPressed = false;

    /**
     * One request code serves every storage permission request, from both camera and gallery;
     * onRequestPermissionsResult tells them apart only by the camera flag.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 101;

    // The image chosen from the gallery
    private Uri _ChosenImageUri;

    // The image path
    private String _SelectedImagePath;

    // Home screen buttons
    private ImageView _CameraButton, _GalleryButton, _MoreAppsButton;

    // Animations
    private Animation _AnimationPopLogo, _AnimationPopLogo1;
    /**
     * _AnimationPop1 is reloaded with the click animation on every click, so after the first click
     * it no longer holds the entrance animation.
     */
    private Animation _AnimationPop1, _AnimationPop2, _AnimationPop3;

    LoopRecyclerViewPager mRecyclerView;
    TextView privacyPolicyTextView;
    /**
     * animateCallback and animateLoopHandler drive the ad auto-scroll together; a null handler
     * means no loop is running, which animateNative checks before it starts one.
     */
    Runnable    animateCallback;
    Handler animateLoopHandler;
    /**
     * Created and started in setLoading and cancelled in onDestroy, so setLoading must run in
     * onCreate before the activity can be destroyed.
     */
    CountDownTimer timer;

    /*
     * Shows the loading screen, then the start ad, the buttons and the native ads
     */
    public void setLoading(){
        // Swallow clicks while loading
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The interval and the total are both 4000 ms, so onTick has nothing to do and onFinish
        // fires once, about four seconds after start.
        timer = new CountDownTimer(4000, 4000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // After a back press the exit interstitial is showing, so the start ad, the
                // buttons and the native ad request are all skipped.
                if(!backPressed) {
                    AdHelper.getInstance(Home.this).showStartInterstitial();
                    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                    findViewById(R.id.nativeProgress).setVisibility(View.VISIBLE);
                    // The ad count comes from the nativeNo integer resource; this activity is
                    // passed as the listener, and the helper answers through nativeLoaded or
                    // nativeFailed.
                    AdHelper.getInstance(Home.this).initializeNativeAds(getResources().getInteger(R.integer.nativeNo), Home.this);
                }
            }
        };
        timer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        backPressed = false;
        // The camera's file path outlives a recreation while the camera app is open
        if (savedInstanceState != null) _SelectedImagePath = savedInstanceState.getString("selectedImagePath");
        // Loading starts here, about four seconds before setLoading's timer calls
        // showStartInterstitial.
        AdHelper.getInstance(this).loadStartInterstitial();
        // init must find the buttons before setClickListeners and setAnimations use them; run in
        // another order, those calls would meet null fields.
        init();
        setClickListeners();
        setAnimations();
        setLoading();
        adjustPrivacyPolicyText();
    }

    /*
     * Initialises the variables
     */
    private void init() {
        _CameraButton = findViewById(R.id.button_camera);
        _GalleryButton = findViewById(R.id.button_gallery);
        _MoreAppsButton = findViewById(R.id.button_more_apps);
    }

    /*
     * Listen to clicks
     */
    private void setClickListeners() {
        _CameraButton.setOnClickListener(this);
        _GalleryButton.setOnClickListener(this);
        _MoreAppsButton.setOnClickListener(this);
    }

    /*
     * Start the pop animations on the buttons
     */
    private void setAnimations() {
        // Init
        _AnimationPop1 = AnimationUtils.loadAnimation(this,
                R.anim.animation_pop);

        _AnimationPop2 = AnimationUtils.loadAnimation(this,
                R.anim.animation_pop);

        _AnimationPop3 = AnimationUtils.loadAnimation(this,
                R.anim.animation_pop);

        _AnimationPopLogo = AnimationUtils.loadAnimation(this,
                R.anim.animation_pop_logo);
        _AnimationPopLogo1 = AnimationUtils.loadAnimation(this,
                R.anim.animation_pop_logo);

        // Start

        _AnimationPop1.setStartOffset(250);
        // The start offsets stagger the entrance: gallery at 250 ms, camera at 375 ms, more apps
        // at 438 ms.
        _GalleryButton.startAnimation(_AnimationPop1);

        _AnimationPopLogo1.setStartOffset(200);

        _AnimationPop2.setStartOffset(375);
        _CameraButton.startAnimation(_AnimationPop2);

        _AnimationPop3.setStartOffset(438);
        _MoreAppsButton.startAnimation(_AnimationPop3);

    }

    /*
     * Handle clicks on every specific view
     */
    @Override
     public void onClick(View v) {

        // Get the animation
        _AnimationPop1 = AnimationUtils.loadAnimation(this,
                R.anim.animation_click_pop);

        // Get external storage state
        String SDCardState = Environment.getExternalStorageState();

        // List
        switch (v.getId()) {

            // Gallery
            case R.id.button_gallery: {
                _GalleryButton.startAnimation(_AnimationPop1);
                // The gallery needs mounted external storage; otherwise the dialog shows the
                // message with the raw state string appended, such as "unmounted".
                if (SDCardState.equals(Environment.MEDIA_MOUNTED)) {
                    // Runtime permissions apply from API 23 on, so the check runs only above
                    // LOLLIPOP_MR1 (API 22); older devices open the gallery directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (!checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            requestForSpecificPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_CODE);
                            // The flag is set after the request call, but the permission result
                            // arrives later and asynchronously, so onRequestPermissionsResult
                            // still finds false here.
                            camera = false;
                        } else {
                            openGallery();
                        }
                    } else {
                        openGallery();
                    }

                } else {
                    new AlertDialog.Builder(this).setMessage(
                            getString(R.string.external_storage_message) + SDCardState).setCancelable(
                            true).create().show();

                }

                break;

            }

            // Camera
            case R.id.button_camera: {
                _CameraButton.startAnimation(_AnimationPop1);

                // Without the camera feature only a toast appears and no permission is requested.
                if (hasCamera(this)) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (!checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // Write permission is checked because startCamera gives the camera app
                            // a file created by Helper.createImageFile; camera = true sends a
                            // grant back to startCamera.
                            requestForCameraPermission();
                            camera = true;
                        } else {
                            startCamera();
                        }
                    } else {
                        startCamera();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
                }

                break;
            }

            // More Apps
            case R.id.button_more_apps: {

                _MoreAppsButton.startAnimation(_AnimationPop1);
                if (isOnline(Home.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: URI opens a store search for the publisher named in the
                    // moreAppsNalog string resource.
                    intent.setData(Uri.parse("market://search?q=pub:"
                            + getString(R.string.moreAppsNalog)));
                    startActivity(intent);
                } else {
                    Toast.makeText(Home.this,
                            getResources().getString(R.string.noNetwork),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is no network, so the null test must come
     * first.
     */
    public static boolean isOnline(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    /*
     * Open the gallery to pick an image
     */
    public void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        // Request code 1 marks a gallery pick in onActivityResult, and Editor receives it as
        // requestCode.
        startActivityForResult(photoPickerIntent, 1);

    }

    /*
     * Start the camera to take photos
     */
    private void startCamera() {
        final Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        // The path is stored before launch because onActivityResult's camera branch never reads
        // the result intent; it relies on this field alone, and onSaveInstanceState keeps it if
        // the activity is recreated meanwhile.
        File f = Helper.createImageFile();
        _SelectedImagePath = f.getAbsolutePath();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        // Request code 0 marks a camera capture and is forwarded to Editor by saveToStorage.
        startActivityForResult(cameraIntent, 0);
    }

    /*
     * Show saved message, add to gallery and open the editor
     */
    public void saveToStorage(int code) {
        Toast.makeText(
                getApplicationContext(),
                getResources().getString(R.string.messageSaved),
                Toast.LENGTH_LONG).show();

        // The media scan broadcast adds the new photo file to MediaStore, which makes it visible
        // to gallery apps.
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(_SelectedImagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        Intent i = new Intent(Home.this, Editor.class);
        i.putExtra("selectedImagePath", _SelectedImagePath);
        i.putExtra("imageUri", _ChosenImageUri);
        i.putExtra("requestCode", code);

        startActivity(i);

    }

    /*
     * Choose image by picker or camera onActivityResult
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so _SelectedImagePath keeps the camera file
        // path set before launch even when no photo was taken.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Call gallery and get selected image
                case 1:
                    _ChosenImageUri = data.getData();

                    try {

                        // A failure while resolving the path is logged, and the user gets the same
                        // toast as for a refused image.
                        _SelectedImagePath = getPath(_ChosenImageUri);

                        // Paths containing "http" are refused with a toast; any other path opens
                        // Editor with the path, the request code and the picked URI.
                        if (!checkIfImageIsURL(_SelectedImagePath)) {

                            Intent i = new Intent(Home.this, Editor.class);
                            i.putExtra("selectedImagePath", _SelectedImagePath);
                            i.putExtra("requestCode", requestCode);
                            i.putExtra("imageUri", _ChosenImageUri);

                            startActivity(i);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.read_from_gallery_failed),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this,
                                getString(R.string.read_from_gallery_failed),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                // Call camera and get taken image
                case 0:
                    // Permission is checked again because it can be revoked while the camera app
                    // runs; if it is missing, onRequestPermissionsResult then starts the camera or
                    // the gallery according to the camera flag.
                    if(checkIfAlreadyhavePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        saveToStorage(requestCode);
                    else
                        requestForCameraPermission();
                    break;
            }
        }
    }

    private boolean checkIfAlreadyhavePermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the last storage request came from the camera button and false when it came from
     * the gallery; read by onRequestPermissionsResult and by the permission dialog.
     */
    public boolean camera;

    /**
     * Requests only the storage write permission under the shared code, the same request that the
     * gallery path makes through requestForSpecificPermission.
     */
    private void requestForCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
    }

    private void requestForSpecificPermission(String permisson, int code) {
        ActivityCompat.requestPermissions(this, new String[]{permisson}, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (camera) startCamera();
                    else openGallery();
                } else {
                    showPermissionDialog(getString(R.string.permission_message));
                }
                break;
            }
            default: {
                // Codes other than the storage code are passed on to the framework's handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /*
     * Get the image path
     */
    public String getPath(Uri uri) {
        // Queries the content URI for the DATA column and returns the first row's value, a file
        // path for MediaStore images. managedQuery ties the cursor to this activity's lifecycle,
        // and any exception reaches the catch in onActivityResult.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /*
     * Check if the selected image is an url
     */
    protected boolean checkIfImageIsURL(String imagePath) {
        // Matches by substring, so a path containing "http" anywhere counts as a URL.
        return imagePath.contains("http");
    }

    /*
     * Checks if the device has a camera
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onStop() {
        // The ad helper is told before super.onStop runs.
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including returns from Editor and the camera app.
        AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);
    }


    @Override
    public void onBackPressed() {
        // super is never called, so back does not finish the activity here; it only sets the flag
        // and shows the exit interstitial.
        backPressed = true;
        AdHelper.getInstance(this).showAppExitInterstitial();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back when the activity is recreated.
        outState.putString("selectedImagePath", _SelectedImagePath);
    }

    @Override
    protected void onDestroy() {
        // Stops the loading timer and the native ads' scrolling, which would act on this dead screen
        timer.cancel();
        // The handler is null when auto-scroll never started or a touch has already stopped it.
        if (animateLoopHandler != null)
            animateLoopHandler.removeCallbacks(animateCallback);
        super.onDestroy();
    }

    /**
     * Both branches of the Yes button request the same write permission under the shared code, so
     * the answer returns to onRequestPermissionsResult, where the camera flag still picks the
     * action.
     */
    public void showPermissionDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_title));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.permission_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (camera) {
                    requestForSpecificPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    requestForCameraPermission();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.permission_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void adjustPrivacyPolicyText() {
        privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.privacyUrl);
                // An empty URL resource makes the click do nothing; exceptions from startActivity,
                // such as ActivityNotFoundException when no app handles the URL, are swallowed.
                if (url == null || url.length() <= 0) return;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Called from nativeLoaded. The first call configures the pager and fades it in; later calls
     * only replace the adapter with the helper's current ads. Both paths end by starting
     * auto-scroll, which animateNative skips if a loop is already running.
     */
    private void nativeAdsSetup() {
        mRecyclerView = findViewById(R.id.native_view);

        if (mRecyclerView.getAdapter() == null) {
            LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setTriggerOffset(0.1f);
            mRecyclerView.setFlingFactor(0.1f);
            mRecyclerView.setLayoutManager(layout);
            mRecyclerView.setAdapter(new NativeAdsAdapter(this, AdHelper.getInstance(this).getNativeAds()));
            mRecyclerView.setSinglePageFling(false);
            // Stop auto-scrolling once the user touches the ads
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the pager still handle the touch; nulling the handler
                    // allows a later animateNative call to start a new loop.
                    if (animateLoopHandler != null)
                        animateLoopHandler.removeCallbacks(animateCallback);
                    animateLoopHandler = null;
                    return false;
                }
            });

            findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
            // Fades the pager's alpha to 1 over 1000 ms and sets it VISIBLE only when the fade
            // ends.
            findViewById(R.id.native_view).animate().alpha(1.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    findViewById(R.id.native_view).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();

        } else {
            mRecyclerView.setAdapter(new NativeAdsAdapter(this, AdHelper.getInstance(this).getNativeAds()));
        }
        animateNative(getResources().getInteger(R.integer.nativeScrollTime));
    }

    /*
     * Scrolls the native ads one item forward at a fixed interval
     */
    public void animateNative(final long scrollItemTimeInMillisec) {
        if (animateLoopHandler == null) {
            animateCallback = new Runnable() {
                @Override
                public void run() {
                    // The next position wraps with modulo: at position 4 of 5 items, (4 + 1) % 5 =
                    // 0 returns to the first ad.
                    mRecyclerView.smoothScrollToPosition((mRecyclerView.getCurrentPosition() + 1) % mRecyclerView.getAdapter().getItemCount());
                    // Reposts itself, so scrolling repeats until the touch listener or onDestroy
                    // removes the pending callback.
                    animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
                }
            };
            // The no-argument Handler binds to the calling thread's looper, and the first scroll
            // happens one interval after this call rather than right away.
            animateLoopHandler = new Handler();
            animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
        }
    }

    @Override
    public void nativeLoaded() {
        nativeAdsSetup();
        // After native ads load, an AdMob banner is added to adsdkContent; on failure nativeFailed
        // adds the helper's other banner instead.
        AdHelper.getInstance(this).addAdMobBanner(findViewById(R.id.adsdkContent));
    }

    @Override
    public void nativeFailed() {
        AdHelper.getInstance(this).addBanner(findViewById(R.id.adsdkContent));
    }
}
