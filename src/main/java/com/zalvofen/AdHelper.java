package com.zalvofen;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import adnetwork.AdNetwork;

/**
 * The app's ads from the ad network: the start and exit interstitials, native ads and banners.
 * One helper serves the app, working with the activity last given to getInstance.
 */
public class AdHelper {

    // For onReload: load the exit interstitial only
    public static final int EXIT_AD_ONLY = 1;

    public interface AdsListener {
        void nativeLoaded();

        void nativeFailed();
    }

    private static AdHelper instance;

    private Activity activity;
    private AdNetwork.Interstitial startInterstitial, exitInterstitial, showing;
    private List<AdNetwork.NativeAd> nativeAds = new ArrayList<AdNetwork.NativeAd>();

    public static AdHelper getInstance(Context context) {
        if (instance == null) instance = new AdHelper();
        instance.activity = (Activity) context;
        return instance;
    }

    private void loadInterstitial(final boolean start) {
        AdNetwork.loadInterstitial(activity, new AdNetwork.Callback<AdNetwork.Interstitial>() {
            @Override
            public void onResult(AdNetwork.Interstitial ad) {
                if (start) startInterstitial = ad;
                else exitInterstitial = ad;
            }
        });
    }

    private void show(AdNetwork.Interstitial ad, Runnable onClosed) {
        showing = ad;
        ad.show(activity, onClosed);
    }

    public void loadStartInterstitial() {
        startInterstitial = null;
        loadInterstitial(true);
    }

    // Shows the start interstitial if it has arrived by now
    public void showStartInterstitial() {
        if (startInterstitial != null) show(startInterstitial, null);
        startInterstitial = null;
    }

    public void initializeNativeAds(int count, final AdsListener listener) {
        AdNetwork.loadNativeAds(activity, count, new AdNetwork.Callback<List<AdNetwork.NativeAd>>() {
            @Override
            public void onResult(List<AdNetwork.NativeAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    listener.nativeFailed();
                } else {
                    nativeAds = ads;
                    listener.nativeLoaded();
                }
            }
        });
    }

    public List<AdNetwork.NativeAd> getNativeAds() {
        return nativeAds;
    }

    public void addAdMobBanner(RelativeLayout container) {
        addBanner(container);
    }

    public void addBanner(RelativeLayout container) {
        container.removeAllViews();
        container.addView(AdNetwork.banner(activity), RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    // Loads a new exit interstitial unless one is ready
    public void onReload(int which) {
        if (which == EXIT_AD_ONLY && exitInterstitial == null) loadInterstitial(false);
    }

    // Shows the exit interstitial, and closing it finishes the activity; with none ready, the
    // activity finishes at once
    public void showAppExitInterstitial() {
        final Activity exiting = activity;
        if (exitInterstitial == null) {
            exiting.finish();
            return;
        }
        show(exitInterstitial, new Runnable() {
            @Override
            public void run() {
                exiting.finish();
            }
        });
        exitInterstitial = null;
    }

    // Dismisses an ad still showing, as its window would leak on the stopped activity
    public void onStop() {
        if (showing != null) showing.dismiss();
        showing = null;
    }
}
