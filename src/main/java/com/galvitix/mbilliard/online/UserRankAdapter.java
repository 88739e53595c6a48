/*
 * Renders leaderboard rows from a list that the caller passes in and that the ArrayAdapter base
 * shares. Each row shows a rank taken from its position, the user name, an optional country flag
 * and the points. addItem and removeItem change that shared list directly and do not notify, so
 * the view shows the change after notifyDataSetChanged is called.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.ArrayList;

public class UserRankAdapter extends ArrayAdapter<UserRank>
{
	private ArrayList<UserRank> items;
	private Context context;

	public UserRankAdapter(Context context, int textViewResourceId, ArrayList<UserRank> items)
	{
		super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
	}

    public void addItem(UserRank userRank) {items.add(userRank);}
    /**
     * remove matches by UserInfo.equals, so it drops the first entry with the same userId even
     * when it is a different object.
     */
    public void removeItem(UserRank userRank) {items.remove(userRank);}

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		UserRank userRank = items.get(position);

		// A recycled row is reused, so every view it holds must be set again below, including the
		// flag's visibility.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.toplistitem, null);
		}
        if (userRank != null)
        {
			TextView tt = (TextView) v.findViewById(R.id.tlusrrank);
			// The rank comes only from list order, so position 0 shows "1." whatever the user's
			// points are.
			tt.setText((position + 1) + ".");
			tt = (TextView) v.findViewById(R.id.tlusrname);
			tt.setText(userRank.userName);
            if( userRank.countryCode != null )
            {
                // The country code is used as a drawable resource name; getIdentifier returns 0
                // when no drawable has that name, and the flag is then hidden.
                int id = context.getResources().getIdentifier(userRank.countryCode, "drawable", context.getPackageName());
                // A recycled row hidden earlier is shown again when its user has a flag.
                if( id > 0 ) {
                    ((ImageView) v.findViewById(R.id.tlusrcountry)).setImageResource(id);
                    v.findViewById(R.id.tlusrcountry).setVisibility(View.VISIBLE);
                }
                else v.findViewById(R.id.tlusrcountry).setVisibility(View.GONE);
            }
            else v.findViewById(R.id.tlusrcountry).setVisibility(View.GONE);

            tt = (TextView) v.findViewById(R.id.tlusrpoints);
			// The points view may be missing from the row layout, so it is set only when found.
			if(tt != null) tt.setText("" + userRank.points);
        }

		return v;
	}
}
