/*
 * Edits one row of the playlist_items table, or creates a new one, from a name field, a URL field
 * and a timeshift spinner. onCreate fills the fields from saved state, from the stored row when an
 * item id is passed, or from plain text shared to the activity, in which case a playlist chooser
 * supplies the target playlist. The spinner listener and setShift keep the shift field in step
 * with the selection. onClick checks the fields and writes them back, negating the shift on the
 * way to the database; onCreate negates it again when reading, so the value round-trips.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.Spinner;

public class ActivityEditPlaylistItem  extends AppCompatActivity implements View.OnClickListener {
    /**
     * Target playlist, taken from the intent extras or, after a share, from the chooser callback.
     */
    long playlistId;
    /**
     * Row _id of the item being edited; 0 means a new row is inserted on save.
     */
    long itemId;
    EditText nameInput,urlInput;
    Spinner timeshiftSpinner;
    /**
     * Shift as shown in the spinner; the stored column holds its negation.
     */
    int shift;

    /**
     * The playlist name is read from the database on each call, so the chooser callback calls this
     * again after changing playlistId.
     */
    public void updateSubtitle(){
        getSupportActionBar().setSubtitle(
                getResources().getString(R.string.playlist) +
                LazyIPTVApplication.getInstance().getLazyIptvDatabase().getPlaylistName(playlistId)
        );
    }

    // Spinner position 12 corresponds to a zero shift
    public void setShift(int i){
        // Out-of-range values select the middle position and leave shift unchanged; in range, i=-3
        // selects position 9 and sets shift to -3.
        if (i<-12||i>12)
            timeshiftSpinner.setSelection(12);
        else {
            timeshiftSpinner.setSelection(12 + i);
            shift = i;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Whitespace-only input counts as empty, so the toast shows and nothing is
                // written.
                if (nameInput.getText().toString().trim().equals("") || urlInput.getText().toString().trim().equals("")) {
                    AppUtils.showToastResId(R.string.activityeditplaylistitem_empty, getApplicationContext());
                } else {
                    ContentValues cv = new ContentValues();
                    // The name is saved as typed while the URL is trimmed; channel id and stream
                    // type are derived from those same texts at save time.
                    cv.put("name", nameInput.getText().toString());
                    cv.put("url", urlInput.getText().toString().trim());
                    cv.put("base_id_channel", LazyIPTVApplication.getInstance().getChannelInfo().findChannelId(nameInput.getText().toString()));
                    cv.put("type_stream", LazyIPTVApplication.getInstance().getLazyIptvDatabase().getStreamType(urlInput.getText().toString()));
                    // The sign is flipped on write: a spinner value of 3 is stored as -3, and
                    // onCreate's -c.getInt turns it back into 3.
                    cv.put("shift", -shift);
                    // Only a new row gets id_playlist, so editing never moves an item to another
                    // playlist.
                    if (itemId>0){
                        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.update("playlist_items",cv,"_id="+itemId,null);
                    } else {
                        cv.put("id_playlist",playlistId);
                        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.insert("playlist_items",null,cv);
                    }
                    setResult(RESULT_OK, null);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editplaylistitem);

        String shareSubj = "",shareText = "";
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            if ("text/plain".equals(intent.getType())) {
                shareSubj =intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (shareSubj==null)
                    shareSubj="";
                shareText =intent.getStringExtra(Intent.EXTRA_TEXT);
                if (shareText==null)
                    shareText="";
                else {
                    int i = shareText.indexOf("http");
                    if (i>-1) {
                        if (i>0)
                            shareSubj=shareText.substring(0,i).trim();
                        shareText=shareText.substring(i).trim();
                    }
                }

                // Cancelling the chooser closes the activity; choosing stores the playlist id and
                // refreshes the subtitle.
                DialogUtils.showPlaylistChooser(this, getResources().getString(R.string.add_toplaylist), true, -1L, new DialogUtils.SelectionCallback() {
                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onSelected(Long id) {
                        playlistId=id;
                        updateSubtitle();
                    }
                });
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
            Bundle arg = getIntent().getExtras();
            // Bundle.getLong yields 0 when id_playlist is absent; in the share path the chooser
            // callback supplies the id.
            playlistId = arg.getLong("id_playlist");
            // The presence of an id extra, not its value, decides between edit and new mode.
            if (arg.containsKey("id")){
                itemId = arg.getLong("id");
                toolbar.setTitle(R.string.edit_playlistitem);
            } else {
                itemId = 0;
                toolbar.setTitle(R.string.new_playlistitem);
            }
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }

        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        nameInput = (EditText) findViewById(R.id.name);
        urlInput = (EditText) findViewById(R.id.url);

        ((Button) findViewById(R.id.save)).setOnClickListener(this);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ThemeResources.utcOffsets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeshiftSpinner = (Spinner) findViewById(R.id.timeshift);
        timeshiftSpinner.setAdapter(adapter);
        timeshiftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps shift equal to the offset at the selected position.
                shift = ThemeResources.utcOffsets[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Saved state takes precedence over both shared text and the database row, so input
        // survives recreation.
        if (savedInstanceState!=null){
            nameInput.setText(savedInstanceState.getString("name"));
            urlInput.setText(savedInstanceState.getString("url"));
            setShift(savedInstanceState.getInt("shift"));
        } else {
            nameInput.setText(shareSubj);
            urlInput.setText(shareText);
            setShift(0);
            // For an existing item the stored row overwrites the shared text and the default shift
            // of 0.
            if (itemId>0){
                Cursor c = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT * FROM playlist_items WHERE _id="+itemId,null);
                if (c.moveToFirst()){
                    nameInput.setText(c.getString(c.getColumnIndex("name")));
                    urlInput.setText(c.getString(c.getColumnIndex("url")));
                    setShift(-c.getInt(c.getColumnIndex("shift")));
                }
                c.close();
            }
        }
        updateSubtitle();
        ViewHelper.applyFontByTag(findViewById(R.id.root));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up closes without setResult, so the caller receives RESULT_CANCELED.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate's restore branch.
        outState.putString("name", nameInput.getText().toString());
        outState.putString("url", urlInput.getText().toString());
        outState.putInt("shift", shift);
    }
}
