/*
 * Lets the user pick a bookmark folder for one bookmark, whose id, record number and URL arrive in
 * the extras. The result returns those values together with the chosen folder id.
 * BookmarksFragment, created in folder mode, calls onSubtitleChange as the current folder changes,
 * and this relabels the action button. Pressing the button reads the fragment's folder id and
 * finishes with RESULT_OK.
 */
package com.seltelor.ipts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class ActivitySelectBookmarkFolder extends AppCompatActivity implements BookmarksFragment.FolderListener
{
	String bookmarkUrl;
	long bookmarkId;
	int recordNumber;
	Button actionButton;
	BookmarksFragment folderFragment;
	
	@Override
	public void onSubtitleChange(String subtitle)
	{
		// The button label is the add_to_folder format filled with the fragment's subtitle text.
		actionButton.setText(String.format(getResources().getString(R.string.add_to_folder), subtitle));
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectbookmarkfolder); 
		
		//Создаем UI
		actionButton = (Button) findViewById(R.id.button_action);
		actionButton.setOnClickListener(new android.view.View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The id, record number and URL are echoed back unchanged so the caller can
					// tell which bookmark to move. The folder id is read at click time.
					setResult(RESULT_OK, new Intent()
						.putExtra("id",bookmarkId)
						.putExtra("id_folder",folderFragment.getFolderId())
						.putExtra("recno",recordNumber)
						.putExtra("url",bookmarkUrl)); 
					finish();
				}
			});
		
		//Получаем данные 
		Bundle bundle = getIntent().getExtras();
		// The extras must be present; missing numeric keys read as 0 and a missing URL as null.
		bookmarkId=bundle.getLong("id");
		recordNumber=bundle.getInt("recno");
		bookmarkUrl=bundle.getString("url");
		
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); 
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(),'r');  
        }
	    ActionBar actionBar = getSupportActionBar();
   		actionBar.setTitle(bundle.getString("title"));
		actionBar.setSubtitle(bundle.getString("subtitle"));
	    actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		// The fragment is added only on the first creation. After recreation the system has
		// already restored it, so it is looked up instead, which avoids a second copy and keeps
		// folderFragment pointing at the visible one.
		if(savedInstanceState==null) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			folderFragment = BookmarksFragment.newInstance(true);
			fragmentTransaction.add(R.id.frame, folderFragment);
			fragmentTransaction.commit();
		} else {
			// фрагмент восстановлен системой
			folderFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
		}
		
		ViewHelper.applyFontByTag(findViewById(R.id.root));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){ 
			case android.R.id.home: {
				finish();
				return true;
			}
			
		}

		return super.onOptionsItemSelected(item); 
	}


	
	
}
