/*
 * Holds the data for one navigation drawer row, and its constructor picks the row type that
 * DrawerAdapter uses to choose a layout. Switch rows also carry a listener and a
 * CheckStateProvider that the adapter reads each time the row is drawn.
 */
package com.seltelor.ipts;

import android.widget.CompoundButton;

public class DrawerItem {

	int type;
	public final static int TYPE_GROUP = 1;
	public final static int TYPE_MENU = 2;
	public final static int TYPE_MENU_INFO = 3;
	public final static int TYPE_MENU_SWITCH = 4;
	String title;
	String info;
	int iconRes;
	int order;
	int itemId;
	/**
	 * Supplies a switch row's current checked state each time the row is drawn.
	 */
	public interface CheckStateProvider
	{
		boolean isChecked();
	}
	
	CompoundButton.OnCheckedChangeListener checkListener;
	CheckStateProvider checkStateProvider;
	
	public DrawerItem(int order, int itemId, String title, int iconRes) {		
		this.type = TYPE_MENU;
		this.title = title;
		this.iconRes = iconRes;
		this.order = order;
		this.itemId = itemId;
	}	

	public DrawerItem(int order, String title, int iconRes, boolean checked, CompoundButton.OnCheckedChangeListener checkListener, CheckStateProvider stateProvider) {		
		this.type = TYPE_MENU_SWITCH;
		this.title = title;
		this.iconRes = iconRes;
		this.order = order;
		// Switch rows always get item id 0.
		this.itemId = 0;
		this.checkListener = checkListener;
		this.checkStateProvider = stateProvider;
			}

	public DrawerItem(int order, int itemId, String title, String info, int iconRes) {
		// info must be non-null; an empty string gives a plain TYPE_MENU row with info left null.
		if (!info.equals("")) {		
			this.type = TYPE_MENU_INFO;
			this.info=info;
		} else {
			this.type = TYPE_MENU;
		}
		this.title = title;
		this.iconRes = iconRes;
		this.order = order;
		this.itemId = itemId;
	}
	
	public DrawerItem(String title) {
		// Group headers keep order and itemId at 0.
		this.type = TYPE_GROUP;
		this.title = title;
		this.iconRes = 0;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}
	
	public String getInfo() {
		return info;
	}

	public int getIconRes() {
		return iconRes;
	}
	


}
