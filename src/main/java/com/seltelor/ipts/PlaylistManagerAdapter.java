/*
 * Shows playlist rows from a database cursor, each with its name and item count, URL and theme
 * icon. When a refresh callback is given, it also shows the update date, flags and a popup menu.
 * getView reads the needed columns for the row's position and keeps them in final locals that the
 * menu listeners use. Menu actions other than edit write the playlist's state to LazyIptvDatabase
 * and then call the callback's onComplete, which is how the list gets re-read. Without a callback,
 * the management controls stay hidden.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaylistManagerAdapter extends SimpleCursorAdapter {
	
	/**
	 * Child views of one playlist row, stored as the row's tag so a recycled row skips the
	 * findViewById calls.
	 */
	public final class ManagerHolder {
        ImageView logo;
        TextView name;
        TextView url;
        TextView inDrawer;
		TextView alwaysUpdated;
        TextView lastUpdate;
		ImageView parentalControl;
		ImageButton submenu;
    }
	
	Context context;
	Fragment fragment;
	/**
	 * Read once at construction; the popup menu rereads the setting each time it opens.
	 */
	boolean showParental;
	LayoutInflater inflater;
	/**
	 * Formats lastupdate, read as milliseconds since the epoch, as day.month.two-digit year
	 * followed by hours:minutes.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
	AppUtils.RefreshCallback listener;
	/**
	 * Selects the icon pair in ThemeResources.playlistIcons, which holds two icons per theme.
	 */
	int theme;

	/**
	 * refreshListener may be null, which hides the management controls in getView. The fragment
	 * receives the edit screen's result, so it must be non-null wherever the menu can be shown.
	 */
	public PlaylistManagerAdapter(Context context, Fragment fragment, int layout, Cursor c, String[] from, int[] to, AppUtils.RefreshCallback refreshListener) {
		super(context, layout, c, from, to, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.fragment = fragment;
		this.listener = refreshListener;
		this.theme = LazyIPTVApplication.getInstance().getSettings().theme;
		this.showParental = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
	}

	/**
	 * Replaces SimpleCursorAdapter's column binding: it moves the shared cursor to position and
	 * reads columns by name. The cursor must therefore supply _id, in_drawer, always_updated,
	 * name, type, parentalcontrol, countitems, url and is_radio, plus lastupdate and update_hours
	 * when a callback is set.
	 */
	@Override
    public View getView(final int position, View vi, ViewGroup parent) {	
		ManagerHolder holder;
		
		if (vi == null) {
			vi = this.inflater.inflate(R.layout.item_playlist_manager, parent, false);
            holder = new ManagerHolder();
			
			holder.logo = (ImageView) vi.findViewById(R.id.logo);
            holder.name = (TextView) vi.findViewById(R.id.name);
            holder.url = (TextView) vi.findViewById(R.id.url);
			holder.inDrawer = (TextView) vi.findViewById(R.id.in_drawer);
			holder.alwaysUpdated = (TextView) vi.findViewById(R.id.always_updated);
            holder.lastUpdate = (TextView) vi.findViewById(R.id.lastupdate);
			holder.parentalControl = (ImageView) vi.findViewById(R.id.parentalcontrol);
			holder.submenu = (ImageButton) vi.findViewById(R.id.submenu);
			
            vi.setTag(holder);
		} else {
			holder = (ManagerHolder) vi.getTag();
		}
		Cursor cursor = this.getCursor();		
		cursor.moveToPosition(position);
		final Long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
		final boolean inDrawer = cursor.getInt(cursor.getColumnIndex("in_drawer"))==1;
		final boolean alwaysUpdated = cursor.getInt(cursor.getColumnIndex("always_updated"))==1;
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final int type = cursor.getInt( cursor.getColumnIndex("type"));
		final boolean parentalControl = cursor.getInt( cursor.getColumnIndex("parentalcontrol"))==1;

		holder.name.setText(cursor.getString(cursor.getColumnIndex("name")) + " (" + cursor.getString(cursor.getColumnIndex("countitems")) + ")");
		AppUtils.setTextOrHide(holder.url, cursor.getString(cursor.getColumnIndex("url")));
		// is_radio picks one of the theme's two icons, so it is expected to be 0 or 1; for
		// example, theme 1 with is_radio 1 gives index 3.
		holder.logo.setImageResource(ThemeResources.playlistIcons[theme*2 + cursor.getInt(cursor.getColumnIndex("is_radio"))]);

		if (listener == null) {
			holder.submenu.setVisibility(View.GONE);
			holder.lastUpdate.setVisibility(View.GONE);
			holder.inDrawer.setVisibility(View.GONE);
			holder.alwaysUpdated.setVisibility(View.GONE);
		} else {

			holder.lastUpdate.setText(dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("lastupdate")))));
			holder.inDrawer.setVisibility(inDrawer?View.VISIBLE:View.GONE);
			holder.parentalControl.setVisibility(parentalControl && showParental ?View.VISIBLE:View.GONE);
			holder.alwaysUpdated.setVisibility((alwaysUpdated)?View.VISIBLE:View.GONE);
			Integer updateHours = cursor.getInt(cursor.getColumnIndex("update_hours"));
			// An update_hours value of 0 shows just the flag text; 6 appends ":6h".
			holder.alwaysUpdated.setText(new StringBuilder().append(context.getResources().getString(R.string.flag_update)).append(updateHours==0?"":":"+updateHours.toString()+"h").toString());
			// Final copy of the holder for the click listener, which anchors the popup to this
			// row's submenu button.
			final ManagerHolder clicked = holder;

			holder.submenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final PopupMenu popupMenu = new PopupMenu(context, clicked.submenu);
					Menu menu = popupMenu.getMenu();
					popupMenu.getMenuInflater().inflate(R.menu.popup_playlistmanager, menu);
					if (inDrawer) {
						menu.findItem(R.id.im_indrawer_off).setVisible(true);
					} else {
						menu.findItem(R.id.im_indrawer_on).setVisible(true);
					}
					// Always-update entries are offered only for playlists of type 2.
					if (type == 2) {
						if (alwaysUpdated) {
							menu.findItem(R.id.im_alwaysupdate_off).setVisible(true);
						} else {
							menu.findItem(R.id.im_alwaysupdate_on).setVisible(true);
						}
					}
					if (LazyIPTVApplication.getInstance().getSettings().isParentalEnabled()) {
						if (parentalControl) {
							menu.findItem(R.id.im_parenlacontrol_disable).setVisible(true);
						} else {
							menu.findItem(R.id.im_parenlacontrol_enable).setVisible(true);
						}
					}

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();

							switch (menuItem.getItemId()) {
								case R.id.im_edit: {
									Intent intent = new Intent(context, ActivityEditPlaylist.class).putExtra("id", playlistId);
									fragment.startActivityForResult(intent, 214);
									break;
								}

								case R.id.im_delete: {
									// After confirmation, removes the playlist row and then its
									// items, and asks the owner to reload.
									DialogUtils.showConfirmDialog(context, name, null, R.string.delete, new DialogUtils.ValueCallback() {
										@Override
										public void onValueChosen(String cmd) {
											db.deletePlaylist(playlistId);
											db.deletePlaylistItems(playlistId);
											listener.onComplete();
										}

										@Override
										public void onCancel() {

										}
									});
									break;
								}

								case R.id.im_indrawer_on: {
									// Each toggle writes one column and relies on onComplete to
									// rebind, because the captured flags keep their old values
									// until the row is bound again.
									db.database.execSQL("UPDATE playlists SET in_drawer=1 WHERE _id="+String.valueOf(playlistId));
									listener.onComplete();
									break;
								}

								case R.id.im_indrawer_off: {
									db.database.execSQL("UPDATE playlists SET in_drawer=0 WHERE _id="+String.valueOf(playlistId));
									listener.onComplete();
									break;
								}

								case R.id.im_alwaysupdate_on: {
									db.database.execSQL("UPDATE playlists SET always_updated=1 WHERE _id="+String.valueOf(playlistId));
									listener.onComplete();
									break;
								}

								case R.id.im_alwaysupdate_off: {
									db.database.execSQL("UPDATE playlists SET always_updated=0 WHERE _id="+String.valueOf(playlistId));
									listener.onComplete();
									break;
								}

								case R.id.im_parenlacontrol_enable: {
									db.setPlaylistParentalControl(playlistId, true);
									listener.onComplete();
									break;
								}

								case R.id.im_parenlacontrol_disable: {
									// Removing protection needs the parental check; enabling it does not.
									DialogUtils.checkParentalAccess(context, true, new DialogUtils.AccessCallback() {

										@Override
										public void onAllowed() {
											db.setPlaylistParentalControl(playlistId, false);
											listener.onComplete();
										}

										@Override
										public void onDenied() {

										}
									});
									break;
								}


							};
							return true;
						}
					});
					popupMenu.show();
				}
			});
		}
		ViewHelper.applyFontByTag(vi);
		return vi;
	}
}
