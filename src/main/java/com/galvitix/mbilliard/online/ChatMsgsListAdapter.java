/*
 * Feeds a ListView with chat lines held in an in-memory list that setItems replaces and addItem
 * appends to. Each change calls notifyDataSetChanged so the list redraws. getView builds every row
 * fresh from the layout and renders it as styled HTML, with colors picked by the dark-theme flag.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatMsgsListAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMessage> items = new ArrayList<ChatMessage>();
	private boolean darkTheme = false;

	/**
	 * A null listview is allowed; the adapter is then not attached, and the caller must set it on
	 * a list itself.
	 */
	public ChatMsgsListAdapter(Context context,ListView listview){
		this.context = context;
		if (listview != null) {
		    listview.setAdapter(this);
		}
	}
	public void setItems(Collection<ChatMessage> newItems){
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}
	public void addItem(ChatMessage msg) {
		items.add(msg);
		// Trims from the front so the oldest messages drop first; adding a 31st message removes
		// index 0 and leaves 30. setItems does not apply this cap.
		while (items.size() > 30) {
			items.remove(0);
		}		
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int i) {
		Object retval = items.get(i);
		return retval;
	}
	@Override
	public long getItemId(int i) {
		return i;
	}
	/**
	 * No notifyDataSetChanged follows, so rows already shown keep their colors until the next
	 * redraw.
	 */
	public void setDarkTheme(boolean b) {
		darkTheme = b;
	}
	@Override
	public View getView(int index, View cellRenderer, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.user, null);

        TextView tt = (TextView)v.findViewById(R.id.usertxt) ;
        ChatMessage msg = (ChatMessage) getItem(index);
        if (msg != null) {
        	if (msg.sender != null) {
        		String textColor;
        		if (darkTheme)
        			textColor = "#ffffff";
        		else
        			textColor = "#000000";
        	    // Sender and body are HTML-escaped before being wrapped in font tags, so markup
        	    // typed into a message shows as plain text instead of styling the row.
        	    String senderText = TextUtils.htmlEncode(msg.sender);
        	    String bodyText = msg.text != null ? TextUtils.htmlEncode(msg.text) : null;
        	    tt.setText(Html.fromHtml("<font color='"+(darkTheme?"#CC9C95":"#990000")+"'>"+senderText+":</font> <font color = '"+textColor+"'>"+bodyText+"</font>"));
        	} else {
        		// A message without a sender is passed to Html.fromHtml without escaping, so its
        		// text is read as markup.
        		tt.setText(Html.fromHtml(msg.text));
        	}
        } else {
        	tt.setText(null);
        }
        
        return v;
	}  
}
