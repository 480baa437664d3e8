/*
 * Binds a list of Channel objects to one of three row layouts and gives each list row a popup menu
 * of channel actions. getView picks the layout from viewType. Each layout method reuses a recycled
 * view through the holder stored in its tag, then fills it with the application's shared program
 * binding, the URL filter and the numbering helper. showItemMenu builds the popup from the item's
 * state and runs its actions against LazyIptvDatabase, the items list and the host screen. Actions
 * that expect a reply start an activity for a result through the fragment when one was given,
 * otherwise through the activity, so the host handles request codes 1, 201, 204 and 206.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltelor.upnp.DlnaRendererDialog;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Channel> {

	/**
	 * Caches a list row's child views so findViewById runs only when the row is first inflated;
	 * getListView stores it as the view's tag and reads it back on reuse.
	 */
	public static class ListHolder {
		TextView name;
		TextView tvProgram;
		TextView bookmark;
		TextView firstLetter;
		TextView typeStream;
		MultiProgress progress;
		ImageView logo;
		ImageView parentalControl;
		ImageView submenu;
	}

	/**
	 * Child views of the big grid cell, kept as the tag of views built by getGridBigView.
	 */
	public static class GridBigHolder {
		TextView name;
		TextView tvProgram;
		TextView firstLetter;
		MultiProgress progress;
		ImageView logo;
		ImageView parentalControl;
	}

	/**
	 * Child views of the small grid cell, which shows no program info, kept as the tag of views
	 * built by getGridSmallView.
	 */
	public static class GridSmallHolder {
		TextView name;
		TextView firstLetter;
		ImageView logo;
		ImageView parentalControl;
	}

	Context context;
	/**
	 * The same list passed to the ArrayAdapter constructor, so removing an item here changes what
	 * the adapter shows once notifyDataSetChanged is called.
	 */
	ArrayList<Channel> items;
	/**
	 * Playlist being shown; passed to the playlist chooser and the edit screen, and used to build
	 * the bookmark id for items without a row id.
	 */
	long playlistId;
	/**
	 * EPG source used when binding program info and when looking up the channel id for the program
	 * screen.
	 */
	long sourceId;
	boolean showProgress;
	boolean numbered;
	boolean hideSubmenu;
	boolean showUrls;
	boolean readOnly;
	/**
	 * Read once at construction and used for the row lock icons, while showItemMenu rereads the
	 * setting each time it opens.
	 */
	boolean parentalControlOn;
	int viewType;
	int lastClickedPosition;
	Fragment fragment;

	/**
	 * Lets the anonymous menu listeners call notifyDataSetChanged on this adapter.
	 */
	ArrayAdapter<Channel> selfAdapter;
	LayoutInflater inflater;
	LazyIptvDatabase database;
	TvProgramDatabase source;

	/**
	 * For use directly in an activity. fragment stays null, so result-returning actions start from
	 * context cast to Activity. Resource 0 is passed to the superclass because getView inflates
	 * its own layouts. The clickableIcon and parental settings are read once here and are not
	 * refreshed later.
	 */
	public PlaylistAdapter(Activity activity, long playlistId, long sourceId, ArrayList<Channel> items, int viewType, boolean hideSubmenu, boolean readOnly, boolean showUrls, boolean numbered) {
		super(activity, 0, items);
		this.fragment = null;
		this.context = activity;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.playlistId = playlistId;
		this.source = LazyIPTVApplication.getInstance().getProgramManager();
		this.database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
		this.sourceId = sourceId;
		this.selfAdapter = this;
		this.hideSubmenu = hideSubmenu;
		this.readOnly = readOnly;
		this.viewType = viewType;
		this.showUrls = showUrls;
		this.numbered = numbered;
		this.showProgress = LazyIPTVApplication.getInstance().getSettings().clickableIcon;
		this.parentalControlOn = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
	}


	/**
	 * Same setup as the activity constructor, but started activities report their results to the
	 * fragment. Copying also refreshes the drawer through a cast to ActivityMain, so on that path
	 * the fragment's activity must be an ActivityMain.
	 */
	public PlaylistAdapter(Fragment fragment,long playlistId, long sourceId, ArrayList<Channel> items, int viewType, boolean hideSubmenu, boolean readOnly, boolean showUrls, boolean numbered) {
		super(fragment.getActivity(), 0, items);
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.playlistId = playlistId;
		this.source = LazyIPTVApplication.getInstance().getProgramManager();
		this.database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
		this.sourceId = sourceId;
		this.selfAdapter = this;
		this.hideSubmenu = hideSubmenu;
		this.readOnly = readOnly;
		this.viewType = viewType;
		this.showUrls = showUrls;
		this.numbered = numbered;
		this.showProgress = LazyIPTVApplication.getInstance().getSettings().clickableIcon;
		this.parentalControlOn = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
	}

	/**
	 * Only changes which layout getView builds for rows bound from now on; nothing is redrawn
	 * here.
	 */
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	/**
	 * Also asks the program manager to refresh EPG data for the new source, so rows bound
	 * afterwards use that source.
	 */
	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
		source.refreshEpg(sourceId);
	}

	public void setShowUrls(boolean showUrls) {
		this.showUrls = showUrls;
	}

	public void setNumbered(boolean numbered) {
		this.numbered = numbered;
	}

	/**
	 * With showUrls off, a value beginning with http becomes an empty string, while null or any
	 * other value passes through unchanged. With showUrls on, the value is returned as is.
	 */
	public String filterUrl(String url) {
		if (showUrls) return url; else {
			if ((url != null) && url.startsWith("http")) return "";
		};
		return url;
	}

	/**
	 * Positions are zero-based, so position 0 with title News gives "1. News" when numbering is
	 * on.
	 */
	public String numberedTitle(String title, int position) {
		if (numbered) return ""+(position+1)+". "+title;
		return title;
	}

	/**
	 * viewType 2 gives the small grid, 3 the big grid, and every other value the list row.
	 */
	@Override
    public View getView(int position, View vi, ViewGroup parent) {

		switch (viewType) {
			case 2: return getGridSmallView(position, vi, parent);
			case 3: return getGridBigView(position, vi, parent);
		}

		// По умолчанию
		return getListView(position, vi, parent);
	}


	/**
	 * A recycled view is cast to GridBigHolder, so it must have been built by this same method.
	 * bindProgram gets both the raw name and the numbered display title, along with the EPG id,
	 * source and time shift.
	 */
	public View getGridBigView(int position, View view, ViewGroup parent) {
		GridBigHolder holder;
		if (view == null) {
			view = this.inflater.inflate(R.layout.item_playlist_grid_big, parent, false);
			holder = new GridBigHolder();
			holder.logo = (ImageView) view.findViewById(R.id.logo);
			holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.tvProgram = (TextView) view.findViewById(R.id.tvprogram);
			holder.progress = (MultiProgress) view.findViewById(R.id.progress);
			holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
			view.setTag(holder);
		} else {
			holder = (GridBigHolder) view.getTag();
		}
		Channel c = items.get(position);
		LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo,
				c.epgId, sourceId, c.name, numberedTitle(c.name, position), filterUrl(c.logo), c.timeShift, showProgress);
		// In this adapter a sortOrder of 1 marks a parental-protected item; the lock shows only
		// when parental control is also enabled in settings.
		holder.parentalControl.setVisibility((c.sortOrder == 1) && parentalControlOn ? View.VISIBLE : View.GONE);
		ViewHelper.applyFontByTag(view);
		return view;
	}

	/**
	 * Lighter cell without program info: setLogo fills the logo or first letter, and the name is
	 * set directly with numbering applied.
	 */
	public View getGridSmallView(final int position, View view, ViewGroup parent) {
		GridSmallHolder holder;
		if (view == null) {
			view = this.inflater.inflate(R.layout.item_playlist_grid_small, parent, false);
			holder = new GridSmallHolder();
			holder.logo = (ImageView) view.findViewById(R.id.logo);
			holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
			view.setTag(holder);
		} else {
			holder = (GridSmallHolder) view.getTag();
		}
		Channel c = items.get(position);
		LazyIPTVApplication.getInstance().setLogo(holder.firstLetter, holder.logo, c.name, c.epgId, filterUrl(c.logo));
		holder.parentalControl.setVisibility((c.sortOrder == 1) && parentalControlOn ? View.VISIBLE : View.GONE);
		holder.name.setText(numberedTitle(c.name, position));
		ViewHelper.applyFontByTag(view);
		return view;
	}

	/**
	 * Full list row: program binding, lock icon, bookmark folder label, stream tag and an optional
	 * menu button.
	 */
	public View getListView(final int position, View view, ViewGroup parent) {
		ListHolder holder;
		if (view == null) {
			view = this.inflater.inflate(R.layout.item_playlist_list, parent, false);
			holder = new ListHolder();
			holder.logo = (ImageView) view.findViewById(R.id.logo);
			holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.tvProgram = (TextView) view.findViewById(R.id.tvprogram);
			holder.progress = (MultiProgress) view.findViewById(R.id.progress);
			holder.bookmark = (TextView) view.findViewById(R.id.bookmark);
			holder.typeStream = (TextView) view.findViewById(R.id.type_stream);
			holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
			holder.submenu = (ImageView) view.findViewById(R.id.submenu);
			view.setTag(holder);
		} else {
			holder = (ListHolder) view.getTag();
		}
		final Channel c = items.get(position);
		// The click listener is set again on every bind so a recycled row opens the menu for its
		// current position. The program entry is offered only if bindProgram left the program text
		// visible.
		if (hideSubmenu) {
			holder.submenu.setVisibility(View.GONE);
		} else {
			holder.submenu.setVisibility(View.VISIBLE);
			holder.submenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showItemMenu(position, holder.tvProgram.getVisibility() == View.VISIBLE, holder.submenu);
				}
			});
		}

		LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo,
				c.epgId, sourceId, c.name, numberedTitle(c.name, position), filterUrl(c.logo), c.timeShift, showProgress);
		holder.parentalControl.setVisibility((c.sortOrder == 1) && parentalControlOn ? View.VISIBLE : View.GONE);
		// A non-negative playlistId on the channel means it sits in a bookmark folder, whose name
		// is shown after an asterisk; -1 hides the label.
		if (c.playlistId >= 0) {
			holder.bookmark.setVisibility(View.VISIBLE);
			holder.bookmark.setText("*" + database.getBookmarkFolderName(c.playlistId));
		} else holder.bookmark.setVisibility(View.GONE);

		// Builds the tag from the negated time shift and the stream type. timeShift -3 with number
		// 2 gives "+3, youtube", and timeShift 2 alone gives "-2". A shift of 0 with any number
		// other than 1 to 3 hides the tag.
		StringBuffer typeStream = new StringBuffer();
		Integer timeShift = -c.timeShift;
		if (timeShift != 0) {
			if (timeShift > 0) typeStream.append("+");
			typeStream.append(timeShift.toString());
		}
		String typeUrlName = "";
		// Channel.number is read as the stream type here; it is also the value copying stores in
		// type_stream.
		switch (c.number) {
			case 1:
				typeUrlName = "udp";
				break;
			case 2:
				typeUrlName = "youtube";
				break;
			case 3:
				typeUrlName = "vk";
				break;
		};
		if (typeUrlName.length() > 0) {
			if (typeStream.length() > 0) typeStream.append(", ");
			typeStream.append(typeUrlName);
		}
		if (typeStream.length() > 0) {
			holder.typeStream.setVisibility(View.VISIBLE);
			holder.typeStream.setText(typeStream);
		} else {
			holder.typeStream.setVisibility(View.GONE);
		}

		ViewHelper.applyFontByTag(view);
		return view;	
	}

	/**
	 * Shows the popup for the item at position, anchored to view. Entries that the item's state
	 * calls for are switched visible here; the others keep the visibility set in the menu
	 * resource. The item and position are captured when the menu opens and used by every action.
	 */
	public void showItemMenu(final int position, boolean showTvProgram, View view) {

		final Channel item = this.items.get(position);
		final PopupMenu popupMenu = new PopupMenu(context, view);
		popupMenu.getMenuInflater().inflate(R.menu.popup_playlistadapter, popupMenu.getMenu());
		Menu menu = popupMenu.getMenu();
		if (item.isDirectStream()) menu.findItem(R.id.im_dlna).setVisible(true);
		if (item.playlistId >= 0) {
			menu.findItem(R.id.im_bookmark_off).setVisible(true);
		} else {
			menu.findItem(R.id.im_bookmark_on).setVisible(true);
		}
		// While the program manager is suspended, this entry keeps its resource visibility;
		// otherwise it follows showTvProgram.
		if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) menu.findItem(R.id.im_tvprogram).setVisible(showTvProgram);;
		if (readOnly) {
			menu.findItem(R.id.im_edit).setVisible(false);
			menu.findItem(R.id.im_delete).setVisible(false);
		};

		// Captured once so copy, edit and share ask for parental access only when the item is
		// protected.
		final boolean checkParental = item.sortOrder == 1;
		if (LazyIPTVApplication.getInstance().getSettings().isParentalEnabled()) {
			if (checkParental) {
				menu.findItem(R.id.im_parenlacontrol_disable).setVisible(true);
			} else {
				menu.findItem(R.id.im_parenlacontrol_enable).setVisible(true);
			}
		}
		
		// Every branch returns true, marking the click as handled, including ids not listed in the
		// switch.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {

					case R.id.im_dlna: {
						new DlnaRendererDialog((Activity)context, "", item.name, item.logo, item.url);
						break;
					}

					case R.id.im_copy: {
						DialogUtils.checkParentalAccess(context, checkParental, new DialogUtils.AccessCallback() {

							@Override
							public void onAllowed() {

								// The chooser receives the current playlistId; the chosen id is
								// where the copy is inserted.
								DialogUtils.showPlaylistChooser(context, context.getResources().getString(R.string.select_playlist), true, playlistId, new DialogUtils.SelectionCallback() {

									@Override
									public void onCancel() {
									}

									@Override
									public void onSelected(Long selPlaylistId) {
										// String.valueOf turns a null name or URL into the text
										// "null" in the copied row; a null epg id is stored as "".
										String insertQuery = "INSERT INTO playlist_items (id_playlist,base_id_channel,name,url,type_stream) VALUES (?,?,?,?,?)";
										// Bound parameters keep quotes in names or URLs from
										// breaking the statement; number is stored as type_stream.
										database.database.execSQL(insertQuery, new Object[] {
												selPlaylistId,
												item.epgId != null ? item.epgId : "",
												String.valueOf(item.name),
												String.valueOf(item.url),
												item.number});
										selfAdapter.notifyDataSetChanged();
										AppUtils.showToast(item.name + context.getResources().getString(R.string.copied_toplaylist) + database.getPlaylistName(selPlaylistId), context);

										// Если передан фрагмент - обновить главную активность
										if (fragment != null) ((ActivityMain) fragment.getActivity()).drawerActions.refreshDrawer();
									}

								});

							}

							@Override
							public void onDenied() {

							}

						});
						break;
					}

					case R.id.im_edit: {
						DialogUtils.checkParentalAccess(context, checkParental, new DialogUtils.AccessCallback() {

							@Override
							public void onAllowed() {

								Intent intent = new Intent(context, ActivityEditPlaylistItem.class);
								intent.putExtra("id_playlist", playlistId);
								intent.putExtra("id", item.id);
								// Request code 204, sent from the fragment if present so its
								// result handler receives it; the extras identify the playlist and
								// the row to load.
								if (fragment!=null) fragment.startActivityForResult(intent, 204); else  ((Activity)context).startActivityForResult(intent, 204);

							}

							@Override
							public void onDenied() {

							}

						});

						break;
					}
					
					// Deletes the row by _id without a parental check, then drops it from the
					// shared list so the view updates without reloading.
					case R.id.im_delete: {
						String querySql = "DELETE FROM playlist_items WHERE _id=" + item.id;
						database.database.execSQL(querySql);
						items.remove(position);
						selfAdapter.notifyDataSetChanged();
						break;
					}

					case R.id.im_playwith: {
						DialogUtils.checkParentalAccess(context, item.sortOrder == 1, new DialogUtils.AccessCallback() {

							@Override
							public void onAllowed() {

								// The last argument is true when StreamPlayer.isPlayableUrl
								// rejects the URL.
								StreamPlayer.playWithIntent(context, item.url, false, !StreamPlayer.isPlayableUrl(item.url));

							}

							@Override
							public void onDenied() {

							}

						});

						break;
					}				
						
					case R.id.im_share: {
						DialogUtils.checkParentalAccess(context, checkParental, new DialogUtils.AccessCallback() {

							@Override
							public void onAllowed() {

								AppUtils.shareText(context, "LazyIPTV", item.name, item.url);

							}

							@Override
							public void onDenied() {

							}

						});

						break;
					}

					// Removing protection needs the parental check; adding it does not.
					// Both paths update the in-memory item too, so the lock icon changes without
					// reloading.
					case R.id.im_parenlacontrol_disable: {
						DialogUtils.checkParentalAccess(context, true, new DialogUtils.AccessCallback() {

							@Override
							public void onAllowed() {
								database.setItemParentalControl(item.id, false);
								item.sortOrder = 0;
								selfAdapter.notifyDataSetChanged();
							}

							@Override
							public void onDenied() {

							}
						});
						break;
					}

					case R.id.im_parenlacontrol_enable: {
						database.setItemParentalControl(item.id, true);
						item.sortOrder = 1;
						selfAdapter.notifyDataSetChanged();
						break;
					}

					case R.id.im_tvprogram: {
						// Resolves the item's EPG id to a channel id within the current source and
						// passes the item's time shift along.
						Intent intent = new Intent(context, ActivityEPGChannel.class)
								.putExtra("id_source", sourceId)
								.putExtra("id_channel",source.findChannelId(sourceId, item.epgId))
								.putExtra("shift", item.timeShift);
						context.startActivity(intent);
						break;
					}

					case R.id.im_bookmark_on: {
						// Items without a positive row id send the negated playlist id, e.g. id 0
						// in playlist 7 sends -7; the position goes in recno for the result with
						// code 201.
						Intent intent = new Intent(context, ActivitySelectBookmarkFolder.class)
								.putExtra("title", context.getResources().getString(R.string.add_bookmark))
								.putExtra("subtitle", item.name)
								.putExtra("recno", position)
								.putExtra("url", item.url)
								.putExtra("id", item.id>0?item.id:-playlistId);
						if (fragment != null) fragment.startActivityForResult(intent, 201);
						else ((Activity)context).startActivityForResult(intent, 201);
						
						break;
					}

					case R.id.im_bookmark_off: {
						// Clears the folder in memory first so the redraw hides the label. Items
						// with a positive id are updated by id; the others are moved by URL within
						// this playlist.
						item.playlistId = -1;
						if (item.id>0) LazyIPTVApplication.getInstance().getLazyIptvDatabase().setItemBookmarkFolder(item.id, -1);
							else LazyIPTVApplication.getInstance().getLazyIptvDatabase().moveItemByUrl(playlistId, item.url, -1);
						selfAdapter.notifyDataSetChanged();
						break;
					}

					case R.id.im_changechannel: {
						// Request code 206, with the row position in intdata so the result can
						// locate the row.
						Intent intent = new Intent(context, ActivitySelectChannel.class);
						intent.putExtra("title", context.getResources().getString(R.string.link_channel));
						intent.putExtra("subtitle", item.name);
						intent.putExtra("id", item.id).putExtra("intdata", position);
						if (fragment != null) fragment.startActivityForResult(intent, 206);
						else ((Activity)context).startActivityForResult(intent, 206);
						break;
					}

					case R.id.im_changeicon: {
						// Saved so the image-pick result with request code 1 can find the row.
						lastClickedPosition = position;
						// Request code 1, asking for any image type.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						if (fragment != null) fragment.startActivityForResult(intent, 1);
						else ((Activity)context).startActivityForResult(intent, 1);
						break;
					}
				};
				return true;
			}
		});
		popupMenu.show();
	}
}
