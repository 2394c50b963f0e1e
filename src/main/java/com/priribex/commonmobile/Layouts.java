/*
 * Three more layout ids under short names, each equal to the R.layout entry it names.
 */
package com.priribex.commonmobile;

/**
 * Layout ids, as R.layout.
 */
public abstract class Layouts {
    public static final int fragmentFavourite = R.layout.fragment_favourite;
    public static final int fragmentLauncher = R.layout.fragment_launcher;
    public static final int fragmentMusicPlayer3dLink = R.layout.fragment_music_player_3d_link;
}
