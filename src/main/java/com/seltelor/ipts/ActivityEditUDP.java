/*
 * Edits or creates one row of the udp table, which holds an IP address, a port and a use_default
 * flag. onCreate picks edit or new mode from an id extra. It then fills the fields from saved
 * state or from the database, and disables the default checkbox when unchecking it would leave no
 * default. onClick checks the fields. When the box is checked, it clears the flag on every row
 * before writing this one, so the saved row becomes the only default.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ActivityEditUDP  extends AppCompatActivity implements View.OnClickListener {
    /**
     * Row _id being edited; 0 means save inserts a new row.
     */
    long udpId;
    EditText ipInput;
    EditText portInput;
    CheckBox defaultCheck;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                SQLiteDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
                // Whitespace-only input counts as empty and blocks saving.
                if (ipInput.getText().toString().trim().equals("") || portInput.getText().toString().trim().equals("")){
                    AppUtils.showToastResId(R.string.activityeditudp_empty,getApplicationContext());
                } else {
                    // Only one entry may be the default
                    if (defaultCheck.isChecked())
                        db.execSQL("UPDATE udp SET use_default=0");
                    ContentValues cv = new ContentValues();
                    // IP and port are stored as the entered text, untrimmed and unconverted.
                    cv.put("ip",ipInput.getText().toString());
                    cv.put("port",portInput.getText().toString());
                    // An unchecked box writes 0, which is possible only for a row whose checkbox
                    // was left enabled.
                    cv.put("use_default", defaultCheck.isChecked() ? 1 : 0);
                    // Existing rows are updated in place by _id; otherwise a new row is inserted.
                    if (udpId>0){
                        db.update("udp",cv,"_id="+udpId,null);
                    } else {
                        db.insert("udp",null,cv);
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
        setContentView(R.layout.activity_editudp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }

        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        Bundle arg = getIntent().getExtras();
        // Extras may be null when the activity is started without any, and that also leads to new
        // mode.
        if (arg!=null&&arg.containsKey("id")) {
            udpId = arg.getLong("id");
            bar.setTitle(R.string.udp_edit);
        }
        else {
            udpId = 0;
            bar.setTitle(R.string.udp_new);
        }

        ipInput = (EditText) findViewById(R.id.ip);
        portInput = (EditText) findViewById(R.id.port);
        defaultCheck = (CheckBox) findViewById(R.id.use_default);
        ((Button) findViewById(R.id.save)).setOnClickListener(this);

        // Restoring brings back the checkbox's lock as well as whether it is checked.
        if (savedInstanceState!=null){
            ipInput.setText(savedInstanceState.getString("ip"));
            portInput.setText(savedInstanceState.getString("port"));
            defaultCheck.setChecked(savedInstanceState.getBoolean("default"));
            // The box's enabled state is restored from the saved lock flag instead of being worked
            // out again from the table.
            defaultCheck.setEnabled(!savedInstanceState.getBoolean("locked"));
        } else {
            // The row count decides whether a new entry must become the default.
            Cursor countCursor =LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT count(*) FROM udp", null);
            int count=0;
            if (countCursor.moveToFirst())
                count=countCursor.getInt(0);
            countCursor.close();
            // Fields start empty and are filled only when an existing row is found.
            ipInput.setText("");
            portInput.setText("");
            if (udpId<=0){
                // The first entry is always the default
                if (count==0){
                    defaultCheck.setChecked(true);
                    defaultCheck.setEnabled(false);
                }
            } else {
                Cursor c = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT * FROM udp WHERE _id=" + udpId, null);
                if (c.moveToFirst()) {
                    ipInput.setText(c.getString(c.getColumnIndex("ip")));
                    portInput.setText(c.getString(c.getColumnIndex("port")));
                    boolean isDefault=c.getInt(c.getColumnIndex("use_default"))==1;
                    defaultCheck.setChecked(isDefault);
                    // A row that is already the default cannot be unchecked here; it loses the
                    // flag only when another row is saved as default.
                    if (isDefault)
                        defaultCheck.setEnabled(false);
                }
                c.close();
            }
        }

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
        outState.putString("ip",ipInput.getText().toString());
        outState.putString("port",portInput.getText().toString());
        outState.putBoolean("default", defaultCheck.isChecked());
        // Saved so that the restore branch can disable the box again without querying the table.
        outState.putBoolean("locked", !defaultCheck.isEnabled());
    }
}
