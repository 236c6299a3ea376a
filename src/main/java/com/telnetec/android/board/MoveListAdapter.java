/*
 * Adapter that lists the games in the game's database, with dbGameCount rows. Each row is a
 * TextView numbered from 1 with text from getEngineString(5, position). The row at dbGameIndex is
 * black and the others are dark gray.
 */
package com.telnetec.android.board;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class MoveListAdapter extends BaseAdapter {
	final CgActivity activity;
    private LayoutInflater mInflater;

    public MoveListAdapter(CgActivity parent, Context context) {
        activity = parent;
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        return activity.game.dbGameCount;
    }

    public final Object getItem(int position) {
        return position;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
    	TextView textview;
    	if (convertView == null) {
    		// New rows get two lines at 17 sp. Recycled views keep those settings, so only color
    		// and text are set on each call.
    		textview = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    		textview.setMaxLines(2);
    		textview.setTextSize(17);
    	} else {
    		textview = (TextView) convertView;
    	}
    	int color = (position == activity.game.dbGameIndex) ? Color.BLACK : Color.DKGRAY;
    	textview.setTextColor(color);
    	// Position 0 shows as "1. " followed by its engine string.
    	textview.setText((1+position) + ". " + activity.game.getEngineString(5, position));
    	return textview;	
    }
}
