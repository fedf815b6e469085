/*
 * Feeds a grid with one cell per title, each cell inflated from griditem and showing the title
 * with the drawable at the same index in images. Cells are recycled: a ViewHolder stored as the
 * view's tag keeps the looked-up title and image views.
 */
package com.project.clgl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 主界面九宫格的适配器：每格一个标题和它的图片
 */
public class pictureAdapter extends BaseAdapter {
	private final String[] titles;
	private final int[] images;
	private final LayoutInflater inflater;

	public pictureAdapter(String[] titles, int[] images, Context context) {
		this.titles = titles;
		this.images = images;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The count comes from titles, so images must be at least as long, or getView throws for
		// the missing indexes.
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.griditem, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.title.setText(titles[position]);
		viewHolder.image.setImageResource(images[position]);
		return convertView;
	}
}
