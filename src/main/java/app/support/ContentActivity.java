package app.support;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.priribex.commonmobile.R;

/**
 * An activity whose screens are fragments in one container. Back is offered to the current
 * fragment first; when nothing is left to pop, onRootBackPressed runs before the activity closes.
 */
public abstract class ContentActivity extends AppCompatActivity {
    public BackHandlingFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return fragment instanceof BackHandlingFragment ? (BackHandlingFragment) fragment : null;
    }

    public void onRootBackPressed() {
    }

    @Override
    public void onBackPressed() {
        BackHandlingFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onRootBackPressed();
        }
        super.onBackPressed();
    }
}
