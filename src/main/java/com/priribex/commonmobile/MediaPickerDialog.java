/*
 * Shows a dialog listing radio channels read from a database cursor, with a fast scroller for
 * jumping through the list, and reports the tapped channel to a listener. onCreateView builds the
 * views and a PickerAdapter, whose constructor queries the channels in the sort order stored in
 * preferences and gives the scroller its jump points. Rows read their data from the shared cursor
 * by position, and a click reads the same cursor again to rebuild the chosen channel. The cursor
 * is closed in onDestroyView, and the listener must be set with setListener before any row is
 * clicked.
 */
package com.priribex.commonmobile;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;
import app.support.Dimensions;
import app.support.Preferences;

import java.util.ArrayList;

public class MediaPickerDialog extends DialogFragment {

	private TextView titleView;
	private EditText searchBox;
	private RecyclerView recyclerView;
	private FastScrollerView scroller;

	private PickerAdapter adapter;

	private OnItemSelectedListener listener = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//#region Load and Create Views
		View view = inflater.inflate(LayoutIds.pickerDialog, container, false);

		titleView = view.findViewById(ViewIds.titleText);
		titleView.setText(Strings.pickerTitle);

		searchBox = view.findViewById(ViewIds.searchText);
		searchBox.setVisibility(View.GONE);

		// scroller must be assigned before the adapter is built, because the PickerAdapter
		// constructor hands its jump points to it.
		scroller = view.findViewById(ViewIds.fastScroller);
		adapter = new PickerAdapter();

		recyclerView = view.findViewById(ViewIds.recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		scroller.setRecyclerView(recyclerView);
		scroller.setTextColor(Color.WHITE);
		//#endregion

		return view;
	}

	@Override
	public void onDestroyView() {
		// The adapter's channel cursor goes with the view; the next view queries a new one.
		if (adapter != null && adapter.cursor != null) adapter.cursor.close();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		Dimensions maxSize = AppUtils.getScreenSize(this.getContext());
		// Fills the screen width and 80% of its height; for a 1080x2400 screen the window becomes
		// 1080x1920.
		this.getDialog().getWindow().setLayout(maxSize.width, (int) Math.round(maxSize.height * 0.8));
	}

	//======================================== LIST ADAPTER INNER CLASS ==================================
	private class PickerAdapter extends RecyclerView.Adapter<ChannelViewHolder> implements View.OnClickListener {
		/**
		 * Opened in the constructor and closed by onDestroyView; every bind and click moves its
		 * current row.
		 */
		Cursor cursor;
		int cellSize = AppUtils.dpToPx(80);
		int padding = AppUtils.dpToPx(5);

		protected PickerAdapter() {
			String sortBy = ((String) Preferences.get(getContext(), CommonApplication.channelSorting));
			cursor = RadioChannel.queryChannels(getContext(), null, sortBy, true);

			ArrayList<String> text = new ArrayList<String>();
			ArrayList<Integer> pos = new ArrayList<Integer>();
			String lastValue = "";
			// With title sorting, a point is added at each row whose first character differs from
			// the row before, so titles sorted by name give one point per letter, at the first row
			// with that letter.
			if (sortBy.equals("Title")) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int columnIndex = cursor.getColumnIndex("Title");
					String value = cursor.getString(columnIndex).substring(0, 1);
					if (!lastValue.equals(value)) {
						text.add(value);
						pos.add(cursor.getPosition());
						lastValue = value;
					}
				}
			} else {
				int maxPoints = 20;
				int len = Math.min(cursor.getCount(), maxPoints);
				// an empty list has no points to mark
				if (len > 0) {
					// Points are spaced stepSize rows apart, starting at row 0; with 45 rows, len
					// is 20 and stepSize 2, giving points at rows 0, 2, ..., 44, labelled 1 to 23.
					// With 7 rows every row gets a point.
					int stepSize = cursor.getCount() / len;
					for (int i = 0; i < cursor.getCount(); i += stepSize) {
						pos.add(i);
						text.add(Integer.toString(text.size() + 1));
					}
				}
			}

			// A failure to set the points is only logged, so the list still opens without them.
			try {
				scroller.setPoints(text, pos);
			} catch (Exception e) {
				CommonUtils.log.logException(e);
			}
		}

		public void bindItem(ChannelViewHolder holder, int layoutPosition) {
			cursor.moveToPosition(layoutPosition);

			RadioChannel record = new RadioChannel(cursor);

			// The row position is stored on the overlay so onClick can find the same cursor row
			// again.
			holder.overlay.setTag(layoutPosition);

			String genres = TrackData.joinGenres(record.getGenres());
			if (genres == null || genres.length() == 0) {
				genres = "?";
			}

			holder.genreView.setText(record.title);
			holder.countryView.setText(genres);
			holder.logoImage.setPadding(padding, padding, padding, padding);
			// FIT_CENTER here replaces the CENTER_CROP set when the holder was created.
			holder.logoImage.setScaleType(ScaleType.FIT_CENTER);
			ImageLoader.load(holder.logoImage.getContext(), record.logoUrl, holder.logoImage, true);

			CommonUtils.highlightRow(holder.itemView, layoutPosition, Color.WHITE);
		}

		@NonNull
		@Override
		public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			ChannelViewHolder holder = ChannelViewHolder.create(parent, false, null);
			holder.logoImage.setScaleType(ScaleType.CENTER_CROP);
			holder.logoImage.setVisibility(View.VISIBLE);
			holder.logoImage.setPadding(padding, padding, padding, padding);

			holder.flagImage.setImageGlide(DrawableIds.placeholderImage);

			// The shared holder layout is cut down to the logo and two text views: the title, URL,
			// rank and flag views are hidden, and each row is cellSize (80dp) tall.
			holder.titleView.setVisibility(View.GONE);
			holder.urlView.setVisibility(View.GONE);
			holder.rankView.setVisibility(View.GONE);
			holder.overlay.setOnClickListener(this);

			holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
			holder.flagImage.setVisibility(View.GONE);

			return holder;
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Nothing is reported if the stored position no longer maps to a row of the cursor.
			if (cursor.moveToPosition(position)) {
				RadioChannel record = new RadioChannel(cursor);
				listener.onItemSelected(MediaPickerDialog.this, record);
			}
		}

		@Override
		public int getItemCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
			this.bindItem(holder, position);
		}

	}
	//========================================= LIST ADAPTER INNER CLASS ===========================================

	//=========================================== GET, SET, ADD, REMOVE ==============================

	public MediaPickerDialog setListener(OnItemSelectedListener listener) {
		// Returns this so the call can be chained onto construction of the dialog.
		this.listener = listener;
		return this;
	}
	//=========================================== INNER CLASS ============================================

	public interface OnItemSelectedListener {
		void onItemSelected(MediaPickerDialog dialog, RadioChannel item);
	}
}
