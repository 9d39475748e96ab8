/*
 * Feeds a RecyclerView from a list of native ads that it holds by reference. Each item view is
 * inflated from native_ad_item, and its root, taken as a TextView, gets the headline at the bound
 * position.
 */
package CustomComponents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Stick.stck.R;

import java.util.List;

import adnetwork.AdNetwork;

/**
 * Shows each native ad's headline, one item an ad.
 */
public class NativeAdsAdapter extends RecyclerView.Adapter<NativeAdsAdapter.Holder> {

    private final Context context;
    private final List<AdNetwork.NativeAd> ads;

    public NativeAdsAdapter(Context context, List<AdNetwork.NativeAd> ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; parent only
        // supplies the layout params.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.native_ad_item, parent, false));
    }

    /**
     * The layout's root must be a TextView, or the cast throws.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(ads.get(position).headline);
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
