/*
 * Shows a dialog listing country codes from RadioChannel, each with its display name and flag,
 * plus a fast scroller indexed by first letter. Tapping a row saves that code to Preferences under
 * CommonApplication.country and dismisses the dialog. Dismissing finishes the host activity if no
 * country is stored, and destroying the view sends the local BROADCAST_COUNTRY_CHANGED. The
 * adapter has no rows until onViewCreated fills countryCodes.
 */
package com.priribex.commonmobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flags.FlagAssets;
import app.support.Dimensions;
import app.support.Preferences;
import support.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class CountrySelectorFragment extends DialogFragment {

    /**
     * Filled in onViewCreated; row positions index this array directly.
     */
    private String[]  countryCodes   = null;
    /**
     * Position of the stored country, used to highlight its row and to scroll to it.
     */
    private int       selectedIndex  = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.log.logDebug("FragmentCountrySelector onCreateView");
        return inflater.inflate(LayoutIds.countrySelector, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sent each time the view is destroyed, whether or not the selection changed.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("BROADCAST_COUNTRY_CHANGED"));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // An empty stored country closes the host activity, so the screen can't be used without
        // picking one.
        if (((String) Preferences.get(getContext(), CommonApplication.country)).length() == 0) getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dimensions dimensions = Utils.getScreenSize(getContext());
        // Full screen width and 80% of the height: a 1080x2400 screen gives a 1080x1920 dialog.
        getDialog().getWindow().setLayout(dimensions.width, (int) Math.round(dimensions.height * 0.8d));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        countryCodes = RadioChannel.getCountryCodes(view.getContext());
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<Integer> indexes = new ArrayList<>();
        // Records the first position of each initial letter: codes AD, AE, BA give categories [A,
        // B] and indexes [0, 2].
        for (int i = 0; i < countryCodes.length; i++) {
            String letter = countryCodes[i].substring(0, 1);
            if (!categories.contains(letter)) { categories.add(letter); indexes.add(i); }
        }
        RecyclerView countryListView = view.findViewById(ViewIds.recyclerView);
        countryListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        countryListView.setAdapter(new CountryAdapter());
        FastScrollerView fastScrollerView = view.findViewById(ViewIds.fastScroller);
        fastScrollerView.setTextColor(Color.parseColor("#50ffffff"));
        fastScrollerView.setPopupTextColor(Color.WHITE);
        fastScrollerView.setRecyclerView(countryListView);
        try {
            fastScrollerView.setPoints(categories, indexes);
        } catch (Exception e) {
            // If the scroller rejects the points, both lists are logged and the list still works
            // without section jumps.
            AppUtils.log.logDetails(e, categories, (ArrayList) indexes);
        }
        String currentSelectedCountry = (String) Preferences.get(getContext(), CommonApplication.country);
        selectedIndex = Utils.indexOf(countryCodes, currentSelectedCountry);
        countryListView.scrollToPosition(selectedIndex);
    }

    private class CountryAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * 20 dp converted to pixels once per adapter and applied around each flag.
         */
        int padding = Utils.dpToPx(20);

        public void bindCountryItem(ChannelViewHolder holder, int index) {
            // An empty language with the code as country gives the country name in the device's
            // language, shown as "Name (CODE)".
            String name = new Locale("", countryCodes[index]).getDisplayCountry();
            holder.genreView.setText(String.format(Locale.US, "%s (%s)", name, countryCodes[index]));
            holder.logoImage.setImageFromAsset(FlagAssets.pathFor(countryCodes[index]));
            // The tag carries the position so the shared click listener knows which country was
            // tapped.
            holder.itemView.setTag(Integer.valueOf(index));
            AppUtils.highlightRow(holder.itemView, index, selectedIndex);
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the channel row layout with a 1:1 logo and hides every field a country row
            // doesn't need.
            ChannelViewHolder holder = ChannelViewHolder.create(parent, false, "1:1");
            holder.rankView.setVisibility(View.GONE);
            holder.countryView.setVisibility(View.GONE);
            holder.urlView.setVisibility(View.GONE);
            holder.flagImage.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
            holder.logoImage.setPadding(padding, padding, padding, padding);
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public int getItemCount() {
            // Reports 0 rows until onViewCreated has loaded the codes.
            return countryCodes == null ? 0 : countryCodes.length;
        }

        @Override
        public void onClick(View v) {
            // Only the new row is redrawn, since the dialog closes right after.
            selectedIndex = (Integer)v.getTag();
            notifyItemChanged(selectedIndex);
            // The choice is saved before dismissing, so onDismiss sees a non-empty country and
            // doesn't finish the activity.
            Preferences.set(getContext(), CommonApplication.country, countryCodes[selectedIndex]);
            getDialog().dismiss();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCountryItem((ChannelViewHolder) holder, position);
        }
    }
}
