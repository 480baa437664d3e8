/*
 * Turns FileBrowser.FileItem entries into list rows. Each inflated row is reused with its child
 * views cached in a holder stored in the view tag. A non-empty title is shown in place of the
 * name, a missing icon hides the icon view, and the weight of the name text follows the item type.
 */
package com.seltelor.filebrowser;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltelor.ipts.R;

import java.util.ArrayList;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowser.FileItem> {

    Context context;

    LayoutInflater inflater;

    public FileBrowserAdapter(Context context, ArrayList<FileBrowser.FileItem> list) {
        super(context, 0, list);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every view property is set on each call, because a recycled row still carries the previous
     * item's icon, text and style.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileItemHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.filebrowser_item, parent, false);
            holder = new FileItemHolder();
            // The icon and info views are looked up by ids from the support library's resources
            // rather than the app's.
            holder.iconView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.filename);
            holder.infoView = (TextView) convertView.findViewById(android.support.v4.R.id.info);
            convertView.setTag(holder);
        }
        else
        {
            holder = (FileItemHolder) convertView.getTag();
        }

        FileBrowser.FileItem item = getItem(position);

        if (item.getIcon() != null)
        {
            holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context, item.getIcon()));
            holder.iconView.setVisibility(View.VISIBLE);
        } else
            holder.iconView.setVisibility(View.GONE);

        String title = item.getTitle();
        holder.nameView.setText(TextUtils.isEmpty(title)?item.getName():title);

        String info = item.getInfo();
        // Empty info is written as "" so that a recycled row does not keep an old size.
        holder.infoView.setText(TextUtils.isEmpty(info)?"":info);

        // Navigation entries and folders are shown in bold and files in normal weight; other type
        // codes leave the previous style.
        switch (item.getType())
        {
            case 1:
            case 2:
            case 3:
                holder.nameView.setTypeface(null, Typeface.BOLD);
                break;
            case 4:
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                break;
        }

        return convertView;
    }

    public class FileItemHolder
    {
        ImageView iconView;
        TextView nameView, infoView;
    }
}
