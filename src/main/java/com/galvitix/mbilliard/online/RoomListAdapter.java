/*
 * Array adapter that draws each RoomInfo as a roomitem row showing its name and player count. It
 * keeps its own reference to the list handed to ArrayAdapter, so getView reads the same items that
 * add and clear change.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;

import java.util.ArrayList;

public class RoomListAdapter extends ArrayAdapter<RoomInfo>
{
	private Context context;
	private ArrayList<RoomInfo> items;

	public RoomListAdapter(Context context, int textViewResourceId, ArrayList<RoomInfo> items) 
	{
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
	}


	/**
	 * Writes to the shared list directly and does not call notifyDataSetChanged.
	 */
	public void addItem(RoomInfo roomInfo) 
	{
			items.add(roomInfo);
	}

	public void removeItem(RoomInfo roomInfo) 
	{
		items.remove(roomInfo);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		RoomInfo roomInfo = items.get(position);
		// A recycled row passed in by the ListView is reused; a new row is inflated only when none
		// is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.roomitem, null);
		}
		
		if (roomInfo != null)
		{
			TextView tt = (TextView) v.findViewById(R.id.roomname);
			if (tt != null)
			{
				String txt = roomInfo.name;
				// A room counts as full once playerCount reaches maxPlayers; for example, 8 of 8
				// shows the name followed by the localized full label.
				if(roomInfo.playerCount >= roomInfo.maxPlayers)
					txt+= MBilliard.getL18nString(R.string.multiplayer_room_list_full);
				tt.setText(txt);
			}

			TextView pc = (TextView) v.findViewById(R.id.roomplayercount);
			if(pc != null)
				pc.setText(""+roomInfo.playerCount);
		}
		
		return v;
	}
	
}
