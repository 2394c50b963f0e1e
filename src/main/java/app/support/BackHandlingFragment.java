package app.support;

import androidx.fragment.app.Fragment;

/**
 * A fragment that is asked about a back press before its activity handles it. By default the press
 * goes on to the resumed child fragments, such as the current page of a pager; true means it was
 * consumed.
 */
public class BackHandlingFragment extends Fragment {
    public boolean onBackPressed() {
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof BackHandlingFragment && child.isResumed()
                    && ((BackHandlingFragment) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
