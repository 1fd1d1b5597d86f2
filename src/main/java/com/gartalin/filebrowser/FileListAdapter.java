/*
 * Turns three parallel lists, all indexed by position, into grid_item views: the display name, the
 * full path used to pick an icon, and a ready-made size string. A status array, also indexed by
 * position, sets the colour of each name. getView reuses a recycled view when it is given one and
 * sets every field again, so nothing carries over from the item that view showed before. Folders
 * get the folder icon, and files get an icon chosen from the kind string that Util.getMIMEType
 * returns.
 */
package com.gartalin.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The grid's adapter: one grid_item a name, with the icon of its kind, the name (green where its
 * status is 1, else white) and the size text.
 */
public class FileListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mItems;
	private List<String> mPaths;
	private List<String> mSizes;
	/**
	 * Holds one entry per position, and a 1 paints that name green. It must be at least as long as
	 * the lists, or getView throws.
	 */
	private int[] mStatus;

	public FileListAdapter(Context context, List<String> items,
			List<String> paths, List<String> sizes, int[] status, int type) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mPaths = paths;
		mSizes = sizes;
		mStatus = status;
	}

	/**
	 * Swaps in the array without telling the grid, so items already on screen keep their old
	 * colour until they are drawn again.
	 */
	public void setStatus(int[] status) {
		mStatus = status;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.grid_item, parent, false);
		File f = new File(mPaths.get(position));
		((ImageView) convertView.findViewById(R.id.ItemImage))
				.setImageResource(getIcon(f));
		TextView text = (TextView) convertView.findViewById(R.id.ItemText);
		text.setText(mItems.get(position));
		text.setTextColor(mStatus[position] == 1 ? Color.GREEN : Color.WHITE);
		((TextView) convertView.findViewById(R.id.ItemSize)).setText(mSizes
				.get(position));
		return convertView;
	}

	private static int getIcon(File f) {
		if (f.isDirectory())
			return R.drawable.folder;
		// The kind string is matched exactly, and any value not listed below falls through to the
		// generic file icon.
		String type = Util.getMIMEType(f, false);
		if (type.equals("image"))
			return R.drawable.image;
		else if (type.equals("audio"))
			return R.drawable.audio;
		else if (type.equals("video"))
			return R.drawable.video;
		else if (type.equals("apk"))
			return R.drawable.apk;
		else if (type.equals("word"))
			return R.drawable.word;
		else if (type.equals("excel"))
			return R.drawable.excel;
		else if (type.equals("ppt"))
			return R.drawable.ppt;
		else if (type.equals("pdf"))
			return R.drawable.pdf;
		else if (type.equals("sh"))
			return R.drawable.sh;
		return R.drawable.file;
	}
}
