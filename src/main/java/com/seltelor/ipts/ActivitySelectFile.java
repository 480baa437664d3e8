package com.seltelor.ipts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seltelor.filebrowser.FileBrowser;
import com.seltelor.filebrowser.FileBrowserAdapter;

import java.io.File;

/**
 * Picks a file or a folder. With the "ext" extra (comma list without dots) a tapped file is
 * returned as "filename"; with the "action" extra (button label) the current folder is returned
 * as "path". An incoming "id" is returned unchanged.
 */
public class ActivitySelectFile extends AppCompatActivity implements FileBrowser.OnFileActionListener {

    FileBrowser fileBrowser;
    FileBrowserAdapter adapter;
    Button actionButton;
    ActionBar actionBar;

    Intent resultIntent() {
        return new Intent().putExtra("id", getIntent().getLongExtra("id", -1L));
    }

    @Override
    public void onOpenFile(File currentDir, FileBrowser.FileItem fileItem) {
        setResult(RESULT_OK, resultIntent().putExtra("filename", new File(currentDir, fileItem.getName()).getPath()));
        finish();
    }

    @Override
    public void onNavigate(File currentDir, FileBrowser.FileItem fileItem) {
        showPath();
    }

    void showPath() {
        actionBar.setSubtitle(fileBrowser.getCurrentPath());
        // The top level lists storage roots only, so there is no folder to pick there.
        actionButton.setEnabled(!fileBrowser.isAtRoot());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectfile);

        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }
        actionBar = getSupportActionBar();
        actionBar.setTitle(extras.getString("title"));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // mode 1 lists files as well as folders
        String ext = extras.getString("ext");
        fileBrowser = new FileBrowser(this, ext != null ? 1 : 0);
        if (ext != null)
            fileBrowser.addExtensions(ext);
        fileBrowser.setListener(this);
        fileBrowser.loadRoots();

        actionButton = (Button) findViewById(R.id.button_action);
        if (ext != null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(extras.getString("action"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, resultIntent().putExtra("path", fileBrowser.getCurrentPath()));
                    finish();
                }
            });
        }

        ListView list = (ListView) findViewById(R.id.list);
        adapter = new FileBrowserAdapter(this, fileBrowser.getItems());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fileBrowser.select(fileBrowser.getItem(position));
                adapter.notifyDataSetChanged();
            }
        });

        // A restored folder that no longer exists leaves the browser at the top level.
        if (savedInstanceState != null)
            fileBrowser.setCurrentPath(savedInstanceState.getString("path"));
        if (fileBrowser.isAtRoot())
            fileBrowser.refresh();
        adapter.notifyDataSetChanged();
        showPath();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        ViewHelper.applyFontByTag(findViewById(R.id.root));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Folders that were unreadable before the grant are listed now.
        fileBrowser.refresh();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", fileBrowser.getCurrentPath());
    }
}
