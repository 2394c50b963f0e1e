/*
 * Shows the sound-effect editor: a row of preset tabs, the equaliser band and gain sliders, and a
 * five-page pager holding the Virtual 3D, reverb, bass boost, treble boost and pan controls. Each
 * control sends its value to the player through MediaActivity.setEffectGain. While a drag is in
 * progress the value goes out with the flag false, and the final value goes out with it true.
 * Every call is tagged "FragmentSoundEffects" so that uiReceiver can skip this screen's own change
 * broadcasts. Choosing a preset tab applies that preset and reloads every control from
 * EffectStore.loadCurrentEffects. Changes made elsewhere arrive as local broadcasts or
 * media-session events and select the tab named by the lastSelectedPresetName preference.
 * onViewCreated registers the receiver and session callback, and onDestroyView unregisters them.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.support.AppUtils;
import app.support.BackHandlingFragment;
import app.support.Preferences;
import app.support.ResultCallback;

import widgets.AbstractSeekBar;
import widgets.BoostSeekBar;
import widgets.DialListener;
import widgets.PanSeekBar;
import widgets.SeekBarListener;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.priribex.commonmobile.controls.EqView;
import com.priribex.commonmobile.controls.V3d7View;
import com.priribex.support_library.XImageView;

public class SoundEffectsFragment extends BackHandlingFragment implements View.OnClickListener {
    /**
     * Set in onViewCreated; it stays null when the activity has no controller, and the register
     * and unregister calls then skip it.
     */
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            // The engine reports a preset change as the preset name under the extra "0", and only
            // an existing tab with that name is selected.
            if (event.equals("MESSAGE_DSP_CHANGED_BY_ENGINE")) {
                String preset = extras.getString("0");
                applyTabSelection(SoundEffectsFragment.this, preset);
            } else if (event.equals("MESSAGE_DSP_3D_ON_OFF")) {
                // infoDialogShown is only ever set to true, so the dialog appears at most once for
                // each instance of this fragment.
                if (isInfoDialogShown(SoundEffectsFragment.this)) return;
                boolean v3d = extras.getBoolean("0");
                boolean onSpeaker = extras.getBoolean("1");
                // The dialog appears only when Virtual 3D is on while the built-in speaker plays.
                if (v3d && onSpeaker) {
                    MediaActivity.showInfoDialog(getActivity());
                    setInfoDialogShown(SoundEffectsFragment.this, true);
                }
            }
        }
    };
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Sized so that Gain's filter index is the last slot. Every slot up to it must be filled from
     * the layout before the loop in onViewCreated sets the listeners.
     */
    private EqView[] eqViews = new EqView[EffectType.Gain.filterIndex + 1];
    private boolean infoDialogShown = false;
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Returns early once the view is gone, because the code below touches the eq views and
            // the pager.
            if (getView() == null) return;

            String presetName = tab.getText().toString();
            MediaActivity.setPreset(getActivity(), presetName, "FragmentSoundEffects");

            // Filter indices up to Gain map straight to eq view slots. Higher indices map to pager
            // pages: Virtual 3D to page 0, both reverb values to page 1, bass boost to page 2 and
            // treble boost to page 3, and each page is rebound from the store.
            EffectState[] soundEffectStates = EffectStore.loadCurrentEffects(getContext());
            for (int filterIndex = 0; filterIndex < soundEffectStates.length; filterIndex++) {
                if (filterIndex <= EffectType.Gain.filterIndex) {
                    getEqViews(SoundEffectsFragment.this)[filterIndex].setValue((int) soundEffectStates[filterIndex].level, true);
                } else {
                    EffectsAdapter adapter = (EffectsAdapter) getViewPager(SoundEffectsFragment.this).getAdapter();
                    // The adapter is null until onViewCreated sets it, so pages are skipped until
                    // then.
                    if (adapter == null) continue;
                    // BB, TB, V3D, Reverb value change
                    if (filterIndex == EffectType.BassBoost.filterIndex) {
                        adapter.notifyItemChanged(2);
                    } else if (filterIndex == EffectType.TrebleBoost.filterIndex) {
                        adapter.notifyItemChanged(3);
                    } else if (filterIndex == EffectType.Virtual3D.filterIndex) {
                        adapter.notifyItemChanged(0);
                    } else if (filterIndex == EffectType.ReverbLevel.filterIndex || filterIndex == EffectType.ReverbSpread.filterIndex) {
                        adapter.notifyItemChanged(1);
                    }
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        // Selecting the tab already selected (the first one, which the initial rebuild selected
        // without the listener) applies its preset all the same.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            onTabSelected(tab);
        }
    };

    /**
     * With resumePlayback true, the tab row is also re-synced to the stored preset name.
     */
    private EqView.ValueChangeListener eqListener = new EqView.ValueChangeListener() {
        @Override
        public void onValueChanged(EqView view, boolean resumePlayback) {
            MediaActivity.setEffectGain(getActivity(), view.getFilterIndex(), view.getCurrentValue(), resumePlayback, "FragmentSoundEffects");
            if (resumePlayback) {
                refreshSelectedTabStatic(SoundEffectsFragment.this, false);
            }
        }
    };
    /**
     * Caches the last value of each dial control during one drag, so that onTouchEnded writes to
     * the store only the values that actually moved.
     */
    private DialListener virtual3dListener = new DialListener() {
        // Stays null when the Virtual 3D level did not move during the current drag.
        Float virtualValue = null;
        Float levelValue = null;
        Float spreadValue = null;

        @Override
        public void onTouchStateChanged(V3d7View view, boolean ui) {
            if (!ui) return;
            virtualValue = null;
            levelValue = null;
            spreadValue = null;
            // Swiping is turned off for the length of the drag so the dial gesture does not turn
            // the page. onTouchEnded turns it back on.
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(false);
        }

        @Override
        public void onTouchEnded(V3d7View view, boolean ui) {
            if (!ui) return;
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(true);

            // Pages 0 and 1 both bind all three dial values, so after one dial changes, the other
            // page is rebound to show the new value.
            if (view.getFilterIndex() == EffectType.Virtual3D.filterIndex) {
                if (virtualValue != null)
                    EffectStore.updateSoundEffect(getContext(), view.getFilterIndex(), null, virtualValue);
                ((EffectsAdapter) getViewPager(SoundEffectsFragment.this).getAdapter()).notifyItemChanged(1);
            } else {
                if (levelValue != null)
                    EffectStore.updateSoundEffect(getContext(), EffectType.ReverbLevel.filterIndex, null, levelValue);
                if (spreadValue != null)
                    EffectStore.updateSoundEffect(getContext(), EffectType.ReverbSpread.filterIndex, null, spreadValue);
                ((EffectsAdapter) getViewPager(SoundEffectsFragment.this).getAdapter()).notifyItemChanged(0);
            }

            // Disable pre-set if active
            Preferences.set(getContext(), PrefKeys.lastSelectedPresetName, EffectStore.defaultPresetName);
            // The default name stored above usually has no tab, so selectTabIfPresent rebuilds the
            // tabs and selects the default one if it is listed.
            refreshSelectedTabStatic(SoundEffectsFragment.this, false);
        }

        @Override
        public void onPositionChanged(V3d7View view, boolean level, float progress, boolean ui) {
            if (!ui) return;
            if (level) {
                // A level drag sets ReverbLevel and any other drag sets ReverbSpread; each maps
                // the dial progress into that effect's min and max range.
                levelValue = (float) AppUtils.interpolate(EffectType.ReverbLevel.minValue, EffectType.ReverbLevel.maxValue, progress, false);
                // Values are only pushed live here, with resumePlayback false. They are written to
                // EffectStore in onTouchEnded.
                MediaActivity.setEffectGain(
                        getActivity(),
                        EffectType.ReverbLevel.filterIndex,
                        levelValue,
                        false,
                        "FragmentSoundEffects"
                );
                AppUtils.logFormat("onSurroundProgress = LEVEL = %f", levelValue);
            } else {
                spreadValue = (float) AppUtils.interpolate(EffectType.ReverbSpread.minValue, EffectType.ReverbSpread.maxValue, progress, true);
                MediaActivity.setEffectGain(
                        getActivity(),
                        EffectType.ReverbSpread.filterIndex,
                        spreadValue,
                        false,
                        "FragmentSoundEffects"
                );
                AppUtils.logFormat("onSurroundProgress = SPREAD = %f   %f", spreadValue, progress);
            }
        }

        @Override
        public void onLevelChanged(V3d7View view, float progress, boolean ui) {
            if (!ui) return;
            // Only the Virtual 3D level goes out live here; onTouchEnded writes the cached value
            // to the store.
            virtualValue = (float) AppUtils.interpolate(EffectType.Virtual3D.minValue, EffectType.Virtual3D.maxValue, progress, false);
            MediaActivity.setEffectGain(
                    getActivity(),
                    EffectType.Virtual3D.filterIndex,
                    virtualValue,
                    false,
                    "FragmentSoundEffects"
            );
        }
    };
    /**
     * Pan progress is divided by 100 before it is sent, so a progress of 50 goes out as 0.5. Page
     * swiping is turned off from touch-down until touch-up.
     */
    private PanSeekBar.PanListener panListener = new PanSeekBar.PanListener() {
        @Override
        public void onTouchUp(PanSeekBar view) {
            // The value on release is sent with the flag true, while the values during the drag
            // are sent with it false.
            MediaActivity.setEffectGain(
                    getActivity(),
                    EffectType.Pan.filterIndex,
                    view.getProgress() / 100f,
                    true,
                    "FragmentSoundEffects"
            );
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(true);
        }

        @Override
        public void onTouchDown(PanSeekBar view) {
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(false);
        }

        @Override
        public void onProgressChanged(PanSeekBar view, long progress) {
            MediaActivity.setEffectGain(
                    getActivity(),
                    EffectType.Pan.filterIndex,
                    progress / 100f,
                    false,
                    "FragmentSoundEffects"
            );
        }
    };
    /**
     * Each boost bar carries its EffectType as its view tag, which is set in onCreateViewHolder.
     * That tag chooses the filter index and the min and max range used for the conversion.
     */
    private SeekBarListener boostListener = new SeekBarListener() {
        @Override
        public void onStopTracking(AbstractSeekBar view, boolean ui, boolean finishStroke) {
            // Only a finished stroke commits the value and turns page swiping back on.
            if (!finishStroke) return;
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(true);

            EffectType effectType = (EffectType) view.getTag();
            float value = (float) AppUtils.interpolate(effectType.minValue, effectType.maxValue, view.getProgressInfo().getProgressPercentage(), false);
            MediaActivity.setEffectGain(getActivity(), effectType.filterIndex, value, true, "FragmentSoundEffects");
            refreshSelectedTabStatic(SoundEffectsFragment.this, false);
        }

        @Override
        public void onProgressChanged(AbstractSeekBar view, boolean ui) {
            // Skipped once the fragment is detached, because setEffectGain needs the activity.
            if (getActivity() == null) return;

            EffectType effectType = (EffectType) view.getTag();
            // Changes that do not come from the user are ignored, so setting a value while binding
            // a page does not send it back to the player.
            if (!ui) return;

            float value = (float) AppUtils.interpolate(effectType.minValue, effectType.maxValue, view.getProgressInfo().getProgressPercentage(), false);
            MediaActivity.setEffectGain(getActivity(), effectType.filterIndex, value, false, "FragmentSoundEffects");
        }

        @Override
        public void onStartTracking(AbstractSeekBar view, boolean ui) {
            if (!ui) return;
            getViewPager(SoundEffectsFragment.this).setUserInputEnabled(false);
        }
    };
    /**
     * Registered for two actions in onViewCreated. "BROADCAST_X" updates the visibility of parts
     * of the view, and a DSP change sent by any other screen re-syncs the tab row.
     */
    private BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_X".equals(intent.getAction())) {
                MobileUtils.updateVisibility(getView());
            } else if ("BROADCAST_DSP_CHANGED_BY_UI".equals(intent.getAction())) {
                String sender = intent.getStringExtra("0");
                // This screen's own listeners already refresh the tab after each change, so its
                // own broadcasts are dropped here.
                if ("FragmentSoundEffects".equals(sender)) {
                    return;
                }
                refreshSelectedTabStatic(SoundEffectsFragment.this, false);
            }
        }
    };

    /**
     * These static helpers take the fragment as an argument and let the anonymous listeners above
     * reach its fields and methods through SoundEffectsFragment.this.
     */
    private static void applyTabSelection(SoundEffectsFragment that, String presetName) {
        that.selectTabIfPresent(presetName);
    }

    private static EqView[] getEqViews(SoundEffectsFragment that) {
        return that.eqViews;
    }

    private static boolean isInfoDialogShown(SoundEffectsFragment that) {
        return that.infoDialogShown;
    }

    private static PanSeekBar.PanListener getPanListener(SoundEffectsFragment that) {
        return that.panListener;
    }

    private static SeekBarListener getBoostListener(SoundEffectsFragment that) {
        return that.boostListener;
    }

    private static TabLayout getTabLayout(SoundEffectsFragment that) {
        return that.tabLayout;
    }

    private static DialListener getVirtual3dListener(SoundEffectsFragment that) {
        return that.virtual3dListener;
    }

    private static ViewPager2 getViewPager(SoundEffectsFragment that) {
        return that.viewPager;
    }

    private static void setInfoDialogShown(SoundEffectsFragment that, boolean shown) {
        that.infoDialogShown = shown;
    }

    private static void selectTabByName(SoundEffectsFragment that, String presetName) {
        that.selectTab(presetName);
    }

    private static void refreshSelectedTabStatic(SoundEffectsFragment that, boolean deferred) {
        that.refreshSelectedTab(deferred);
    }

    /**
     * Rebuilds every tab from the stored preset names. While the tab listener is attached, adding
     * the first tab to the emptied layout selects that tab and fires onTabSelected for it. The tab
     * matching presetName is selected 100 ms later on a new Handler. A name with no match, such as
     * the empty string, gets no delayed selection. Any exception is logged and not thrown.
     */
    private void selectTab(String presetName) {
        try {
            String[] names = EffectStore.listSoundNames(getContext());
            tabLayout.removeAllTabs();
            int selected = -1;
            for (int index = 0; index < names.length; index++) {
                tabLayout.addTab(tabLayout.newTab().setText(names[index]));
                if (names[index].equals(presetName)) {
                    selected = index;
                }
            }

            if (selected >= 0) {
                final int selectedIndex = selected;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTabLayout(SoundEffectsFragment.this).getTabAt(selectedIndex).select();
                    }
                }, 100);
            }
        } catch (Exception e) {
            MobileUtils.log.error(e);
        }
    }

    /**
     * Reads the stored preset name and selects its tab. When deferred is true, the selection runs
     * 100 ms later on the main looper, passing the name through the message object.
     */
    private void refreshSelectedTab(boolean deferred) {
        final String presetName = (String) Preferences.getValue(getContext(), PrefKeys.lastSelectedPresetName);

        if (deferred) {
            Message msg = new Message();
            msg.obj = presetName;
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    final String presetName = (String) msg.obj;
                    applyTabSelection(SoundEffectsFragment.this, presetName);
                    return false;
                }
            }).sendMessageDelayed(msg, 100);
        } else {
            selectTabIfPresent(presetName);
        }
    }

    /**
     * Selecting a tab that is already selected goes through onTabReselected, so its preset is
     * applied again. A name with no tab rebuilds the tab row only when it is the default preset
     * name; any other unknown name changes nothing.
     */
    private void selectTabIfPresent(String presetName) {
        boolean selected = false;
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null && tab.getText() != null && tab.getText().toString().equals(presetName)) {
                tab.select();
                selected = true;
                break;
            }
        }

        if (!selected && presetName.equals(EffectStore.defaultPresetName)) {
            selectTab(presetName);
        }
    }

    @Override
    public void onClick(View view) {
        if (getActivity() == null) return;
        if (view.getId() == R.id.buttonBack) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (view.getId() == R.id.buttonAdd) {
            // The new preset starts from the effects saved under the currently stored preset name.
            // An empty name in the callback means no preset was created, and the tabs are then
            // left alone.
            String originalSoundName = (String) Preferences.getValue(getContext(), PrefKeys.lastSelectedPresetName);
            EffectStore.createSoundPreset(getContext(), EffectStore.loadSoundEffects(getContext(), originalSoundName), new ResultCallback<String>() {
                @Override
                public void onResult(String presetName) {
                    if (presetName.length() > 0) {
                        selectTabByName(SoundEffectsFragment.this, presetName);
                    }
                }
            });
        } else if (view.getId() == R.id.buttonDelete) {
            // The delete action is ignored while only one preset tab exists.
            if (tabLayout.getTabCount() == 1) {  // Can not delete only preset
                return;
            }
            EffectStore.confirmDeleteSound(getContext(),
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().toString(),
                    new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean userChoice) {
                            // The callback ignores the user's choice: the tab row is rebuilt
                            // either way, and the tab is chosen by the name of the first tab, read
                            // before the rebuild.
                            selectTabByName(SoundEffectsFragment.this, getTabLayout(SoundEffectsFragment.this).getTabAt(0).getText().toString());
                        }
                    }
            );
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobileUtils.log.debug("FragmentSoundEffects onCreateView");
        return inflater.inflate(R.layout.fragment_sound_effects, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Each onViewCreated registers both of these again, so they must be removed here to avoid
        // a second registration when the view is recreated.
        if (mediaController != null) mediaController.unregisterCallback(mediaCallback);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(uiReceiver);
        super.onDestroyView();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MediaActivity) getActivity()).adManager.showBanner((ViewGroup) view.findViewById(R.id.linearLayoutBottomBar));

        tabLayout = view.findViewById(R.id.tabLayout);

        // Populate TabLayout
        selectTab("");

        // The listener is attached only after the first population, so the automatic selection of
        // the first tab does not apply a preset.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        view.findViewById(R.id.buttonBack).setOnClickListener(this);
        view.findViewById(R.id.buttonAdd).setOnClickListener(this);
        view.findViewById(R.id.buttonDelete).setOnClickListener(this);

        eqViews[EffectType.EqFre_32Hz.filterIndex] = view.findViewById(R.id.eq_32);
        eqViews[EffectType.EqFre_64Hz.filterIndex] = view.findViewById(R.id.eq_64);
        eqViews[EffectType.EqFre_125Hz.filterIndex] = view.findViewById(R.id.eq_125);
        eqViews[EffectType.EqFre_250Hz.filterIndex] = view.findViewById(R.id.eq_250);
        eqViews[EffectType.EqFre_500Hz.filterIndex] = view.findViewById(R.id.eq_500);
        eqViews[EffectType.EqFre_1000Hz.filterIndex] = view.findViewById(R.id.eq_1000);
        eqViews[EffectType.EqFre_2000Hz.filterIndex] = view.findViewById(R.id.eq_2000);
        eqViews[EffectType.EqFre_4000Hz.filterIndex] = view.findViewById(R.id.eq_4000);
        eqViews[EffectType.EqFre_8000Hz.filterIndex] = view.findViewById(R.id.eq_8000);
        eqViews[EffectType.EqFre_16000Hz.filterIndex] = view.findViewById(R.id.eq_16000);

        eqViews[EffectType.Gain.filterIndex] = view.findViewById(R.id.eq_gain);

        // Each EqView is given its own slot number as its filter index, and that number is what
        // eqListener sends to setEffectGain.
        for (int index = 0; index < eqViews.length; index++) {
            eqViews[index].withFilterIndex(index).setListener(eqListener);
        }

        EffectsAdapter effectsAdapter = new EffectsAdapter();
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(effectsAdapter);

        TabLayout viewPagerTabLayout = view.findViewById(R.id.dots);
        viewPagerTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPagerTabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
        // The mediator labels each dot tab through the adapter's onConfigureTab.
        new TabLayoutMediator(viewPagerTabLayout, viewPager, effectsAdapter).attach();

        // Deferred by 100 ms on the main looper, so it runs after this method returns.
        refreshSelectedTab(true);

        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(uiReceiver, new IntentFilter("BROADCAST_DSP_CHANGED_BY_UI"));
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(uiReceiver, new IntentFilter("BROADCAST_X"));
        // Sent once straight after registration, so the receiver applies the visibility update for
        // this new view.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent("BROADCAST_X"));

        // The engine's preset and 3D events reach this screen through the session.
        mediaController = MediaActivity.getMediaController(getActivity());
        if (mediaController != null) mediaController.registerCallback(mediaCallback);
    }


    private class EffectViewHolder extends RecyclerView.ViewHolder {
        EffectViewHolder(View component) {
            super(component);
        }
    }


    /**
     * Holds five fixed pages. getItemViewType returns the position, so each page has its own view
     * type and is built by its own branch in onCreateViewHolder.
     */
    private class EffectsAdapter extends RecyclerView.Adapter<EffectViewHolder> implements View.OnClickListener, TabLayoutMediator.TabConfigurationStrategy {
        @Override
        public void onConfigureTab(TabLayout.Tab tab, int position) {
            if (position == 0) {
                tab.setText(R.string.string_v3d7);
            } else if (position == 1) {
                tab.setText(R.string.string_reverb);
            } else if (position == 2) {
                tab.setText(R.string.string_bass);
            } else if (position == 3) {
                tab.setText(R.string.string_treble);
            } else if (position == 4) {
                tab.setText(R.string.string_pan);
            }
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Pages 0 and 1 inflate different layouts that both hold the dial and the on button,
            // and only page 0's dial drives Virtual 3D. The root's tag holds the view type, which
            // onClick reads from the button's parent, so the button must be a direct child of that
            // root.
            if (viewType == 0 || viewType == 1) {
                View laidout = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.sub_effect_3dreverb : R.layout.sub_effect, parent, false);
                laidout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                laidout.setTag(viewType);
                laidout.findViewById(R.id.on).setOnClickListener(this);  // Button On & Off
                V3d7View dial = laidout.findViewById(R.id.dial_v3d7);
                dial.setControlsVirtual3D(viewType == 0);
                dial.setListener(getVirtual3dListener(SoundEffectsFragment.this));
                return new EffectViewHolder(laidout);
            } else if (viewType == 2 || viewType == 3) {
                // The bass and treble bars are built in code at 70% scale, and their tags hold the
                // EffectType that boostListener reads.
                BoostSeekBar view = new BoostSeekBar(parent.getContext(), null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                view.setAnimationDuration(100, false);
                view.setAnimationDelay(0, false);
                view.setListener(getBoostListener(SoundEffectsFragment.this));
                view.setScaleX(0.7f); view.setScaleY(0.7f);
                view.setTag(viewType == 2 ? EffectType.BassBoost : EffectType.TrebleBoost);
                return new EffectViewHolder(view);
            } else {
                // viewType == 4
                PanSeekBar view = new PanSeekBar(parent.getContext(), null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setListener(getPanListener(SoundEffectsFragment.this));
                return new EffectViewHolder(view);
            }
        }

        public void bindEffectItem(EffectViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            // The effect states are reloaded from the store on every bind, so notifyItemChanged is
            // enough to show stored changes.
            EffectState[] soundEffectStates = EffectStore.loadCurrentEffects(getContext());
            // Items 0, 1
            if (viewType == 0 || viewType == 1) {
                V3d7View dial = viewHolder.itemView.findViewById(R.id.dial_v3d7);
                dial.setEnabledFlags(soundEffectStates[EffectType.Virtual3D.filterIndex].enabled, soundEffectStates[EffectType.ReverbLevel.filterIndex].enabled);
                dial.setValues(soundEffectStates[EffectType.Virtual3D.filterIndex].level,
                        soundEffectStates[EffectType.ReverbLevel.filterIndex].level,
                        soundEffectStates[EffectType.ReverbSpread.filterIndex].level, true
                );

                EffectState currentEffect = viewType == 0 ? soundEffectStates[EffectType.Virtual3D.filterIndex] : soundEffectStates[EffectType.ReverbLevel.filterIndex];
                XImageView iconOn = viewHolder.itemView.findViewById(R.id.on);
                // The on icon is yellow while this page's effect is enabled and dark grey while it
                // is off.
                iconOn.setColorReplaceWith(currentEffect.enabled ? Color.YELLOW : Color.DKGRAY);

            // Item 2 : Bass Boost
            } else if (viewType == 2) {
                BoostSeekBar volumeDial = ((BoostSeekBar) viewHolder.itemView);
                // inverseInterpolate maps the stored level back into the bar's position within the
                // effect's min and max range.
                volumeDial.setValue(
                        (float) AppUtils.inverseInterpolate(
                                EffectType.BassBoost.minValue,
                                EffectType.BassBoost.maxValue,
                                soundEffectStates[EffectType.BassBoost.filterIndex].level,
                                false),
                        true);

                // Item 3 : Treble Boost
            } else if (viewType == 3) {
                BoostSeekBar volumeDial = ((BoostSeekBar) viewHolder.itemView);
                volumeDial.setValue(
                        (float) AppUtils.inverseInterpolate(
                                EffectType.TrebleBoost.minValue,
                                EffectType.TrebleBoost.maxValue,
                                soundEffectStates[EffectType.TrebleBoost.filterIndex].level,
                                false),
                        true);

            } else if (viewType == 4) {
                // Set value from preferences.
                PanSeekBar panSeekBar = ((PanSeekBar) viewHolder.itemView);
                // Pan is read from its own preference and not from the effect states.
                panSeekBar.setProgress((Float) Preferences.getValue(getContext(), PrefKeys.pan));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            bindEffectItem(holder, position);
        }

        @Override
        public void onClick(View view) {
            // Only needed for the toggle button
            int viewType = (Integer) ((ViewGroup) view.getParent()).getTag();
            if (viewType == 0) {
                MediaActivity.toggleVirtual3D(getActivity(), "");
            } else if (viewType == 1) {
                MediaActivity.toggleReverb(getActivity(), "");
            }
            // Rebinds the toggled page, so the icon color and dial flags pick up the new state
            // from the store.
            notifyItemChanged(viewType);
        }

        @Override
        public int getItemCount() {
            return 5;  // V3D, Reverb, BB, TB, Pan
        }
    }
}
