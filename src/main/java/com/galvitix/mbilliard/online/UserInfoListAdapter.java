/*
 * Backs a ListView with its own sorted copy of a user collection and renders each row as the
 * user's name. setItems replaces the whole copy, sorts it with UserInfo.compareTo and tells the
 * list to redraw, after which getCount, getItem and getView read from that copy.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UserInfoListAdapter extends BaseAdapter
{
	private Context context;
	private List<UserInfo> items = new ArrayList<UserInfo>();

	public UserInfoListAdapter(Context context, ListView list, int textViewResourceId)
	{
		this.context = context;
		// With a null list the adapter stays detached until the caller attaches it to a view.
		if( list != null ) list.setAdapter(this);
	}

	public void setItems(Collection<UserInfo> newItems)
	{
		// Copying into the private list means later changes to the caller's collection are not
		// shown until setItems is called again.
		items.clear();
		items.addAll(newItems);
		Collections.sort(items);
		this.notifyDataSetChanged();
	}

	public int getCount() {return items.size();}

	public Object getItem(int i)
	{
		Object retval = items.get(i);
		return retval;
	}

	/**
	 * The item id is the row position, not the user id, so it changes whenever sorting moves a
	 * user.
	 */
	public long getItemId(int i) {return i;}

	public View getView(int index, View cellRenderer, ViewGroup parent)
	{
		final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the recycled cellRenderer view is ignored.
		View v = vi.inflate(R.layout.user, null);
		TextView tt = (TextView) v.findViewById(R.id.usertxt);
        UserInfo userInfo = (UserInfo) getItem(index);
        if( userInfo != null )
            tt.setText(userInfo.userName);
		else
			tt.setText(null);
		return v;
	}
}
