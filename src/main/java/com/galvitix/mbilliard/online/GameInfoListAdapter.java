/*
 * Shows a sorted list of online games in a ListView. The constructor attaches the adapter to the
 * list and loads the initial games. setItems replaces the contents, sorts them by id through
 * GameInfo.compareTo and signals a redraw. getView inflates a new row for each position and fills
 * it one of two ways: an open game shows one player in the second slot with a play button, and a
 * full game shows both players with their country flags.
 */
package com.galvitix.mbilliard.online;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GameInfoListAdapter extends BaseAdapter {
	private Activity context;
	private List<GameInfo> data = new ArrayList<GameInfo>();
	private int selectedIndex;
	/**
	 * The listview must not be null, since setAdapter is called on it directly. data is a raw
	 * Collection passed straight to setItems, so its elements must be GameInfo or the sort and the
	 * casts in getView fail.
	 */
	public GameInfoListAdapter(Activity context, ListView listview, Collection data){
		this.context = context;
		listview.setAdapter(this);
		this.setItems(data);
	}
	@Override
	public int getCount() {
		return data.size();
	}
	public void setItems(Collection<GameInfo> games) {
		// Clearing, adding, sorting and notifying all happen under a lock on the list, so
		// concurrent setItems calls cannot interleave their steps.
		synchronized (data) {
			data.clear();
			data.addAll(games);
			Collections.sort(data);
			notifyDataSetChanged();
		}
	}
	@Override
	public Object getItem(int i) {
		Object retval = data.get(i);
		return retval;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int index, View cellRenderer, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.gameopen, null);

        TextView player1TV = (TextView)v.findViewById(R.id.player1name) ;
        TextView player2TV = (TextView)v.findViewById(R.id.player2name) ;
        ImageView player1flag = (ImageView)v.findViewById(R.id.player1flag) ;
        ImageView player2flag = (ImageView)v.findViewById(R.id.player2flag) ;
        Button playBtn = (Button)v.findViewById(R.id.youplay) ;
        GameInfo gameInfo = (GameInfo) getItem(index);
        if (gameInfo != null) {
        	// The play button is visible only while a seat is free.
        	playBtn.setVisibility(gameInfo.isOpen()?View.VISIBLE:View.GONE);
        	if (gameInfo.isOpen()) {
        		// For an open game the present player is chosen: player1 if set, otherwise
        		// player2. The country follows the same choice, so when player1 is null, player2's
        		// name and player2Country are used.
        		String player = null;
        		String playerCountry = null;
        		if (gameInfo.player1 != null) {
        			player = gameInfo.player1;
        		} else {
        			player = gameInfo.player2;
        		}
        		if (gameInfo.player1 != null) {
        			playerCountry = gameInfo.player1Country;
        		} else {
        			playerCountry = gameInfo.player2Country;
        		}
        		// The waiting player always goes into the second slot, and the first slot's name
        		// and flag are hidden below.
        		player2TV.setText(player);
                if (playerCountry != null) {
                	// The country string is looked up as a drawable resource name in the app
                	// package. getIdentifier returns 0 when nothing matches, which hides the flag
                	// instead of setting an image.
                	int flagId = context.getResources().getIdentifier(playerCountry, "drawable", context.getPackageName());
                	if (flagId>0) player2flag.setImageResource(flagId);
                	else player2flag.setVisibility(View.GONE);
                }
                player1TV.setVisibility(View.GONE);
                player1flag.setVisibility(View.GONE);
        	} else {
        		player1TV.setText(gameInfo.player1);
        		player2TV.setText(gameInfo.player2);
                if (gameInfo.player1Country != null) {
                	int flagId = context.getResources().getIdentifier(gameInfo.player1Country, "drawable", context.getPackageName());
                	if (flagId>0) player1flag.setImageResource(flagId);
                	else player1flag.setVisibility(View.GONE);
                }
                if (gameInfo.player2Country != null) {
                	int flagId = context.getResources().getIdentifier(gameInfo.player2Country, "drawable", context.getPackageName());
                	if (flagId>0) player2flag.setImageResource(flagId);
                	else player2flag.setVisibility(View.GONE);
                }
        	}
        } else {
        	// A null item hides every view in the row, leaving it blank.
        	player1TV.setVisibility(View.GONE);
    		player2TV.setVisibility(View.GONE);
            player1flag.setVisibility(View.GONE);
            player2flag.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
        }
        
        return v;
	} 
}
