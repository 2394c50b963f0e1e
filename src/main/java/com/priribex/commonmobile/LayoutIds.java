/*
 * Gives layout resources short constant names for callers to pass to a LayoutInflater, as
 * PermissionsLogInFragment does. Each field holds the same int as the R.layout entry it names.
 */
package com.priribex.commonmobile;

/**
 * Layout ids, as R.layout. Channel rows use one layout for the list and the grid.
 */
public abstract class LayoutIds {
    public static final int activityMain = R.layout.activity_main;
    public static final int alarmList = R.layout.alarm_list;
    /**
     * Both fields hold one id, so code that branches on a layout id cannot tell a grid row from a
     * list row by this value.
     */
    public static final int channelGridItem = R.layout.channel_list_item;
    public static final int channelListItem = R.layout.channel_list_item;
    public static final int colorPicker = R.layout.color_picker;
    public static final int countrySelector = R.layout.country_selector;
    /**
     * PermissionsLogInFragment.onCreateView inflates this layout, so it must carry the view ids
     * that the fragment's onViewCreated looks up.
     */
    public static final int fragment_permissions = R.layout.fragment_permissions;
    public static final int fragment_radio_channel_list = R.layout.fragment_radio_channel_list;
    public static final int fragmentMenu = R.layout.fragment_menu;
    public static final int fragmentPlayerRadio = R.layout.fragment_player_radio;
    public static final int fragmentQueue = R.layout.fragment_queue;
    public static final int imageText = R.layout.image_text;
    public static final int infoDialog = R.layout.info_dialog;
    public static final int pickerDialog = R.layout.picker_dialog;
    public static final int playerCard = R.layout.player_card;
    public static final int qualityDialog = R.layout.quality_dialog;
    public static final int seekBarWithStatusText = R.layout.seek_bar_with_status_text;
}
