/*
 * Builds a Playlist loader for the playlist id stored with one item and drives a progress dialog
 * from the loader's callbacks. The item's name is lower-cased at construction. After a successful
 * load and save, that name is looked up in the reloaded items and the match's id is reported; if
 * there is no match, the original item id is reported. attachActivity moves the dialog to a new
 * activity while a load is still running, and cancelling the dialog cancels a running load.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Reloads the playlist behind one playlist item. It shows a spinner while loading and reports which
 * item id to scroll to.
 */
public class PlaylistUpdater {

    public interface UpdateListener {
        public void onUpdateFinished(boolean error, long channelIdToScroll);
    }

    long itemId;
    Context context;
    ProgressDialog progressDialog;
    Playlist loader;
    Playlist.PlaylistListener loaderListener;
    UpdateListener listener;
    private String lowerName;

    public PlaylistUpdater(Context context, long itemId, UpdateListener listener) {
        this.context = context;
        this.itemId = itemId;
        this.listener = listener;
        // getItemName must return a non-null name here, because the result is lower-cased at once.
        this.lowerName = LazyIPTVApplication.getInstance().getLazyIptvDatabase().getItemName(itemId).toLowerCase();
        createLoader();
    }

    /**
     * Only dismisses the dialog. A running load is stopped only through the dialog's own cancel
     * listener.
     */
    public void cancel() {
        dismissDialog();
    }

    /**
     * Replaces the context, and rebuilds the dialog on the new activity if the load is still
     * running.
     */
    public void attachActivity(Activity activity) {
        this.context = activity;
        if (loader.isTaskRunning()) {
            showDialog();
        }
    }

    public Context getContext() {
        return this.context;
    }

    public void showDialog() {
        // Each call creates a new dialog from the current context and overwrites the reference to
        // any earlier one.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage(this.context.getResources().getString(R.string.update_playlist_link));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner aborts a running load. Touches outside the dialog are
                // disabled above, so they cannot cancel it.
                if (loader != null) {
                    if (loader.isTaskRunning())
                        loader.cancelLoading();
                }
            }
        });
        progressDialog.show();
    }

    public void dismissDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Cleared so that a second dismiss does nothing.
        progressDialog = null;
    }

    public void createLoader() {
        // выполнение действий при обновлении
        loaderListener = new Playlist.PlaylistListener() {
            @Override
            public void onLoadStarted() {
                showDialog();
            }

            @Override
            public void onLoadFinished(boolean error) {
                // On error, no UpdateListener call is made; the dialog is only dismissed.
                if (!error) {
                    if (loader != null)
                        loader.save();

                    // find the item with the updated item's name
                    int index = loader.indexOfName(lowerName);
                    // -1 means no reloaded item has that name, so the original id is reported
                    // instead.
                    if (index > -1)
                        listener.onUpdateFinished(error, loader.getItems().get(index).id);
                    else
                        listener.onUpdateFinished(error, itemId);
                }
                dismissDialog();
            }

            @Override
            public void onItemsLoaded() {
                dismissDialog();
            }

            @Override
            public void onUpdateFinished(boolean error) {
                dismissDialog();
            }

        };

        // The loader gets the playlist id stored for this item.
        long id = LazyIPTVApplication.getInstance().getLazyIptvDatabase().getItemPlaylistId(itemId);
        loader = new Playlist(id, 0l, "", 0, true, loaderListener);
    }


}
