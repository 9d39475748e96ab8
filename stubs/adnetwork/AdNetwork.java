/*
 * Stand-in for the ad networks, which can't be reached here. It answers asynchronously on the
 * main looper and, with no active network on the device, has no ad. An interstitial is a plain
 * dialog that says it is an ad, a native ad a numbered headline, a banner a plain strip.
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdNetwork {

    // Gets the ad asked for, or null when there is none
    public interface Callback<T> {
        void onResult(T ad);
    }

    public static class NativeAd {
        public final String headline;

        NativeAd(String headline) {
            this.headline = headline;
        }
    }

    public static class Interstitial {
        private Dialog dialog;

        // Shows the ad over the activity; its Close button closes it and runs onClosed
        public void show(Activity activity, final Runnable onClosed) {
            dialog = new AlertDialog.Builder(activity).setTitle("Ad").setMessage("An interstitial ad")
                    .setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onClosed != null) onClosed.run();
                        }
                    }).show();
        }

        public void dismiss() {
            if (dialog != null) dialog.dismiss();
        }
    }

    private static int served;

    private static <T> void answer(final Context context, final T ad, final Callback<T> callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                callback.onResult(network != null && network.isConnected() ? ad : null);
            }
        }, 1000);
    }

    public static void loadInterstitial(Context context, Callback<Interstitial> callback) {
        answer(context, new Interstitial(), callback);
    }

    public static void loadNativeAds(Context context, int count, Callback<List<NativeAd>> callback) {
        List<NativeAd> ads = new ArrayList<NativeAd>();
        for (int i = 0; i < count; i++) ads.add(new NativeAd("Ad " + ++served));
        answer(context, ads, callback);
    }

    // A banner view, filled when its ad arrives
    public static View banner(Context context) {
        final TextView banner = new TextView(context);
        banner.setGravity(Gravity.CENTER);
        answer(context, "Ad banner " + ++served, new Callback<String>() {
            @Override
            public void onResult(String ad) {
                if (ad == null) return;
                banner.setText(ad);
                banner.setTextColor(0xFF000000);
                banner.setPadding(0, 24, 0, 24);
                banner.setBackgroundColor(0xFFFFF59D);
            }
        });
        return banner;
    }
}
