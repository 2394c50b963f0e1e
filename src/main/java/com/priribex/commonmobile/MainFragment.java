/*
 * Runs the main screen: a pager of four library pages with its tab strip, a strip of sound preset
 * tabs built from the stored preset names, and a bottom player bar driven by a
 * MediaControllerCompat. onViewCreated wires the views, restores the last page from preferences,
 * registers the controller callback and two local broadcast receivers, and then replays the
 * session's current metadata and playback state; onDestroyView unregisters them. The first parsed
 * metadata reveals the player bar and the preset strip and selects the saved preset. Clicks are
 * dispatched by view id to fragment transactions, dialogs, popup menus or custom transport
 * actions.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import flags.ImageAssets;
import app.support.BackHandlingFragment;
import app.support.PopupMenuCallback;
import app.support.Preferences;
import support.Utils;

import com.google.android.material.tabs.TabLayout;
import com.priribex.commonmobile.controls.PlayPauseButton;
import com.priribex.support_library.XImageView;

import java.util.List;

public class MainFragment extends BackHandlingFragment implements View.OnClickListener {

	private ViewPager pager;
	private TextView titleText;
	private TextView albumText;
	private TabLayout mainTabs;
	private TabLayout presetTabs;
	private LinearLayout bottomBar;
	private XImageView coverArt;
	private PlayPauseButton playPauseButton;
	private XImageView countryButton;
	private XImageView searchButton;
	private XImageView sortButton;

	private MediaControllerCompat mediaController;

    /**
     * Handles the two local broadcasts registered in onViewCreated. "BROADCAST_X" refreshes
     * visibility across the fragment's view, and a country change reloads the flag image for the
     * stored country.
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null)
                return;

            if (intent.getAction().equals("BROADCAST_X")) {
                AppUtils.updateVisibility(getView());
            } else if ("BROADCAST_COUNTRY_CHANGED".equals(intent.getAction())) {
                countryButton.setImageFromAsset(
                        ImageAssets.assetPath((String)Preferences.get(getContext(), PrefKeys.country)));
            }
        }
    };

    private MediaControllerCompat.Callback controllerCallback=new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            // Metadata can be null, for example when onViewCreated replays it before anything has
            // loaded.
            if (metadata==null) {
                return;
            }

            final String album=metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            titleText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            // A missing or empty album is shown as "?".
            albumText.setText(album==null || album.length()==0 ? "?" : album);

            try {
                // Track details come from a custom metadata string. If parsing or loading fails,
                // the exception is logged and the bar and preset strip keep their current state.
                TrackData trackData=new TrackData(metadata.getString("com.example.commonmobile.track_data"));
				TrackSource source= trackData.location.source;
				if (source == TrackSource.INTERNET_RADIO) {
                    // Resets the tint and padding that a failed local cover sets, so a radio image
                    // is not drawn with the fallback styling.
                    coverArt.setColorReplaceWith(0);
                    coverArt.setPadding(0, 0, 0, 0);
                    ImageLoader.load(getContext(), trackData.imageUrl, coverArt, false);
                }				
                else if (source == TrackSource.LOCAL_DISK) {
                    coverArt.setColorReplaceWith(0);
                    coverArt.setPadding(0, 0, 0, 0);
                    // Local tracks load their cover from the media location. On error, the default
                    // cover is shown with a green tint and 30 dp padding, and any failure in doing
                    // so is ignored. Sources other than these two leave the previous cover in
                    // place.
                    ImageLoader.display(trackData.location, coverArt,
				            new ImageLoader.LoadCallback() {
                                @Override
                                public void onError(MediaLocation location, XImageView imageView, Exception error) {
                                    try {
                                        int padding=Utils.dpToPx(30);
                                        coverArt.setColorReplaceWith(Color.GREEN);
                                        coverArt.setPadding(padding, padding, padding, padding);
                                        coverArt.setImageGlide(DrawableIds.defaultCover);
                                    } catch (Exception e1) {
                                    }
                                }
                            });
                }
                bottomBar.setVisibility(View.VISIBLE);
                // The strip is revealed only on the first metadata that arrives while it is still
                // hidden. So the saved preset is selected only then, and later tracks keep the
                // user's choice.
                if (presetTabs.getVisibility()==View.GONE) {
                    presetTabs.setVisibility(View.VISIBLE);
                    selectSavedTab();
                }
            } catch(Exception e) {
                AppUtils.log.error(e);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            // Shows the info dialog only when the event reports 3D on and output on the speaker,
            // read from extras keys "0" and "1".
            if (event.equals("MESSAGE_DSP_3D_ON_OFF")) {
                boolean enableDsp3D=extras.getBoolean("0");
                boolean onSpeaker=extras.getBoolean("1");
                if (enableDsp3D && onSpeaker){
                    MediaActivity.showInfoDialog(getActivity());
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state==null)
                return;

			playPauseButton.setPlayState(state);
        }
    };

	/**
	 * Applies the preset named by the tab's text. Calling select() in selectSavedTab also lands
	 * here when it changes the selection, so the saved preset is applied again.
	 */
	TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				MediaActivity.setPreset(getActivity(), tab.getText().toString(), "");
            }

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
            }
		};

	/**
	 * Serves four fixed pages and also listens to its own pager for page changes. With
	 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current page's fragment is resumed, which
	 * getResumedChildFragment relies on to find the visible list.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		LibraryType[] tabTypes=new LibraryType[]{
				LibraryType.RadioAllChannels,
                LibraryType.RadioAllGenres,
                LibraryType.Folder,
                LibraryType.Favourite
        };
		int scrollState;

		public MainPagerAdapter(FragmentManager fm) {
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTypes[position].labelResId);
		}

		@Override
		public Fragment getItem(int position) {
			// The Folder and Favourite pages have their own fragments, while both radio pages
			// share the channel list fragment set to their type.
			if (tabTypes[position]==LibraryType.Folder) {
				return new MusicPlayer3dLinkFragment();
			} else if (tabTypes[position]==LibraryType.Favourite) {
				return new FavouriteFragment();
			}

			return new RadioChannelListFragment().withListType(tabTypes[position]);
		}

		@Override
		public int getCount() {
			return tabTypes.length;
		}

		/**
		 * Reads the page index from preferences, so onPageSelected must store it first, and the
		 * stored index must be 0 to 3. Search shows on both radio pages and sort only on the
		 * all-channels page: index 1 shows search and hides sort.
		 */
		void updateButtonVisibility() {
            int position = (int)Preferences.get(getContext(), PrefKeys.selectedFragmentIndex);

			if (tabTypes[position]==LibraryType.RadioAllChannels
					|| tabTypes[position]==LibraryType.RadioAllGenres) {
				searchButton.setVisibility(View.VISIBLE);
			} else {
				searchButton.setVisibility(View.GONE);
            }

			sortButton.setVisibility(tabTypes[position]==LibraryType.RadioAllChannels ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Updating on every scroll-state change covers the settle to idle after a swipe, when
			// onPageSelected skipped the update.
			this.scrollState=state;

			updateButtonVisibility();
		}

		@Override
		public void onPageSelected(int position) {
            Preferences.set(getContext(), PrefKeys.selectedFragmentIndex, position);

			// While a swipe is still moving, the update is left to onPageScrollStateChanged.
			if (scrollState==ViewPager.SCROLL_STATE_IDLE) {
				updateButtonVisibility();
            }
		}
	}

	/**
	 * Returns the first resumed radio list among the child fragments, or null when the current
	 * page is Folder or Favourite.
	 */
	RadioChannelListFragment getResumedChildFragment() {
		List<Fragment> fragments=getChildFragmentManager().getFragments();
        for (int i=0; i<fragments.size(); i++) {
            Fragment fragment=fragments.get(i);
            if (fragment instanceof RadioChannelListFragment && fragment.isResumed()) {
                return (RadioChannelListFragment)fragment;
            }
        }
		return null;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after the fragment is detached are ignored.
		if (getActivity()==null) return;

		if (v.getId()==ViewIds.menuButton) {
			// The menu is added on top of this fragment rather than replacing it, and popping the
			// back stack removes it.
			getActivity().getSupportFragmentManager().beginTransaction()
			.add(ViewIds.fragmentContainer, new FragmentMenu())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
			.addToBackStack("")
			.commit();
		} else if (v.getId()==ViewIds.countryButton) {
			// The country picker is shown as a dialog through the parent fragment manager.
			new CountrySelectorFragment().show(getParentFragmentManager(), "A");
		} else if (v.getId()==ViewIds.equalizerButton) {
			// Unlike the menu, the effects screen replaces the container's content, and going back
			// restores it.
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(ViewIds.fragmentContainer, new SoundEffectsFragment())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack("")
			.commit();
		} else if (v.getId()==ViewIds.searchButton) {
            RadioChannelListFragment fragment = getResumedChildFragment();

            // Does nothing on pages without a resumed channel list.
            if (fragment!=null) {
                fragment.toggleSearch();
            }
		} else if (v.getId()==ViewIds.sortButton) {
			Utils.createResPopupMenu(
			            v.getContext(),
			            v,
					    new int[] {
								Strings.sortByTitle,
								Strings.sortByRank
					    },
			            new PopupMenuCallback() {
                            @Override
                            public void onItemClick(PopupMenu menu, String title) {
                                // The popup can call back after the fragment is detached.
                                if (getContext()==null) return;

                                // The clicked item is matched by its displayed text and stored as
                                // "Title" or "Rank". The broadcast is sent even if neither title
                                // matches.
                                if (title.equals(getString(Strings.sortByTitle))) {
                                    Preferences.set(getContext(), PrefKeys.channelSorting, "Title");
                                } else if (title.equals(getString(Strings.sortByRank))) {
                                    Preferences.set(getContext(), PrefKeys.channelSorting, "Rank");
                                }

                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("BROADCAST_CHANNEL_SORTING_CHANGED"));
                            }
                        }
			).show();
		} else if (v.getId()==ViewIds.playPauseButton) {
            // The ad manager is told about a pause before the toggle is sent, but only when playback
            // is currently playing.
            if (mediaController.getPlaybackState().getState()== PlaybackStateCompat.STATE_PLAYING) {
                ((MediaActivity)getActivity()).adManager.maybeShowInterstitial();
            }
            mediaController.getTransportControls().sendCustomAction("MESSAGE_PLAY_PAUSE_TRACK", null);
		} else if (v.getId()==ViewIds.nextButton) {
			// Next and previous reach the session as custom actions, not as skipToNext or
			// skipToPrevious.
			mediaController.getTransportControls().sendCustomAction("MESSAGE_NEXT_TRACK", null);
        } else if (v.getId()==ViewIds.previousButton) {
            mediaController.getTransportControls().sendCustomAction("MESSAGE_PREVIOUS_TRACK", null);
		} else if (v.getId()==ViewIds.playerBar) {
			// The full player is added and this fragment hidden in one transaction. Going back
			// shows this fragment again, which triggers onHiddenChanged.
			getActivity().getSupportFragmentManager().beginTransaction()
			.add(ViewIds.fragmentContainer, new RadioPlayerFragment())
			.hide(this)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack("")
			.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppUtils.log.debug("FragmentMain onCreateView");
		return inflater.inflate(LayoutXml.fragmentMain, container, false);
	}

	@Override
	public void onDestroyView() {
		// The callback is removed only if onViewCreated obtained a controller.
		if (mediaController != null) {
			mediaController.unregisterCallback(controllerCallback);
		}
		if (getContext()!=null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
		}
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Shows the banner again when this fragment becomes visible, for example after the full
		// player is popped off the back stack.
		if (hidden==false) {
			if (getView()!=null && getView()!=null) {
				((MediaActivity)getActivity()).adManager.showBanner((ViewGroup)getView().findViewById(ViewIds.playbackHelperContainer));
			}
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		((MediaActivity)getActivity()).adManager.showBanner((ViewGroup)v.findViewById(ViewIds.playbackHelperContainer));
		v.findViewById(ViewIds.menuButton).setOnClickListener(this);
		v.findViewById(ViewIds.equalizerButton).setOnClickListener(this);
		v.findViewById(ViewIds.playerBar).setOnClickListener(this);

		// Search and sort are kept in fields because the pager adapter toggles their visibility.
		searchButton=v.findViewById(ViewIds.searchButton);
		searchButton.setOnClickListener(this);

		sortButton=v.findViewById(ViewIds.sortButton);
		sortButton.setOnClickListener(this);

		countryButton=v.findViewById(ViewIds.countryButton);
		countryButton.setOnClickListener(this);
        countryButton.setImageFromAsset(
                ImageAssets.assetPath((String)Preferences.get(v.getContext(), PrefKeys.country)));

		// The adapter doubles as the page change listener, so the selected page is saved and the
		// buttons are updated.
		MainPagerAdapter adapter=new MainPagerAdapter(getChildFragmentManager());
		pager=v.findViewById(ViewIds.viewPager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(adapter);
        // Restores the last page from preferences, and the stored index must be below the four
        // pages.
        pager.setCurrentItem((int) Preferences.get(v.getContext(), PrefKeys.selectedFragmentIndex));
		
		mainTabs=v.findViewById(ViewIds.mainTabs);
		mainTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
		mainTabs.setTabTextColors(Color.GRAY, Color.WHITE);
		// Tab titles come from the adapter's getPageTitle.
		mainTabs.setupWithViewPager(pager);

		titleText=v.findViewById(ViewIds.titleText);
		albumText=v.findViewById(ViewIds.albumText);

		// The preset strip is built once per view, so presets saved later appear only after the
		// view is recreated.
		String[] names= EffectStore.listSoundNames(getContext());
		presetTabs=v.findViewById(ViewIds.presetTabs);
		presetTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
		presetTabs.setTabTextColors(Color.GRAY, Color.WHITE);
		// The strip is kept hidden until the first metadata arrives.
		presetTabs.setVisibility(View.GONE);

		for (int i=0; i<names.length; i++) {
			presetTabs.addTab(
					presetTabs.newTab()
							.setText(names[i])
			);
		}
		// The listener is added after the tabs, so the automatic selection of the first added tab
		// does not apply a preset.
		presetTabs.addOnTabSelectedListener(tabSelectedListener);

		bottomBar =v.findViewById(ViewIds.playerBar);
		// The bar is hidden until metadata is parsed.
		bottomBar.setVisibility(View.GONE);
		coverArt=v.findViewById(ViewIds.coverArt);
		playPauseButton=v.findViewById(ViewIds.playPauseButton);
		playPauseButton.setOnClickListener(this);

		XImageView forwardButton=v.findViewById(ViewIds.nextButton);
		// The next and previous buttons may be absent from the layout, hence the null checks.
		if (forwardButton!=null) {
			forwardButton.setOnClickListener(this);
		}
		XImageView backwardButton=v.findViewById(ViewIds.previousButton);
		if (backwardButton!=null) {
			backwardButton.setOnClickListener(this);
		}

		mediaController=MediaActivity.getMediaController(getActivity());
		// Without a controller, the callback and receivers are not registered and the player bar
		// stays hidden.
		if (mediaController==null)
			return;

		mediaController.registerCallback(controllerCallback);
		// Replays the current metadata and state so the bar reflects a session that is already
		// playing, without waiting for the next change.
		controllerCallback.onMetadataChanged(mediaController.getMetadata());
		controllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());

        // The same receiver is registered under two filters, one per action.
        LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_COUNTRY_CHANGED"));
        LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_X"));

        // Sending "BROADCAST_X" now makes the freshly registered receiver run the visibility
        // update once.
        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("BROADCAST_X"));
	}

	private void selectSavedTab() {
		// selects the tab of the saved preset after a short delay
		presetTabs.postDelayed(new Runnable() {
            public void run() {
                // Runs 300 ms after posting and skips the work if the fragment has been detached
                // by then. Every tab whose text equals the stored preset name is selected, so the
                // last match wins.
                if (getContext()==null)
                    return;

                String presetName = (String) Preferences.get(getContext(), PrefKeys.lastSelectedPresetName);
                for (int i = 0; i< presetTabs.getTabCount(); i++) {
                    TabLayout.Tab tab=presetTabs.getTabAt(i);
                    if (tab.getText().toString().equals(presetName)) {
                        tab.select();
                    }
                }
            }
        }, 300);
	}

	/**
	 * Only delegates to the superclass, as onResume does.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
