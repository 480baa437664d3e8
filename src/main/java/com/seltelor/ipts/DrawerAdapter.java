/*
 * Feeds a list of DrawerItem entries to a navigation drawer list, building one row per entry
 * according to its type. Group entries become disabled header rows, menu entries show an icon and
 * a title, info entries add a second text line, and switch entries bind a SwitchCompat to the
 * item's state provider and listener. Every row goes through ViewHelper.applyFontByTag before it
 * is returned.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem>{

	LayoutInflater inflater;
	List<DrawerItem> items;
	Context context;

	public DrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, 0, items);
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		inflater = ((Activity) context).getLayoutInflater();
		this.items = items;
		this.context = context;
		
	}
	
	public DrawerItem getItemAt(int position) {
		return items.get(position);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, which is how group headers
		// become unclickable.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		DrawerItem item = getItemAt(position);
		return item.getType()!=DrawerItem.TYPE_GROUP;
	}
	
	@Override
	public long getItemId(int position) {
		// Returns the id assigned in DrawerItem rather than the position, so click handling can
		// tell menu entries apart.
		DrawerItem item = getItem(position);
		return item.itemId;
	}
	
	@Override
	public boolean hasStableIds() {
		// switch rows and group headers all have id 0
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not consulted, so each call inflates the layout that matches the item's
		// type.
		DrawerItem item = getItemAt(position);
		View view=null;
		switch(item.getType()) {
		case DrawerItem.TYPE_GROUP: 
			view=inflater.inflate(R.layout.draweritem_group, parent, false);
			TextView title=(TextView) view.findViewById(R.id.title);
			title.setText(item.getTitle());
			break;
		case DrawerItem.TYPE_MENU:
			view=inflater.inflate(R.layout.draweritem_menu, parent, false);
			TextView title1=(TextView) view.findViewById(R.id.title);
			title1.setText(item.getTitle());
			ImageView icon1=(ImageView) view.findViewById(R.id.icon);
			icon1.setImageDrawable(view.getResources().getDrawable(item.getIconRes()));
			break;
		case DrawerItem.TYPE_MENU_INFO:
			view=inflater.inflate(R.layout.draweritem_menu_info, parent, false);
			TextView title2=(TextView) view.findViewById(R.id.title);
			title2.setText(item.getTitle());
			TextView info2=(TextView) view.findViewById(R.id.info);
			info2.setText(item.getInfo());
			ImageView icon2=(ImageView) view.findViewById(R.id.icon);
			icon2.setImageDrawable(view.getResources().getDrawable(item.getIconRes()));
			break;
		case DrawerItem.TYPE_MENU_SWITCH:
			view=inflater.inflate(R.layout.draweritem_switch, parent, false);
			SwitchCompat sw =(SwitchCompat)view.findViewById(R.id.flag);
			// The checked state comes from the provider on every redraw, not from a stored flag. It
			// is set before the listener, so a redraw doesn't call it.
			sw.setChecked(item.checkStateProvider.isChecked());
			sw.setOnCheckedChangeListener(item.checkListener);
			sw.setText(item.getTitle());
			ImageView icon3=(ImageView) view.findViewById(R.id.icon);
			icon3.setImageDrawable(view.getResources().getDrawable(item.getIconRes()));
			
			break;
		}
		ViewHelper.applyFontByTag(view);
		return view;
	}
	
	

}
