/*
 * Lets the user create a playlist from a file, a link, the clipboard or as an empty list, and
 * preview the loaded channels before saving. onCreate reads the source type and initial values
 * from either a VIEW intent or the launch extras, then shows or hides views to suit that type. It
 * then starts a load through a Playlist whose listener drives the list, the message box and the
 * info line. Pressing save inserts an empty playlist directly; for the other types it sets
 * pendingSave and loads again, and the listener finishes the save. A successful save ends with
 * RESULT_OK and an "id_playlist" extra.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivityNewPlaylist extends AppCompatActivity implements View.OnClickListener { 

	
    EditText nameField;
    EditText urlField;
    TextView infoView; 
    CheckBox radioCheckBox;
	CheckBox alwaysUpdatedCheckBox;
	Spinner updateHoursSpinner;
	LinearLayout updateArea;
	PlaylistAdapter playlistAdapter;
	Playlist playlist;
	ListView listView;
	RelativeLayout messageBox;
    
	Button saveButton;
	int playlistType; // 1 - файл, 2 - ссылка, 3 - буфер обмена, 4 - пустой
	/**
	 * Set between a save press and the next load result, so that onLoadFinished stores the
	 * playlist instead of only refreshing the preview.
	 */
	boolean pendingSave;
	Activity activity;
	
	
	
	/**
	 * Returns the first spinner position whose value in update_hours_values is at least hours;
	 * anything larger falls to the last position. If the array held 1, 6 and 24, then 5 hours
	 * gives 1 and 48 gives 2; an empty array would give -1.
	 */
	public int findHourIndex(int hours){
		int[] hourValues = getResources().getIntArray(R.array.update_hours_values);
		for(int i=0; i<hourValues.length;i++){
			if(hourValues[i]>=hours) return i;
		}
				
		return hourValues.length - 1;
		
	}
	
 	
	
	
	/**
	 * For types 1 and 2, a field that is blank after trimming starts no load, but a non-blank
	 * value is passed untrimmed. Type 3 reads the clipboard whatever the field holds. Type 4 and
	 * unknown types start nothing, so no listener callback follows.
	 */
	public void loadPlaylist()
	{	
		String url = urlField.getText().toString().trim();
		switch(playlistType) { 
			case 1: {
				if(!url.equals("")) playlist.startImport(urlField.getText().toString());
				break; 	
			}
			case 2:  {
				
				if(!url.equals("")) playlist.startRemoteLoad(urlField.getText().toString());
				break;	
			}
			case 3: {
				playlist.startClipboardLoad();
				break;	
			}
		}

	} 
	  
	public void showInfo(String text){
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(text);
	}


	/**
	 * Request code 203 links the picked file back to onActivityResult, which fills the URL field,
	 * suggests a name and loads the file.
	 */
	public void openFileSelector(){
		Intent selectfile = new Intent(getApplicationContext(), ActivitySelectFile.class);
		selectfile.putExtra("title", getResources().getString(R.string.playlist_select_file));
		selectfile.putExtra("ext", "xspf,m3u,m3u8,zip,gzip,gz");
		startActivityForResult(selectfile, 203);
	}
	
	/**
	 * Acts only while the name field is empty; any exception from the substring helper is printed
	 * and leaves the name blank.
	 */
	public void suggestName(){
		if(nameField.getText().toString().equals("")) try {
			String url = urlField.getText().toString(); 
			String s = AppUtils.substringBetweenLast(url, "/", ".");
			nameField.setText(s);
		} catch (Exception e) {e.printStackTrace(); }	
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
			// Results that are not RESULT_OK, or that carry other request codes, are ignored.
			if(resultCode == RESULT_OK) switch(requestCode){
				case 203: { 
					urlField .setText(intent.getStringExtra("filename")); 
					suggestName(); 
					loadPlaylist(); 
					break;
				}
				 
			}
		}	
		
		
    @Override
    public void onClick(View v) {
		switch(v.getId()){
			case R.id.save:{
				// A name that is blank or only whitespace is refused with a toast.
				if(!nameField.getText().toString().trim().equals("")){
					// An empty playlist has nothing to load, so it is inserted straight away with
					// type 4, a blank URL, no autoupdate and the current time, and the new row id
					// goes back to the caller.
					if(playlistType==4) {
						long playlistId = LazyIPTVApplication.getInstance().getLazyIptvDatabase().insertPlaylist(
								nameField.getText().toString(),
								4,
								"",
								false,
								radioCheckBox.isChecked(),
								System.currentTimeMillis(),
								0);
						Intent intent = new Intent();
						intent.putExtra("id_playlist", playlistId);
						setResult(RESULT_OK,intent);
						finish();	
					} else {
						//требуем загрузки списка. 	
						pendingSave = true;
						((TextView)findViewById(R.id.message)).setText(R.string.saving); 
						// The save now completes in onLoadFinished. For types 1 and 2 with a blank
						// URL, loadPlaylist starts nothing, so pendingSave stays set until a later
						// load finishes.
						loadPlaylist(); 
					}
				} else {
					AppUtils.showToastResId(R.string.nonanme_playlist, getApplicationContext());
				}

			  break;
			}
		}
	 
    }

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the layout inflates with it.
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newplaylist);
		pendingSave = false;
		activity = this;
		String url = "", name="", clipboard="";
		boolean isRadio=false, autoupdate=false;
		int hours=0;  
		Intent intent = getIntent();
		// For a VIEW intent the scheme decides the type: a file URI becomes type 1 with its local
		// path, and any other scheme becomes type 2 with the full data string. This path passes no
		// name, radio flag or autoupdate.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) { 
			if(intent.getScheme().equals("file")) {
				playlistType = 1;
				url = intent.getData().getPath();
			} else {
				playlistType = 2;
				url = intent.getDataString();

			} 
		} else {			
			Bundle params = getIntent().getExtras();	
			// Without a VIEW action the extras must be present; a missing "type" reads as 0, which
			// matches no case below.
			playlistType = params.getInt("type");
			if(params.containsKey("name")) name=params.getString("name");
			if(params.containsKey("url")) url=params.getString("url");
			if(params.containsKey("is_radio")) isRadio = params.getBoolean("is_radio");
			// "autoupdate" holds hours, and a negative value means off. Otherwise the hours become
			// a spinner position, so -1 gives autoupdate off at position 0.
			if (params.containsKey("autoupdate")){
				hours = params.getInt("autoupdate");
				autoupdate = hours>=0;
				hours = autoupdate ? findHourIndex(hours) : 0;
			}
		}
		
		nameField = (EditText)findViewById(R.id.name); 	
		urlField = (EditText)findViewById(R.id.url); 
		infoView = (TextView)findViewById(R.id.info);
		radioCheckBox = (CheckBox) findViewById(R.id.is_radio);
		updateArea = (LinearLayout) findViewById(R.id.area_update);
		alwaysUpdatedCheckBox = (CheckBox) findViewById(R.id.always_updated);
		updateHoursSpinner = (Spinner) findViewById(R.id.update_hours);
		saveButton = (Button) findViewById(R.id.save);
		listView = (ListView) findViewById(R.id.list);
		messageBox = (RelativeLayout) findViewById(R.id.messagebox);

		saveButton.setOnClickListener(this);
		SpinnerArrayAdapter dataAdapter = new SpinnerArrayAdapter(this, 
				R.layout.spinner_base, R.layout.spinner_dropdown_toolbar, 
				getResources().getStringArray(R.array.update_hours));
		updateHoursSpinner.setAdapter(dataAdapter);

		// The Playlist starts blank with id 0 and collects the loaded channels. playlistAdapter is
		// built on the same getItems list, so notifyDataSetChanged is enough to show new items.
		playlist = new Playlist(0L, Long.valueOf(0L), "", 0, false, new Playlist.PlaylistListener(){
			@Override
			public void onLoadStarted() {
				listView.setVisibility(View.GONE);
				messageBox.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadFinished(boolean failed) {
				messageBox.setVisibility(View.GONE); 
				if(failed) {
					if(pendingSave) { 
						pendingSave = false;
						AppUtils.showToastResId(R.string.error_loading_playlist, getApplicationContext());
					} 
					showInfo(getResources().getString(R.string.error_loading_playlist)); 
				} else {
					if(pendingSave) { 
						pendingSave = false;
						if(playlist.getItems().size()>0){
							int[] hourValues = getResources().getIntArray(R.array.update_hours_values);
							// Only link playlists (type 2) keep the always-updated flag. The
							// spinner position is turned back into hours through the same value
							// array that findHourIndex reads.
							long idPlaylist = playlist.update(playlistType, nameField.getText().toString(), 
													playlistType == 2 ? alwaysUpdatedCheckBox.isChecked() : false, 
													radioCheckBox.isChecked(), 
													hourValues[updateHoursSpinner.getSelectedItemPosition()]);
							
							
							Intent intent = new Intent();
							intent.putExtra("id_playlist", idPlaylist);
							setResult(RESULT_OK, intent);
							finish();	
							
						} else {
							AppUtils.showToastResId(R.string.empty_playlist, getApplicationContext());
						}
					} else {
						listView.setVisibility(View.VISIBLE);
						playlistAdapter.notifyDataSetChanged();
					}
					
					showInfo(getResources().getString(R.string.all_items_playlist) + playlist.getItems().size()); 
				}
			}

			@Override
			public void onItemsLoaded() {
				messageBox.setVisibility(View.GONE);
				// The adapter is created after this listener, hence the null guard.
				if(playlistAdapter!=null) playlistAdapter.notifyDataSetChanged();
			}

			@Override
			public void onUpdateFinished(boolean failed) {
				// An update result is handled exactly like a load result.
				onLoadFinished(failed);
			}
		});
		
		playlistAdapter = new PlaylistAdapter(activity, 
				0L, 
				LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId(),
				playlist.getItems(), 
				1, 
				true, false, false, false);
		listView.setAdapter(playlistAdapter);
		
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Tapping a previewed channel plays its stream at once, without saving the
				// playlist first.
				Channel channel = playlist.getItems().get(pos);
				StreamPlayer.openStream(getApplicationContext(),
										-1, -1L,
										channel.url,
										channel.name,
										LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId(),
										-1L);
			}	
		
		});
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); 
        
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(),'r');  
        }
        
	    // The code assumes the layout has a toolbar, since the action bar is used without a null
	    // check.
	    ActionBar actionBar = getSupportActionBar();
   		actionBar.setTitle(R.string.new_playlist);
	    actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		switch(playlistType){
			case 1: {
				actionBar.setSubtitle(R.string.playlist_file);
				updateArea.setVisibility(View.GONE);  
				break;	
			}
			case 2: {
				actionBar.setSubtitle(R.string.playlist_url);
				updateArea.setVisibility(View.VISIBLE);
				// The hours spinner is shown only while the box is checked. It is hidden first,
				// and then setChecked(autoupdate) fires this listener only when the state actually
				// changes, revealing the spinner for a preset autoupdate.
				alwaysUpdatedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						updateHoursSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});
			
				updateHoursSpinner.setVisibility(View.GONE); 
			 
				alwaysUpdatedCheckBox.setChecked(autoupdate); 
				break;
			}
			case 3: {
				actionBar.setSubtitle(R.string.playlist_clipboard);
				urlField.setVisibility(View.GONE);
				updateArea.setVisibility(View.GONE);
				break;
			}
			case 4: {
				actionBar.setSubtitle(R.string.playlist_empty);
				urlField.setVisibility(View.GONE);
				messageBox.setVisibility(View.GONE);
				updateArea.setVisibility(View.GONE);
				break;	
			}
		}
		
		
		//загружаем данные 
		if (savedInstanceState != null) {
			nameField .setText(savedInstanceState.getString("name")); 
			urlField .setText(savedInstanceState.getString("url"));
			updateHoursSpinner .setSelection(savedInstanceState.getInt("hours")); 
			loadPlaylist();
 
		} else {
			nameField .setText(name); 
			urlField .setText(url); 
			radioCheckBox.setChecked(isRadio);
			
			updateHoursSpinner .setSelection(hours);
			switch(playlistType){
				case 1: { 
					// When no path was given, the file picker opens at once.
					if(url.equals("")) openFileSelector();
					else {
						if(name.equals("")) suggestName();
						loadPlaylist(); 
					}
					break;	
				}
				case 3: {
					loadPlaylist(); 
					break;	
				}
				case 2: { 
					if(!url.equals("")) {
						loadPlaylist(); 	
					} else {
						clipboard = AppUtils.getClipboardText();
						if((clipboard!=null) && clipboard.startsWith("http://")){
							urlField .setText(clipboard);
							loadPlaylist(); 
						}
					}

					if(!(nameField.getText().equals(""))) try {
						if(name.equals(""))
						nameField.setText(Uri.parse(urlField.getText().toString()) . getHost()); 
					} catch (Exception e) { e.printStackTrace(); }	
					break;
				}
			
			}	
		} 
		ViewHelper.applyFontByTag(findViewById(R.id.root));
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_newplaylist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){
			case android.R.id.home: {
				finish();
				return true;
			}
			case R.id.im_check: {
				loadPlaylist();
				return true;
			}
			case R.id.im_selectfile: {
				openFileSelector();
				return true;
			}
			
		} 
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The clipboard and empty types hide the submenu, the link type hides file selection, and the
	 * check item is always shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		
		MenuItem submenu = menu.findItem(R.id.im_submenu);
		MenuItem selectFile = menu.findItem(R.id.im_selectfile);
		MenuItem check = menu.findItem(R.id.im_check);
		
		switch(playlistType){
			case 3: {
				submenu.setVisible(false); 
				break;	
			}
			case 2: { 
				selectFile.setVisible(false); 
				break;
			}
			case 4: {
				submenu.setVisible(false); 
				break;	
			}
		}
		check.setVisible(true); 
		return true;
	}

	 
	 
	/**
	 * These three values are what onCreate reads back when savedInstanceState is not null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	 
		outState.putString("name", nameField.getText().toString());
		outState.putString("url", urlField.getText().toString());  
		outState.putInt("hours", updateHoursSpinner.getSelectedItemPosition()); 
		
	}

	
}
