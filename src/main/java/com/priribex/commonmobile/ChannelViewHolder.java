/*
 * Holds the views of one channel row or grid cell for a RecyclerView. create inflates either the
 * grid or the list layout without attaching it to the parent, and the constructor looks up the
 * logo, text, flag and overlay views once. create can then rewrite the logo's dimension ratio
 * through a ConstraintSet.
 */
package com.priribex.commonmobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.support_library.XImageView;

public class ChannelViewHolder extends RecyclerView.ViewHolder {
    /**
     * The item's root view. create casts it to ConstraintLayout whenever a dimension ratio is
     * given, so the inflated layout must have that root in that case.
     */
    ViewGroup container;

    View overlay;
    XImageView logoImage;
    TextView titleView;
    TextView genreView;
    TextView rankView;
    TextView countryView;
    TextView urlView;
    XImageView flagImage;

    private ChannelViewHolder(View itemView) {
        super(itemView);
        container = (ViewGroup) itemView;
        overlay = itemView.findViewById(ViewIds.overlay);
        logoImage = itemView.findViewById(ViewIds.logo);
        titleView = itemView.findViewById(ViewIds.title);
        genreView = itemView.findViewById(ViewIds.genre);
        rankView = itemView.findViewById(ViewIds.rank);
        countryView = itemView.findViewById(ViewIds.country);
        urlView = itemView.findViewById(ViewIds.url);
        flagImage = itemView.findViewById(ViewIds.flag);
    }

    static ChannelViewHolder create(ViewGroup parent, boolean grid, String gridDimension) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(grid ? LayoutIds.channelGridItem : LayoutIds.channelListItem, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(itemView);
        // gridDimension is a ConstraintLayout ratio string such as "1:1" or "16:9"; null keeps the
        // ratio set in the layout file.
        if (gridDimension!=null) {
            ConstraintSet constraintSet = new ConstraintSet();
            // clone copies the current constraints from the layout, and applyTo writes them back
            // with only the logo's ratio changed.
            constraintSet.clone((ConstraintLayout) holder.container);
            constraintSet.setDimensionRatio(ViewIds.logo, gridDimension);
            constraintSet.applyTo((ConstraintLayout) holder.container);
        }
        return holder;
    }
}
