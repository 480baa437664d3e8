/*
 * Shows a reorderable grid of start page tiles stored in the SQLite table startpage, where each
 * row has a numeric type, a data value and an order_rec sort key. reloadItems reads the rows into
 * the adapter and computes nextOrder. The options menu inserts new rows at nextOrder and then
 * reloads. Swiping a tile deletes its row, and dragging rewrites every order_rec through
 * saveOrder. The item factory builds one holder per tile and fills it by type in bindItem.
 * ItemHolder routes clicks to the factory, which maps the type to a drawer action or starts
 * playback.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.e_2;
import com.seltelor.reorder.ItemViewHolder;
import com.seltelor.reorder.ReorderableAdapter;
import com.seltelor.reorder.SwipeMoveCallback;

import java.util.ArrayList;

@SuppressWarnings("ResourceType")
public class HomeFragment extends Fragment {
	/**
	 * Holds the tiles in display order; its list is what saveOrder writes back and what
	 * onPrepareOptionsMenu scans.
	 */
	ReorderableAdapter adapter;
	RecyclerView recyclerView;
	TextView emptyView;
	/**
	 * order_rec for the next inserted tile, set by reloadItems to one past the last row's
	 * order_rec, or to 1 when the table is empty.
	 */
	int nextOrder;
	/**
	 * Set only when a channel tile needs its playlist updated first; onAttach passes it the new
	 * activity and onDestroyView cancels it.
	 */
	PlaylistUpdater updater;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	private void setupRecycler()
	{
		// The grid's column count is read from an integer resource rather than fixed in code.
		int card_count = getActivity().getResources().getInteger(R.integer.numThumbsStartpage);
		adapter = new ReorderableAdapter();
		adapter.setFactory(itemFactory);
		RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), card_count);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);
		SwipeMoveCallback swipeMoveCallback = new SwipeMoveCallback(new SwipeMoveCallback.OnSwipeMoveListener(){
			@Override
			public void onItemSwiped(int position)
			{
				// The item must be read before removeItem, while position still points at it; its
				// _id selects the row to delete.
				StartpageItem startPageItem = (StartpageItem)adapter.getItemAt(position);
				SQLiteDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
				db.execSQL("DELETE FROM startpage WHERE _id=" + startPageItem.id);
				adapter.removeItem(position);
				// Rebuilds the menu so onPrepareOptionsMenu shows the add entry for the removed
				// type again.
				getActivity().invalidateOptionsMenu();
			}
			@Override
			public void onItemMoved(int fromposition, int toposition)
			{
				// The adapter is moved first because saveOrder copies its current list, so each
				// drag rewrites order_rec for all tiles.
				adapter.moveItem(fromposition, toposition);
				saveOrder();
				getActivity().invalidateOptionsMenu();
			}
		});
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeMoveCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		// The first load comes only after the adapter exists, since reloadItems writes into it.
		reloadItems();
	};

	private void reloadItems()
	{
		ArrayList list = new ArrayList();
		// ORDER BY order_rec makes the list order match the saved order; the column indexes below
		// follow this select list.
		Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT _id,type_rec,name,comment,data,order_rec FROM startpage ORDER BY order_rec", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			// order_rec (column 5) is not kept in the item; the position in the list carries the
			// order instead.
			list.add(new StartpageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
			cursor.moveToNext();
		}
		// After the loop the cursor is past the end, so moveToLast is needed to read the highest
		// order_rec; rows ordered 0, 1, 2 give nextOrder 3, and an empty table makes moveToLast
		// fail, which gives 1.
		if (cursor.moveToLast()) nextOrder = cursor.getInt(5) + 1;
		else nextOrder = 1;
		cursor.close();
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
		updateEmptyView();
		// Invalidating the menu makes the visible add entries match the reloaded tiles.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Writes only type, data and order_rec; name and comment are not set. Callers pass 0L as data
	 * for tiles without a target, and they must call reloadItems afterwards for the row to appear.
	 */
	public void insertItem(int type, Long id, int order)
	{
		ContentValues values = new ContentValues();
		values.put("type_rec", type);
		values.put("data", id);
		values.put("order_rec", order);
		LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.insert("startpage", null, values);
	}

	/**
	 * Builds holders for the adapter and receives tile clicks from ItemHolder; as a field
	 * initializer it already exists when setupRecycler hands it to the adapter.
	 */
	ReorderableAdapter.ItemFactory itemFactory = new ReorderableAdapter.ItemFactory(){
		@Override
		public ItemViewHolder createViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_startpage_new, parent, false);
			// The ItemHolder constructor calls bindView. These fields have no initializers, so the
			// views looked up during that call are not reset once the constructor finishes.
			return new ItemHolder(itemView, adapter){
				private ImageView iconView,iconRightView,logoView,parentalControlView,parentalControlChannelView;
				private TextView titleView,descView,firstLetterView;
				private RelativeLayout logoArea;
				private Context context;
				private int colorIndex;

				@Override
				public void bindView(View itemView)
				{
					context = itemView.getContext();
					// colorIndex selects the theme variant from each ThemeResources icon array; it
					// is read once per holder, not on every bind.
					colorIndex = LazyIPTVApplication.getInstance().getSettings().theme;
					titleView = (TextView)itemView.findViewById(R.id.title);
					descView = (TextView)itemView.findViewById(R.id.desc);
					iconView = (ImageView)itemView.findViewById(R.id.icon);
					iconRightView = (ImageView)itemView.findViewById(R.id.icon_right);
					logoArea = (RelativeLayout)itemView.findViewById(R.id.logoarea);
					logoView = (ImageView)itemView.findViewById(R.id.logo);
					firstLetterView = (TextView)itemView.findViewById(R.id.firstletter);
					parentalControlView = (ImageView)itemView.findViewById(R.id.parentalcontrol);
					parentalControlChannelView = (ImageView)itemView.findViewById(R.id.parentalcontrol_channel);
					ViewHelper.applyFontByTag(itemView);
				}

				@Override
				public void bindItem(Object object)
				{
					StartpageItem t = (StartpageItem)object;
					Cursor cursor;
					// Both lock badges are hidden first because holders are reused; only types 6
					// and 7 can show one again.
					parentalControlView.setVisibility(View.GONE);
					parentalControlChannelView.setVisibility(View.GONE);
					// Types 1 to 5 and 8 to 10 are fixed entries with a label and a themed icon; 6
					// is a playlist and 7 a channel, both looked up from the database by data. A
					// type with no case leaves the views as the previous bind set them.
					switch (t.type){
						case 1:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.bookmark);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.bookmarkIcons[colorIndex]));
							break;
						case 2:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.history);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.historyIcons[colorIndex]));
							break;
						case 3:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.sourcetvprogram);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.tvSourcesIcons[colorIndex]));
							break;
						case 4:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.managerplaylists);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.managePlaylistsIcons[colorIndex]));
							break;
						case 5:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.new_playlist);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.addPlaylistIcons[colorIndex]));
							break;
						case 6:
							// The title is the channels_count text followed by the number of
							// playlist_items rows for this playlist, with "0" as the query's
							// fallback; for 12 matching rows, 12 is appended.
							String channelsCount = getResources().getString(R.string.channels_count);
							channelsCount += AppUtils.queryString(LazyIPTVApplication.getInstance().getLazyIptvDatabase().database,"SELECT count(*) FROM playlist_items WHERE id_playlist="+t.data,"0");
							logoArea.setVisibility(View.GONE);
							titleView.setText(channelsCount);
							descView.setText(LazyIPTVApplication.getInstance().getLazyIptvDatabase().getPlaylistName(t.data.longValue()));
							iconRightView.setImageDrawable(context.getResources().getDrawable(ThemeResources.showPlaylistIcons[colorIndex]));
							iconView.setImageDrawable(null);
							if (LazyIPTVApplication.getInstance().getLazyIptvDatabase().isPlaylistParentalControl(t.data)) parentalControlView.setVisibility(View.VISIBLE);
							break;
						case 7:
							// For type 7, data is a playlist_items _id; the row supplies the
							// playlist id, the channel name, the base channel id and the icon URL
							// for setLogo.
							cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT id_playlist,name,base_id_channel,url_icon FROM playlist_items WHERE _id="+t.data,null);
							if (cursor.moveToFirst()){
								titleView.setText(LazyIPTVApplication.getInstance().getLazyIptvDatabase().getPlaylistName(cursor.getLong(0)));
								descView.setText(cursor.getString(1));
								logoArea.setVisibility(View.VISIBLE);
								LazyIPTVApplication.getInstance().setLogo(firstLetterView,logoView,cursor.getString(1),cursor.getString(2),cursor.getString(3));
								if (LazyIPTVApplication.getInstance().getLazyIptvDatabase().isItemParentalControl(t.data)) parentalControlChannelView.setVisibility(View.VISIBLE);
							}else{
								titleView.setText("");
								descView.setText(R.string.not_define);
								logoArea.setVisibility(View.GONE);
							}
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(null);
							cursor.close();
							break;
						case 8:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.reminders);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.reminderIcons[colorIndex]));
							break;
						case 9:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.channel_search);
							iconRightView.setImageDrawable(null);
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.findChannelIcons[colorIndex]));
							break;
						case 10:
							logoArea.setVisibility(View.GONE);
							titleView.setText("");
							descView.setText(R.string.fing_tvshow);
							iconRightView.setImageDrawable(null);
							// Types 9 and 10 both use the findChannelIcons set.
							iconView.setImageDrawable(context.getResources().getDrawable(ThemeResources.findChannelIcons[colorIndex]));
							break;
					}
				}
			};
		}
		@Override
		public void onItemClick(Object item)
		{
			StartpageItem t = (StartpageItem)item;
			// The cast requires the host activity to be ActivityMain.
			ActivityMain.DrawerActions drawerActions = ((ActivityMain)getActivity()).drawerActions;
			switch (t.type){
				case 1:
					drawerActions.showBookmarks();
					break;
				case 2:
					drawerActions.showHistory();
					break;
				case 4:
					drawerActions.showPlaylistManager();
					break;
				case 5:
					drawerActions.showNewPlaylistDialog(getActivity());
					break;
				case 3:
					drawerActions.showTVProgramme();
					break;
				case 6:
					// For type 6, data holds the playlist id.
					drawerActions.openPlaylist(t.data);
					break;
				case 7:
					// the playlist may need refreshing before the channel can be played
					if (LazyIPTVApplication.getInstance().getLazyIptvDatabase().needUpdate(t.data)){
						updater = new PlaylistUpdater(getActivity(), t.data, new PlaylistUpdater.UpdateListener(){
							@Override
							public void onUpdateFinished(boolean error, long itemId)
							{
								// Playback starts only if the update reported no error.
								// The tiles are reloaded in both cases.
								if (!error){
									StreamPlayer.playChannelById(getActivity(), 1, itemId, LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
								}
								reloadItems();
							}
						});
					}else{
						// No update is needed, so the channel with the playlist_items id in data
						// plays at once.
						StreamPlayer.playChannelById(getActivity(), 1, t.data, LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
					}
					break;
				case 8:
					drawerActions.showReminders();
					break;
				case 9:
					drawerActions.openFindChannel();
					break;
				case 10:
					drawerActions.openFindTVShow();
					break;
			}
			// Runs after every case, including types with no matching case.
			drawerActions.clearDrawerSelection();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_startpage, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		switch (menuitem.getItemId())
		{
			case R.id.im_addchannel:
				// Two-step choice: pick a playlist, then a channel from it. Cancelling either
				// dialog adds nothing.
				DialogUtils.showPlaylistChooser(getActivity(), getResources().getString(R.string.select_playlist), true, -1L, new DialogUtils.SelectionCallback() {
					@Override
					public void onCancel() {}
					@Override
					public void onSelected(Long playlist_id) {
						DialogUtils.showChannelPicker(getActivity(), getResources().getString(R.string.select_channel), playlist_id, new DialogUtils.SelectionCallback() {
							@Override
							public void onCancel() {}
							@Override
							public void onSelected(Long channel_id) {
								// Channel tiles store the chosen channel id as data.
								// onPrepareOptionsMenu never hides this menu entry, so the same
								// channel can be added more than once.
								insertItem(7, channel_id, nextOrder);
								reloadItems();
							}
						});
					}
				});
				break;
			case R.id.im_addplaylist:
				DialogUtils.showPlaylistChooser(getActivity(), getResources().getString(R.string.select_playlist), false, -1L, new DialogUtils.SelectionCallback() {
					@Override
					public void onCancel() {}
					@Override
					public void onSelected(Long playlist_id) {
						insertItem(6, playlist_id, nextOrder);
						reloadItems();
					}
				});
				break;
			case R.id.im_findtvshow:
				// Fixed entries store 0L as data. Each can be added only once, because
				// onPrepareOptionsMenu hides its menu item while a tile of that type exists.
				insertItem(10, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_findchannel:
				insertItem(9, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_reminders:
				insertItem(8, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_newplaylist:
				insertItem(5, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_history:
				insertItem(2, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_bookmarks:
				insertItem(1, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_sourcetv:
				insertItem(3, 0L, nextOrder);
				reloadItems();
				break;
			case R.id.im_playlists:
				insertItem(4, 0L, nextOrder);
				reloadItems();
				break;
			default:
				return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The retained fragment keeps adapter, nextOrder and updater across configuration changes.
		setRetainInstance(true);
		// Inflated without a parent; the fragment container attaches the returned view.
		View rootView = inflater.inflate(R.layout.fragment_startpage_new, null);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		emptyView = (TextView) rootView.findViewById(R.id.alertMessage);
		ViewHelper.applyFontByTag(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.review);
		// setupRecycler runs here, after onCreateView has set recyclerView and once getActivity is
		// available for resources and the menu.
		setupRecycler();
	}

	/**
	 * The alertMessage view shows only when the adapter holds no tiles.
	 */
	public void updateEmptyView()
	{
		if (adapter.getItemCount() > 0)
		{
			emptyView.setVisibility(View.GONE);
		}else
		{
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity result reloads the tiles, whatever the request or result code.
		reloadItems();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Passes the newly attached activity to an updater still held from before.
		if(updater!=null) updater.attachActivity(activity);
	}
	
	/**
	 * Base holder that wires clicks to the adapter's factory. Subclasses fill in bindView and
	 * bindItem, and the constructor calls bindView once with the item view.
	 */
	public class ItemHolder extends ItemViewHolder
	{
		/**
		 * Kept so the click listener can reach getItemAt and getFactory.
		 */
		ReorderableAdapter holderAdapter;

		public ItemHolder(View itemView, ReorderableAdapter adapter)
		{
			super(itemView, adapter);
			holderAdapter = adapter;
			// clickListener is already set here because instance initializers run before the
			// constructor body.
			itemView.setOnClickListener(clickListener);
			bindView(itemView);
		}

		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// NO_POSITION is returned while the item is being removed or its layout is
				// pending; such clicks are ignored.
				int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
				{
					Object item = holderAdapter.getItemAt(position);
					// Clicks are dispatched to the factory's onItemClick, which performs the tile
					// action. The holder's own bindItem only fills the views.
					holderAdapter.getFactory().onItemClick(item);
				}
			}
		};
		
		/**
		 * Empty defaults; the factory's anonymous subclass overrides both.
		 */
		@Override
		public void bindView(View itemView){}

		@Override
		public void bindItem(Object item){}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// entries already on the start page are hidden from the add menu
		boolean exsist_history=false, exsist_bookmarks=false, exsist_playlists=false, exsist_sourcetv=false, exsist_new_playslist=false, exsist_reminders=false, exsist_find_channel=false, exsist_find_tvprogr=false;
		ArrayList items = adapter.getItems();
		// Each flag turns true at the first tile of its type and then stays true. Tiles of types
		// 6, 2 and 7 set only the history flag, so only the history entry is hidden.
		for (int i=0;i<items.size(); i++){
			if (!exsist_history) exsist_history = (((StartpageItem)items.get(i)).type == 2);
			if (!exsist_bookmarks) exsist_bookmarks = (((StartpageItem)items.get(i)).type == 1);
			if (!exsist_playlists) exsist_playlists = (((StartpageItem)items.get(i)).type == 4);
			if (!exsist_sourcetv) exsist_sourcetv = (((StartpageItem)items.get(i)).type == 3);
			if (!exsist_new_playslist) exsist_new_playslist = (((StartpageItem)items.get(i)).type == 5);
			if (!exsist_reminders) exsist_reminders = (((StartpageItem)items.get(i)).type == 8);
			if (!exsist_find_channel) exsist_find_channel = (((StartpageItem)items.get(i)).type == 9);
			if (!exsist_find_tvprogr) exsist_find_tvprogr = (((StartpageItem)items.get(i)).type == 10);
		}
		// The add-channel and add-playlist entries are left unchanged, so they stay as inflated.
		menu.findItem(R.id.im_history).setVisible(!exsist_history);
		menu.findItem(R.id.im_bookmarks).setVisible(!exsist_bookmarks);
		menu.findItem(R.id.im_playlists).setVisible(!exsist_playlists);
		menu.findItem(R.id.im_sourcetv).setVisible(!exsist_sourcetv);
		menu.findItem(R.id.im_newplaylist).setVisible(!exsist_new_playslist);
		menu.findItem(R.id.im_reminders).setVisible(!exsist_reminders);
		menu.findItem(R.id.im_findchannel).setVisible(!exsist_find_channel);
		menu.findItem(R.id.im_findtvshow).setVisible(!exsist_find_tvprogr);
		// Any exception while setting up the im_promo item is printed and swallowed, so the rest
		// of the menu is still prepared.
		try{
			MenuItem m = menu.findItem(R.id.im_promo);
			e_2.a().a(getActivity(), m);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a pending playlist update when the view is destroyed; the updater field itself
		// stays set.
		if(updater!=null) updater.cancel();
	}

	// writes the current adapter order back to the database in the background
	public void saveOrder()
	{
		// Called after each drag, before the order is written.
		updateEmptyView();
		// a copy, so the UI thread can move or remove tiles while it is written
		final ArrayList itemsTemp = new ArrayList(adapter.getItems());
		new Thread(new Runnable(){
				@Override
				public void run()
				{
					SQLiteDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
					// Each tile's order_rec becomes its list index, counting from 0. Moving the
					// third of tiles A, B, C to the front writes C=0, A=1, B=2, which reloadItems
					// then reads back in that order.
					for (int n = 0; n < itemsTemp.size(); n++)
					{
						db.execSQL("UPDATE startpage SET order_rec=" + n + " WHERE _id=" + ((StartpageItem) itemsTemp.get(n)).id);
					}
				}
			}).start();
	}
	
	/**
	 * One startpage row as loaded by reloadItems. id is the row _id, used for deletes and order
	 * updates. type selects the tile kind. data holds the playlist id for type 6, the channel id
	 * for type 7, and 0 for the fixed entries this fragment inserts.
	 */
	public class StartpageItem{
		long id;
		int type;
		String name;
		String comment;
		Long data;
		public StartpageItem(long id,int type,String name,String comment,Long data){
			this.id=id;
			this.type=type;
			this.name=name;
			this.comment=comment;
			this.data=data;
		}
	}
}
