/*
 * Adapter that shows a list of locales, one row per locale inflated from the language layout.
 * addItem appends a locale and refreshes the list at once.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageListAdapter extends BaseAdapter {

	private List<Locale> items = new ArrayList<Locale>();
	private Context context;

	public LanguageListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(Locale locale) {
		items.add(locale);
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int i) {
		Object retval = items.get(i);
		return retval;
	}

	public long getItemId(int i) {
		// The row position doubles as the item id.
		return i;
	}

	/**
	 * Inflates a new row on every call without reusing cellRenderer. Example: Locale("de","AT")
	 * shows "Deutsch (AT) " with a trailing space; a null locale shows empty text.
	 */
	public View getView(int index, View cellRenderer, ViewGroup parent) {
		View v;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.language, null);

		TextView tt = (TextView) v.findViewById(R.id.langName);
		Locale locale = (Locale) getItem(index);
		if (locale != null) {
			String langLabel = locale.getDisplayLanguage(locale);
			String country = locale.getCountry();
			if (country != null && country.trim().length() > 0) {
				langLabel += " (" + country + ") ";
			}
			tt.setText(langLabel);
		} else {
			tt.setText(null);
		}

		return v;
	}

}
