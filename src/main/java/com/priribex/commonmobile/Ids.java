package com.priribex.commonmobile;

/**
 * View ids, as R.id. favouriteButton is the channel row's favourite flag.
 */
public abstract class Ids {
    public static final int favouriteButton = R.id.flag;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int linkButton = R.id.linkButton;
    public static final int recyclerView = R.id.recyclerView;
    public static final int versionText = R.id.versionText;
}
