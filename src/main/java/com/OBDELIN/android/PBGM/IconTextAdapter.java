/*
 * Feeds a list widget with rows inflated from a layout resource, each pairing a title with an
 * optional icon set as the icon view's background. The titles array supplies the row count and
 * item values. getView inflates a row only when no recycled row is offered, caches its two child
 * views in a ViewHolder tag, and reuses them on later calls.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM2.R;

public class IconTextAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int layoutRes;
	private CharSequence[] titles=null;
	private int [] icons;
	/**
	 * The layout must contain views with ids title and icon. When icons is non-null it needs at
	 * least as many entries as titles, since getView indexes both arrays by position.
	 */
	public IconTextAdapter(Context context,int layoutRes,CharSequence[] titles,int [] icons) {
		this.layoutRes=layoutRes;
		inflater = LayoutInflater.from(context);
		this.titles=titles;
		this.icons=icons;
	}
	@Override
	public int getCount() {
		return this.titles.length;
	}
	@Override
	public Object getItem(int position) {
		return this.titles[position];
	}
	@Override
	public long getItemId(int id) {
		// The row id is simply the position.
		return id;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			convertView = inflater.inflate(this.layoutRes, parent, false);
			TextView title=(TextView)convertView.findViewById(R.id.title);
			ImageView icon=(ImageView)convertView.findViewById(R.id.icon);
			holder=new ViewHolder(icon,title);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// A null icons array skips setting any icon.
		if (this.icons!=null){
			holder.icon.setBackgroundResource(this.icons[position]);
		}
		holder.title.setText(this.titles[position]);
		return convertView;
	}
	class ViewHolder{
		TextView title;
		ImageView icon;
		public ViewHolder(ImageView icon,TextView title){
			this.icon=icon;
			this.title=title;
		}
	}
}
