/*
 * Shows a player card inflated into this FrameLayout, with a background image picked at random
 * from AppUtils.getIconIds. The card handles its own clicks: play/pause sends an intent to
 * ServiceMain, and the action button hands the card to the CardListener given at construction.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.priribex.support_library.XImageView;

import java.util.ArrayList;
import java.util.Random;

public class PlayerCardView extends FrameLayout implements View.OnClickListener {

    private String alarmId;
    private XImageView playPauseButton;
    private XImageView actionButton;
    private PlayerCardView.CardListener listener;

    interface CardListener {
        void onAction(PlayerCardView cardView);
    }

    public PlayerCardView(Context context, String alarmId, PlayerCardView.CardListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(LayoutIds.playerCard, this, true);
        this.alarmId = alarmId;
        this.listener = listener;
        playPauseButton = findViewById(ViewIds.playPause);
        playPauseButton.setOnClickListener(this);
        actionButton = findViewById(ViewIds.action);
        actionButton.setOnClickListener(this);
        // Transparent, so the card's background image shows through.
        findViewById(ViewIds.cardContent).setBackgroundColor(Color.TRANSPARENT);
        // pick a random background image
        Random rnd = new Random(System.currentTimeMillis());
        // Seeding with the current time means cards built at different moments usually get
        // different images. The list must not be empty, or nextInt throws.
        ArrayList<Integer> icons = AppUtils.getIconIds();
        int icon = rnd.nextInt(icons.size());
        setBackgroundResource(icons.get(icon));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.playPause) {
            // The card keeps no play state of its own; it only sends the MESSAGE_PLAY_PAUSE_TRACK
            // action to ServiceMain.
            view.getContext().startService(new Intent(view.getContext(), ServiceMain.class).setAction("MESSAGE_PLAY_PAUSE_TRACK"));
        } else if (view.getId() == ViewIds.action) {
            // listener must be non-null by the time the action button is clicked.
            listener.onAction(this);
        }
    }
}
