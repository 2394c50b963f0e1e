/*
 * Lists the library and radio views the app can browse. Each view carries a string resource id for
 * its label; the views scoped to one album, artist, genre, composer, year or radio genre carry 0
 * instead. Predicates group the views by the kind of list they show.
 */
package com.priribex.commonmobile;

public enum LibraryType
{
    Folder                 (StringIds.folders),
    AllTracks               (StringIds.allTracks),
    AllAlbums               (StringIds.albums),
    AllArtists              (StringIds.artists),
    AllGenres               (StringIds.genres),
    AllComposers            (StringIds.composers),
    AllYears                (StringIds.years),
    TracksInAlbum           (0),
    TracksInArtist          (0),
    TracksInGenre           (0),
    TracksInComposer        (0),
    TracksInYear            (0),
    RadioAllChannels        (StringIds.radioChannels),
    RadioAllGenres          (StringIds.radioGenres),
    RadioChannelsInGenre    (0),
    Favourite               (StringIds.favourites),
    Queue                   (StringIds.queue);

    /**
     * Zero for the scoped views above, so code reading this should not treat it as a label without
     * checking.
     */
    public int labelResId;

    LibraryType(int labelResId) {
        this.labelResId = labelResId;
    }

    /**
     * True for any constant matched by either predicate below, so a constant in both is counted
     * once.
     */
    boolean isAnyTrackList(){
        return isTrackList() || isAlbumOrArtistList();
    }

    boolean isAlbumOrArtistList() {
        return this == LibraryType.AllAlbums
                || this == LibraryType.AllArtists
                || this == LibraryType.TracksInGenre
                || this == LibraryType.TracksInComposer
                || this == LibraryType.TracksInYear;
    }

    boolean isTrackList() {
        return this == LibraryType.AllTracks
                || this == LibraryType.TracksInAlbum
                || this == LibraryType.TracksInArtist
                || this == LibraryType.TracksInGenre
                || this == LibraryType.TracksInComposer
                || this == LibraryType.TracksInYear;
    }

    /**
     * True for RadioAllChannels, RadioChannelsInGenre and RadioAllGenres, and for no other
     * constant.
     */
    boolean isRadio()
    {
        return isRadioChannelList() || isRadioGenre();
    }

    boolean isRadioGenre() {
        return this == LibraryType.RadioAllGenres;
    }

    boolean isRadioChannelList() {
        return this == LibraryType.RadioAllChannels
                || this == LibraryType.RadioChannelsInGenre;
    }
}
