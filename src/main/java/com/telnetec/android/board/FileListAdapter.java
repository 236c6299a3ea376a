/*
 * Adapter that shows a list of File objects as two-line rows, with the name on top and the parent
 * folder and formatted size below. It reuses convertView when one is given. The file whose
 * absolute path matches the game's pgnPath, ignoring case, is drawn in black and the others in
 * dark gray.
 */
package com.telnetec.android.board;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnetec.android.chess.R;

import java.io.File;
import java.util.ArrayList;

final class FileListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Raw list; getView casts every element to File, so it must hold only File objects.
     */
    private ArrayList files;
    final CgActivity activity;

    public FileListAdapter(CgActivity parent, Context context, ArrayList items) {
        activity = parent;
    	files = items;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        return files.size();
    }

    public final Object getItem(int position) {
        // Returns the position itself, not the File.
        return position;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(android.R.layout.two_line_list_item, null);
        } else {
            view = convertView;
        }

        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        File file = (File)files.get(position);
        	// the currently open file is shown in black
        	int color = file.getAbsolutePath().equalsIgnoreCase(activity.game.pgnPath) ? Color.BLACK : Color.DKGRAY;
        	text1.setMaxLines(1);
        	text1.setTextColor(color);
        	text1.setText(file.getName());
        	text2.setMaxLines(1);
        	text2.setTextColor(color);
        	// db_fsize is used as a format string, with the file length passed as a Long. The
        	// parent path and two spaces come before it.
        	text2.setText(file.getParent() + " " + String.format(" " + activity.getString(R.string.db_fsize)
        	, Long.valueOf(file.length())));

        return view;
    }
}
