/*
 * Adapts an array of share targets to rows of the shareitem layout, each showing a target's icon
 * and name. Every item must be a ShareDestination, since getView casts it.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

public class ShareIntentListAdapter extends ArrayAdapter {

	Activity context;
	Object[] items;
	boolean[] arrows;

	@SuppressWarnings("unchecked")
	public ShareIntentListAdapter(Activity context, Object[] items) {
		super(context, R.layout.shareitem, items);
		this.context = context;
		this.items = items;
	}

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

            // a fresh row is inflated every time; convertView is not reused
            View row = context.getLayoutInflater().inflate(R.layout.shareitem, null);

            TextView label = (TextView) row.findViewById(R.id.appname);
            // An item that is not a ShareDestination makes this cast throw ClassCastException.
            ShareDestination dest = (ShareDestination) items[pos];
            label.setText(dest.name);

            ImageView image = (ImageView) row.findViewById(R.id.applogo);
            image.setImageDrawable(dest.icon);

            return row;
    }

    /**
     * Describes one share target. getView reads only icon and name; packageName and className are
     * kept on the item but not used by this adapter.
     */
    static class ShareDestination {
        public Drawable icon;
        public String name;
        public String packageName;
        public String className;

        ShareDestination(Drawable icon, String name, String packageName, String className) {
            this.icon = icon;
            this.name = name;
            this.packageName = packageName;
            this.className = className;
        }
    }
}
