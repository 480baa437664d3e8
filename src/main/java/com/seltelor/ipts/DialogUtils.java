/*
 * Builds the app's modal dialogs and reports each outcome through one of five callback interfaces,
 * so every method returns before the user acts. The confirm helpers all funnel into
 * showConfirmDialog. The chooser methods share a themed ListView layout whose row click dismisses
 * the dialog and reports a selection. Parental control chains asynchronously: checkParentalAccess
 * decides from settings whether to ask, and requestParentalAccess shows the keypad from
 * showPasswordEntry and marks settings unlocked on success. changeParentalPassword nests keypads
 * for the current, new and retyped password.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class DialogUtils {

    /**
     * onValueChosen carries the typed text from showValueInputDialog, or an empty string for a
     * confirmation OK.
     */
    public interface ValueCallback {
        void onValueChosen(String value);
        void onCancel();
    }

    public interface TextCallback {
        void onTextEntered(String text);
        void onCancel();
    }

    /**
     * Return true to close the keypad dialog. Return false to keep it open; the field is cleared
     * for another try.
     */
    public interface PasswordCallback {
        boolean onPasswordEntered (String password);
        void onCancel();
    }

    /**
     * Depending on the chooser, the value is a list position, a playlist item id or an adapter row
     * id.
     */
    public interface SelectionCallback {
        void onSelected(Long index);
        void onCancel();
    }

    /**
     * onDenied is reported only when the user cancels the password keypad in
     * requestParentalAccess.
     */
    public interface AccessCallback {
        void onAllowed();
        void onDenied();
    }

    /**
     * Allows at once when no check is asked for, when the session is already unlocked, or when the
     * parental lock is off. Only a locked session that is still locked reaches the password
     * prompt.
     */
    public static void checkParentalAccess(final Context context, boolean isNeedToCheck, final AccessCallback callback) {
        if (isNeedToCheck) {
            if (LazyIPTVApplication.getInstance().getSettings().isUnlocked() || !LazyIPTVApplication.getInstance().getSettings().isParentalLocked()) {
                callback.onAllowed();
            } else {
                requestParentalAccess(context, callback);
            }

        } else callback.onAllowed();
    }

    /**
     * initValue must not be null. Both buttons report the raw, untrimmed field text or a cancel,
     * then dismiss the dialog.
     */
    public static void showValueInputDialog(Context context, String initValue, int hintResId, int titleResId, int okResId, final ValueCallback callback) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dView = layoutInflater.inflate(R.layout.dialog_value, null, false);

        // Back press or an outside touch reports onCancel, the same as the Cancel button, so
        // callers handle one cancel path.
        final Dialog dialog = new AlertDialog.Builder(context)
                .setView(dView)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                }).show();
        TextView title = (TextView) dView.findViewById(R.id.title);
        title.setText(titleResId);
        final EditText value = (EditText) dView.findViewById(R.id.value);
        value.setHint(hintResId);
        if (!initValue.equals(""))
            value.append(initValue);
        else {
            String clipText = AppUtils.getClipboardText();
            if (clipText.toLowerCase().startsWith("http://")) {
                value.append(clipText);
            } else value.append("http://");

        }
        // The layout's own buttons are used instead of the builder's, so the dialog closes only
        // through the dismiss calls below or through a cancel.
        Button butPositive = (Button) dView.findViewById(R.id.positive);
        Button butNegative = (Button) dView.findViewById(R.id.negative);
        butPositive.setText(okResId);
        butNegative.setText(R.string.cancel);
        butPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onValueChosen(value.getText().toString());
                dialog.dismiss();
            }
        });
        butNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
                dialog.dismiss();
            }
        });
        ViewHelper.applyFontByTag(dView);
    }

    /**
     * OK reports onValueChosen with an empty string as a plain yes. Both Cancel and dismissing the
     * dialog report onCancel.
     */
    public static void showConfirmDialog(Context context, String title, String message, int okResId, final ValueCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(okResId, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    callback.onValueChosen("");
                    dialog.dismiss();
                }
            }
        );
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onCancel();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });
        builder.show();
    }

    public static void showConfirmDialogRes(Context context, int titleResId, int messageResId, int okResId, final ValueCallback callback) {
        Resources res =  context.getResources();
        showConfirmDialog(context, res.getString(titleResId), res.getString(messageResId), okResId, callback);
    }

    public static void showConfirmDialogTitleRes(Context context, String title, int messageResId, int okResId, final ValueCallback callback) {
        Resources res =  context.getResources();
        showConfirmDialog(context, title, res.getString(messageResId), okResId, callback);
    }

    /**
     * Passes a null message, so the dialog shows only the title and the buttons.
     */
    public static void showConfirmMessage(Context context, int titleResId, int okResId, final ValueCallback callback) {
        Resources res =  context.getResources();
        showConfirmDialog(context, res.getString(titleResId), null, okResId, callback);
    }

    /**
     * The pick is reported as its zero-based row position, boxed to Long. No cancel listener is
     * set, so closing without a pick never calls onCancel.
     */
    public static void showArrayChooser(Context context, String title, String[] itemName, final SelectionCallback listener) {
        // The theme setting is used as an index into ThemeResources.dialogThemes, so it must lie
        // within that array.
        final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context,
                ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme]);
        dialogbuilder.setTitle(title);

        ListView managerlist = new ListView(context);
        managerlist.setPadding(10,10,10,10);
        managerlist.setFadingEdgeLength(0);

        ArrayAdapter<String> adapterList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, itemName);
        managerlist.setAdapter(adapterList);
        managerlist.setChoiceMode(ListView.CHOICE_MODE_NONE);
        dialogbuilder.setView(managerlist);

        final Dialog dialog = dialogbuilder.create();
        managerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onSelected(Long.valueOf(position));
            }
        });
        dialog.show();
    }

    public static void showChannelPicker(final Activity context, String title, Long playlistId, final SelectionCallback listener) {
        final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context,
                ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme]);
        dialogbuilder.setTitle(title);

        ListView managerlist = new ListView(context);
        managerlist.setPadding(10,10,10,10);
        managerlist.setFadingEdgeLength(0);
        // The same Playlist object feeds the adapter and the click handler, so a row position
        // indexes the same item list. The value reported is that item's id, not the position. With
        // no cancel listener, closing the dialog reports nothing.
        final Playlist playlistI = new Playlist(playlistId, false);
        ChannelAdapter adapter = new ChannelAdapter(context, R.layout.item_channel_simple, playlistI.getItems(), false, false, false, 0);
        managerlist.setAdapter(adapter);
        dialogbuilder.setView(managerlist);

        final Dialog dialog = dialogbuilder.create();
        managerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onSelected(playlistI.getItems().get(position).id);
            }
        });
        dialog.show();
    }

    public static void showPlaylistChooser(Context context, String title, boolean isPlaylistValidOnly, long notIncludeId, final SelectionCallback listener) {
        final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context,
                ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme]);
        dialogbuilder.setTitle(title);

        ListView managerlist = new ListView(context);
        managerlist.setPadding(10,10,10,10);
        managerlist.setFadingEdgeLength(0);

        // create selector
        LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        // Lists every playlist except notIncludeId together with its item count. The left join
        // keeps playlists without items (countitems 0), and GROUP BY 1 groups on the first column
        // of p.*.
        String sql =
                "SELECT p.*, count(pi._id) countitems " +
                        "FROM playlists p " +
                        "LEFT OUTER JOIN playlist_items pi ON p._id=pi.id_playlist " +
                        "WHERE p._id<>" + notIncludeId +
                        " GROUP BY 1 " +
                        "ORDER BY p.name";
        final Cursor cursor = db.database.rawQuery(sql, null);
        ((Activity)context).startManagingCursor(cursor);

        // With no rows, only a toast is shown: no dialog opens, and the listener gets neither
        // onSelected nor onCancel.
        if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
            AppUtils.showToast(context.getResources().getString(R.string.utils_novalidplaylists), context);
            return;
        }
        PlaylistManagerAdapter adapterList = new PlaylistManagerAdapter(context, null, 0, cursor, new String[] {}, new int[] {}, null);
        managerlist.setAdapter(adapterList);
        dialogbuilder.setView(managerlist);

        final Dialog dialog = dialogbuilder.create();
        managerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Reports the adapter's row id for the clicked row, not its position. The move
                // only guards that the row is still there.
                if (cursor.moveToPosition(position)) {
                    listener.onSelected(id);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * titleResId becomes the field's hint, not a dialog title. The dialog closes only on a cancel
     * or when the callback returns true.
     */
    public static void showPasswordEntry(final Context context, final int titleResId, final PasswordCallback callback) {
        LayoutInflater li = LayoutInflater.from(context);
        View dialog_view = li.inflate(R.layout.dialog_parentalcontrol, null);
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        alt_bld.setView(dialog_view);
        alt_bld.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });
        final AlertDialog alt_dlg = alt_bld.create();
        alt_dlg.show();

        final EditText password = (EditText) dialog_view.findViewById(R.id.password);
        password.setHint(titleResId);

        View.OnClickListener numclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each digit button appends its own label and moves the cursor back to the end, so
                // input always builds left to right.
                String rawP = password.getText().toString();
                password.setText(rawP + ((Button) v).getText());
                password.setSelection(password.getText().toString().length());
            }
        };

        dialog_view.findViewById(R.id.num1).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num2).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num3).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num4).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num5).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num6).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num7).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num8).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num9).setOnClickListener(numclick);
        dialog_view.findViewById(R.id.num0).setOnClickListener(numclick);

        dialog_view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                password.setText("");
            }
        });
        dialog_view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only input never reaches the callback. The field is cleared
                // after every OK, accepted or not, so a wrong password must be typed again in
                // full.
                String pText = password.getText().toString().trim();
                if (!pText.equals("")) {
                    if (callback.onPasswordEntered(pText))
                        alt_dlg.dismiss();
                } else {
                    AppUtils.showToastResId(R.string.parentalcontrol_empty, v.getContext());
                }
                password.setText("");
            }
        });
        ViewHelper.applyFontByTag(dialog_view);
    }

    public static void requestParentalAccess(final Context context, final AccessCallback callback) {
        final AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
        // With no parental password stored, access is granted without a prompt.
        if (settings.hasParentalPassword()) {
            showPasswordEntry(context, R.string.parentalcontrol_enter_pass, new PasswordCallback() {
                @Override
                public boolean onPasswordEntered(String password) {
                    if (settings.checkParentalPassword(context, password)) {
                        // Unlocking the session lets later checkParentalAccess calls pass without
                        // asking again.
                        settings.setParentalUnlocked(true);
                        callback.onAllowed();
                        return true;
                    }
                    else {
                        AppUtils.showToastResId(R.string.parentalcontrol_incorrect, context);
                        // Returning false keeps the keypad open for another attempt.
                        return false;
                    }
                }

                @Override
                public void onCancel() {
                    callback.onDenied();
                }
            });
        } else callback.onAllowed();
    }

    /**
     * Three steps: pass the current password (skipped when none is set), enter a new one, then
     * retype it. Only a match reports onTextEntered. The new password is not stored here; the
     * callback must do that. Cancel or denial at any step reports onCancel.
     */
    public static void changeParentalPassword(Context context, final TextCallback callback) {
        requestParentalAccess(context, new AccessCallback() {
            @Override
            public void onAllowed() {
                showPasswordEntry(context, R.string.parentalcontrol_new_pass, new PasswordCallback() {
                    @Override
                    public boolean onPasswordEntered(final String password) {
                        // The retype keypad opens from inside the first keypad's callback.
                        // Returning true below closes the first keypad, leaving only the retype
                        // one on screen.
                        showPasswordEntry(context, R.string.parentalcontrol_retype_new_pass, new PasswordCallback() {
                            @Override
                            public boolean onPasswordEntered(String newPassword) {
                                // Compares against the first entry, with both already trimmed by
                                // showPasswordEntry. For example, 1234 then 1243 shows the
                                // mismatch toast and keeps the retype keypad open, while the first
                                // value stays fixed.
                                if (password.equals(newPassword)) {
                                    AppUtils.showToastResId(R.string.parentalcontrol_password_set, context);
                                    callback.onTextEntered(newPassword);
                                    return true;
                                }
                                else
                                    AppUtils.showToastResId(R.string.parentalcontrol_notmarch, context);
                                    return false;
                            }

                            @Override
                            public void onCancel() {
                                callback.onCancel();
                            }
                        });
                        return true;
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onDenied() {
                callback.onCancel();
            }
        });
    }
}
