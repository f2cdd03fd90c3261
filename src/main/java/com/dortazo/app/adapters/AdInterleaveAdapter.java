/*
 * Wraps another RecyclerView adapter and inserts an ad row at every position that is a multiple of
 * adInterval, shifting the wrapped rows around those slots. getItemViewType and onBindViewHolder
 * translate positions through toWrappedPosition, so ad slots never reach the wrapped adapter.
 * getItemCount adds one ad row per block of items. For pro users every method passes straight
 * through and no ad rows appear. Each AdViewHolder starts loading its banner as soon as it is
 * created.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dortazo.app.R;
import com.dortazo.app.models.UserProfile;

public class AdInterleaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RecyclerView.Adapter wrappedAdapter;
    private byte adViewType = -2;
    private byte noViewType = -1;
    private int adInterval = 10;
    private boolean isPro;

    public AdInterleaveAdapter(Context context, RecyclerView.Adapter adapter) {
        this.context = context;
        this.wrappedAdapter = adapter;

        // isPro is read only here, so a change in the user's status takes effect only when a new
        // adapter is built.
        isPro = UserProfile.isPro(context);
    }

    @Override
    public int getItemViewType(int position) {
        if(isPro) {
            return wrappedAdapter.getItemViewType(position);
        }

        // Position 0 already passes the modulo test; with adInterval 10 the ad rows fall at 0, 10,
        // 20 and so on.
        if(position == 0 || position % adInterval == 0) {
            return adViewType;
        }
        int wrappedPosition = toWrappedPosition(position);
        return wrappedAdapter.getItemViewType(wrappedPosition);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        if(type == adViewType) {
            return new AdViewHolder(context, LayoutInflater.from(context)
                    .inflate(R.layout.ads_item, parent, false));
        }

        return wrappedAdapter.onCreateViewHolder(parent, type);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Ad rows need no binding because their holder requested its ad on creation. They must
        // return here, because toWrappedPosition would map an ad slot such as 10 onto a real
        // item's index, 8.
        if(holder.getItemViewType() == adViewType) {
            return;
        }
        int wrappedPosition = toWrappedPosition(position);
        wrappedAdapter.onBindViewHolder(holder, wrappedPosition);
    }

    @Override
    public int getItemCount() {
        if(isPro) return wrappedAdapter.getItemCount();
        int count = wrappedAdapter.getItemCount();
        // One ad before every nine items. For example, 25 items give 25 + 2 + 1 = 28 rows, with ads
        // at 0, 10 and 20. An empty list still yields one ad row.
        return count + ((count - 1) / (adInterval - 1) + 1);
    }

    // Maps a position in this adapter to the wrapped adapter, skipping the ad slots.
    public int toWrappedPosition(int adapterPosition) {
        if(isPro) {
            return adapterPosition;
        }
        // Subtracts the ads at or before this position, floor(p / 10) + 1. Position 11 gives 11 -
        // 2 = 9, and position 9 gives 9 - 1 = 8. An ad position maps onto a neighbouring item, so
        // only non-ad positions give a meaningful result.
        return (adapterPosition - (int)(Math.floor((double) adapterPosition
                / (double)adInterval) + 1));
    }

    // Maps a position in the wrapped adapter to this adapter, accounting for the ad slots.
    public int toAdjustedPosition(int wrappedPosition) {
        if(isPro) {
            return wrappedPosition;
        }
        // Inverse of toWrappedPosition, with nine items per ad block. Wrapped index 8 gives 8 + 0
        // + 1 = 9, and index 9 gives 9 + 1 + 1 = 11, stepping over the ad at 10.
        return (wrappedPosition + (int)(Math.floor((double) wrappedPosition
                / (double)(adInterval - 1)) + 1));
    }

    /**
     * Holds one banner view that stays GONE until onAdLoaded reveals it, so a failed load leaves
     * the banner hidden.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private AdView adView;
        AdViewHolder(Context context, View itemView) {
            super(itemView);

            this.context = context;
            adView = (AdView) itemView.findViewById(R.id.contact_ads);
            adView.setVisibility(View.GONE);

            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AdViewHolder.this.adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }
            };

            adView.setAdListener(adListener);

            // The request registers the device id string from resources as a test device before
            // the load starts.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(context.getResources().getString(R.string.test_device_ids))
                    .build();
            adView.loadAd(adRequest);
        }
    }
}
