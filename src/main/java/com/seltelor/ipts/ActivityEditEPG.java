/*
 * Edits an existing EPG source row in tvprogram_source or creates a new one. onCreate picks the
 * mode from the "id" extra and fills the form from saved state, from the stored row, or with
 * defaults; onClick writes the form back by update or insert. The time shift is held both by the
 * spinner and by the shift field: setShift moves the spinner, and the spinner's listener copies
 * the matching ThemeResources.utcOffsets entry into the field. After saving it calls
 * ensureDefaultSource and finishes with RESULT_OK.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class ActivityEditEPG extends AppCompatActivity implements View.OnClickListener {

	/**
	 * 0 means a new source; a positive value is the _id of the row being edited.
	 */
	long sourceId;
	
	EditText nameEdit;
	EditText urlEdit;
	EditText commentEdit;	
	CheckBox activeCheck;
	Spinner shiftSpinner;
	
	/**
	 * Hours of offset written to the "shift" column on save.
	 */
	int shift;
	
	/**
	 * Selects spinner position offset+12, so -12 selects 0 and 3 selects 15. A round trip through
	 * the listener returns the same offset only if utcOffsets[p] equals p-12. An out-of-range
	 * value selects position 12 and leaves the field alone, so the listener sets the field from
	 * that entry.
	 */
	public void setShift(int aShift) {
		if (aShift >= -12 && aShift <= 12) {
			shiftSpinner.setSelection(aShift+12);
			shift = aShift;
		} else
			shiftSpinner.setSelection(12);			
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:			
			// Only the name is required; a blank or whitespace-only name shows a toast and keeps
			// the activity open.
			if (!nameEdit.getText().toString().trim().equals("")) {
				ContentValues cv = new ContentValues();
				// When no default source exists yet, the saved source is flagged use_default.
				if (LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId() == -1)
					cv.put("use_default", 1);
				cv.put("name", nameEdit.getText().toString());
				cv.put("url", urlEdit.getText().toString());
				cv.put("comments", commentEdit.getText().toString());
				cv.put("is_active", activeCheck.isChecked() ? 1 : 0);
				cv.put("shift", shift);
				// update writes only the columns in cv, so an existing row's use_default changes
				// only when no default exists.
				if (sourceId > 0) {					
					LazyIPTVApplication.getInstance().getProgramManager().database.update("tvprogram_source", cv, "_id=" + sourceId, null);					
				} else {				
					LazyIPTVApplication.getInstance().getProgramManager().database.insert("tvprogram_source", null, cv);					
				}
				// Runs after the write so it sees the new or changed row.
				LazyIPTVApplication.getInstance().getProgramManager().ensureDefaultSource();
				setResult(RESULT_OK, null);
				finish();
			} else
				AppUtils.showToastResId(R.string.activityedittvsource_empty, getApplicationContext());
			break;
		default:
			break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_edittvprogramsource);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)  {
			setSupportActionBar(toolbar);
			ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
		}		
		
		ActionBar ab = getSupportActionBar();	
		ab.setTitle(R.string.edit_playlist);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		Bundle b = getIntent().getExtras();
		// The null check lets the activity open without extras to create a source.
		if (b != null && b.containsKey("id")) {
			sourceId = b.getLong("id");
			ab.setTitle(R.string.edit_sourcetv);
		} else {
			sourceId = 0;
			ab.setTitle(R.string.new_sourcetv);			
		}
		
		nameEdit = (EditText) findViewById(R.id.name);
		urlEdit = (EditText) findViewById(R.id.url);
		commentEdit = (EditText) findViewById(R.id.comment);
		activeCheck = (CheckBox) findViewById(R.id.is_active);
		// The spinner items are the offsets themselves, so a position maps directly to its
		// utcOffsets entry.
		ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, ThemeResources.utcOffsets);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shiftSpinner = (Spinner) findViewById(R.id.timeshift);
		shiftSpinner.setAdapter(spinnerArrayAdapter);
		shiftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Fires for user choices and also after programmatic setSelection calls, which
				// keeps shift in step with the shown entry.
				shift = ThemeResources.utcOffsets[position];			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		((Button) findViewById(R.id.save)).setOnClickListener(this);
		
		// Saved state takes priority over the database, so edits made before a recreation survive.
		if (savedInstanceState != null) {
			nameEdit.setText(savedInstanceState.getString("name"));
			urlEdit.setText(savedInstanceState.getString("url"));
			commentEdit.setText(savedInstanceState.getString("comment"));
			activeCheck.setChecked(savedInstanceState.getBoolean("is_active"));
			setShift(savedInstanceState.getInt("shift"));
		} else {			
			nameEdit.setText("");
			urlEdit.setText("");
			if (sourceId > 0) {
				Cursor c = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(
						"SELECT * FROM tvprogram_source WHERE _id=" + sourceId, null);		
				// If the row no longer exists, the fields stay empty.
				if (c.moveToFirst()) {
					nameEdit.setText(c.getString(c.getColumnIndex("name")));
					urlEdit.setText(c.getString(c.getColumnIndex("url")));
					commentEdit.setText(c.getString(c.getColumnIndex("comments")));
					activeCheck.setChecked(c.getInt(c.getColumnIndex("is_active")) == 1);
					setShift(c.getInt(c.getColumnIndex("shift")));
				}			
				c.close();
			} else 
				setShift(0);
		}
		
		ViewHelper.applyFontByTag(findViewById(R.id.root));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", nameEdit.getText().toString());
		outState.putString("url", urlEdit.getText().toString());
		outState.putString("comment", commentEdit.getText().toString());
		outState.putBoolean("is_active", activeCheck.isChecked());
		outState.putInt("shift", shift);		
	}	
}
