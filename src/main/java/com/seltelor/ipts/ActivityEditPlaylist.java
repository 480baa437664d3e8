/*
 * Edits the settings of one existing playlist named by the "id" extra. onCreate loads a Playlist,
 * fills the form from saved state or from that object, and locks or hides fields by playlist type.
 * onClick copies the form back into the same object and calls saveSettings. The interval spinner
 * shows labels from R.array.update_hours, and saving reads the hour value from
 * R.array.update_hours_values at the same position. Both arrays and the switch in onCreate must
 * therefore keep one order.
 */
package com.seltelor.ipts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class ActivityEditPlaylist extends AppCompatActivity implements View.OnClickListener {
	
	EditText nameEdit;
	EditText urlEdit;
	CheckBox radioCheck;
	CheckBox updateCheck;
	Button saveButton;
	Spinner hoursSpinner;
	LinearLayout updateArea;
	
	/**
	 * Loaded once in onCreate; it supplies the initial form values and is the object that gets
	 * saved.
	 */
	private Playlist playlist;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:			
			// The blank check trims the name, but the stored name keeps the text as typed.
			if (!nameEdit.getText().toString().trim().equals("")) {
				playlist.name = nameEdit.getText().toString();
				playlist.url = urlEdit.getText().toString();
				playlist.radio = radioCheck.isChecked();
				playlist.alwaysUpdated = updateCheck.isChecked();
				int[] dataValues = getResources().getIntArray(R.array.update_hours_values);
				// The selected position indexes the values array, so position 3 must give 6 for
				// the switch in onCreate to select it again on the next visit.
				playlist.updateHours = dataValues[hoursSpinner.getSelectedItemPosition()];
				playlist.saveSettings();
				setResult(RESULT_OK, new Intent());
				finish();
			} else
				AppUtils.showToastResId(R.string.nonanme_playlist, getApplicationContext());
			break;
		default:
			break;

		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_editplaylist);

		nameEdit = (EditText) findViewById(R.id.name);
		urlEdit = (EditText) findViewById(R.id.url);
		radioCheck = (CheckBox) findViewById(R.id.is_radio);
		updateArea = (LinearLayout) findViewById(R.id.area_update);
		updateCheck = (CheckBox) findViewById(R.id.always_updated);
		hoursSpinner = (Spinner) findViewById(R.id.update_hours);		
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.spinner_base, R.layout.spinner_dropdown_toolbar, getResources().getStringArray(R.array.update_hours));
        hoursSpinner.setAdapter(adapter);
        
		Bundle b = getIntent().getExtras();
		// The extras are not null-checked, so the starting intent must carry "id".
		playlist = new Playlist(1, b.getLong("id"));		
		
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    if (toolbar != null) {
	      setSupportActionBar(toolbar);
	      toolbar.setTitle(R.string.edit_playlist);
          // The subtitle shows the stored name, not a name typed or restored later.
          toolbar.setSubtitle(playlist.name);
	      ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
	    }	
	    	    
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		// Saved state holds raw spinner positions, so they are restored without the switch below.
		if (savedInstanceState != null) {
			nameEdit.setText(savedInstanceState.getString("name"));
			urlEdit.setText(savedInstanceState.getString("url"));
			radioCheck.setChecked(savedInstanceState.getBoolean("is_radio"));
			updateCheck.setChecked(savedInstanceState.getBoolean("updated"));
			hoursSpinner.setSelection(savedInstanceState.getInt("hours"));
		} else {			
			nameEdit.setText(playlist.name);
			urlEdit.setText(playlist.url);
			radioCheck.setChecked(playlist.radio);
			updateCheck.setChecked(playlist.alwaysUpdated);
			// Converts stored hours back to a spinner position: 1 selects 1, 2 selects 2, 6
			// selects 3, 12 selects 4 and 24 selects 5. Any other value, including 0, selects
			// position 0.
			switch (playlist.updateHours) {
			case 1:
				hoursSpinner.setSelection(1);
				break;			
			case 2:
				hoursSpinner.setSelection(2);
				break;		
			case 6:
				hoursSpinner.setSelection(3);
				break;	
			case 12:
				hoursSpinner.setSelection(4);
				break;	
			case 24:
				hoursSpinner.setSelection(5);
				break;									
			default:
				hoursSpinner.setSelection(0);
				break;
			}
		}
		
		// Type 1 keeps the URL visible but read-only, while types 3 and 4 hide it. Both cases,
		// restored or not, hide the update settings.
		switch (playlist.type) {
		case 1:
			urlEdit.setEnabled(false);
			updateArea.setVisibility(View.GONE);
			break;
		case 3:
		case 4:
			urlEdit.setVisibility(View.GONE);				
			updateArea.setVisibility(View.GONE);
			break;
		}
		
		// Registered after the checkbox was set, so it never fired for the initial value; the next
		// line sets the spinner's visibility directly.
		updateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hoursSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		hoursSpinner.setVisibility(updateCheck.isChecked() ? View.VISIBLE : View.GONE);
		
		ViewHelper.applyFontByTag(findViewById(R.id.root));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", nameEdit.getText().toString());
		outState.putString("url", urlEdit.getText().toString());
		outState.putBoolean("is_radio", radioCheck.isChecked());
		outState.putBoolean("updated", updateCheck.isChecked());
		// Saves the position rather than the hour value, matching the setSelection call that
		// restores it.
		outState.putInt("hours", hoursSpinner.getSelectedItemPosition());
	}	
}
