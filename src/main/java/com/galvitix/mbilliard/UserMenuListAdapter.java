/*
 * Adapts an array of Command items to rows of the shareitem layout, showing each command's label
 * and icon. actionId is carried with each item but not read here.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

public class UserMenuListAdapter extends ArrayAdapter {

	Activity context;
	Object[] items;
	boolean[] arrows;

	public UserMenuListAdapter(Activity context, Object[] items) {
		super(context, R.layout.shareitem, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

			// A new row is inflated on each call; convertView is not reused.
			View row = context.getLayoutInflater().inflate(
					R.layout.shareitem, null);

			TextView label = (TextView) row.findViewById(R.id.appname);
			// Items must be Command instances, or this cast throws ClassCastException.
			Command command = (Command) items[pos];
			label.setText(command.label);

			ImageView image = (ImageView) row.findViewById(R.id.applogo);
			// iconResId must be a drawable resource id, which setImageResource loads.
			image.setImageResource(command.iconResId);

			return row;
	}
	
	public static class Command {
	    public int iconResId;
	    public String label;
	    public int actionId;

	    public Command(int iconResId, String label, int actionId) {
	        this.iconResId = iconResId;
            this.label = label;
            this.actionId = actionId;
	    }

	}
}
