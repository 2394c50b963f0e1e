/*
 * Manages a search EditText that a SearchHost supplies: showing and hiding it, and reporting its
 * query after a pause. Edits while the box is visible, and every toggle, replace any pending
 * message 0 on the handler. When that message fires with text that differs from lastQuery, the
 * host's onSearchChanged runs. getQuery returns text only while the box is visible. saveState and
 * attach carry the visibility and text over to a new EditText.
 */
package com.priribex.commonmobile;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.support.AppUtils;

public class SearchController {
	public interface SearchHost {
		EditText getSearchView();

		void onSearchChanged(SearchController controller);
	}

	private SearchHost host;
	private String lastQuery = "";
	private int savedVisibility;
	private String savedText;

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			View view = host.getSearchView();
			if (view == null || view.getVisibility() != View.VISIBLE) {
				return;
			}
			handler.removeMessages(0);
			// Each keystroke restarts the one-second delay, so typing "abc" quickly leads to a
			// single check about a second after the "c".
			handler.sendEmptyMessageDelayed(0, 1000);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String newQuery = host.getSearchView().getText().toString();
			// Drops checks where the text is unchanged, for example showing an empty box when
			// lastQuery is already empty.
			if (lastQuery.equals(newQuery)) {
				return false;
			}
			host.onSearchChanged(SearchController.this);
			lastQuery = newQuery;
			return false;
		}
	});

	SearchController(EditText searchView, SearchHost host) {
		this.host = host;
		searchView.setVisibility(View.GONE);
		searchView.addTextChangedListener(textWatcher);
	}

	public String getQuery() {
		EditText searchView = host.getSearchView();
		if (searchView == null) {
			return "";
		}
		if (searchView.getVisibility() == View.VISIBLE) {
			return searchView.getText().toString();
		} else {
			return "";
		}
	}

	public boolean isShown() {
		View view = host.getSearchView();
		if (view == null) {
			return false;
		}
		return view.getVisibility() == View.VISIBLE;
	}

	public void attach(EditText searchView, SearchHost host) {
		// Restores the state written by saveState. The setText call fires the watcher, so if the
		// restored box is visible a check is scheduled.
		searchView.addTextChangedListener(textWatcher);
		this.host = host;
		searchView.setVisibility(savedVisibility);
		searchView.setText(savedText);
	}

	public void saveState() {
		this.savedVisibility = host.getSearchView().getVisibility();
		this.savedText = host.getSearchView().getText().toString();
	}

	public void toggle() {
		EditText searchView = host.getSearchView();
		if (searchView == null) {
			return;
		}

		if (searchView.getVisibility() == View.VISIBLE) {
			AppUtils.hideKeyboard(searchView);
			// The text is cleared while the box is still visible, so the watcher fires; the
			// removeMessages below then replaces that one-second check with a half-second one.
			searchView.setText("");
			searchView.setVisibility(View.GONE);
		} else {
			searchView.setVisibility(View.VISIBLE);
			AppUtils.showKeyboard(searchView);
		}

		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 500);
	}
}
