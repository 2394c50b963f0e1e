package app.support;

import android.widget.PopupMenu;

/**
 * Told the title of the item picked in a popup menu.
 */
public interface PopupMenuCallback {
    void onItemClick(PopupMenu popup, String title);
}
