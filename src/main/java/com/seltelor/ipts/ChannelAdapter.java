/*
 * Binds a list of channels to list rows and reuses row views through a view holder. For each row,
 * it passes the channel's EPG id, names, logo and time shift to the application's bindProgram,
 * which fills the name, program, progress and logo views. It also marks the row whose channel id
 * equals the id given at construction. Options fixed at construction decide row numbering, whether
 * http logo values are passed on, and whether bindProgram uses its queue.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelAdapter extends ArrayAdapter<Channel>
{
	Context context;
    LayoutInflater inflater;
    TvProgramDatabase programDatabase;
    LazyIptvDatabase database;
    boolean showUrl, numbered;
    long defaultSourceId;
    boolean useQueue;
    long currentChannelId;

    /**
     * The program manager, database and default source id are fetched once here from the
     * application singleton and reused for every row.
     */
    public ChannelAdapter(Context context, int viewResourceId, ArrayList<Channel> channels, boolean showUrl, boolean numbered, boolean useQueue, long currentChannelId)
    {
        super(context, viewResourceId, channels);
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Used in getView to inflate new rows.
        resourceId = viewResourceId;
        programDatabase = LazyIPTVApplication.getInstance().getProgramManager();
        database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        this.showUrl = showUrl;
        this.numbered = numbered;
        defaultSourceId = LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId();
        this.useQueue = useQueue;
        this.currentChannelId = currentChannelId;
    }
    
    int resourceId;

    public String filterUrl(String url)
    {
        if (showUrl)
            return url;
        return (url.startsWith("http")) ? "" : url;
    }
    
    /**
     * Numbering is one-based from the list position: position 0 shows "1. Name".
     */
    public String numberedName(String name, int number)
    {
        if (numbered)
            return (number + 1) + ". " + name;
        return name;
    }
    
    public class ViewHolder
    {
        ImageView logo;
        TextView firstLetter;
        TextView nameView;
        TextView programView;
        MultiProgress progressView;
        ImageView selectedIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
        // A null convertView means no recycled row is available. The new row's child views are
        // looked up once and cached in its tag, and recycled rows reuse that holder.
        if (v == null)
        {
            v = inflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView)v.findViewById(R.id.logo);
            holder.firstLetter = (TextView)v.findViewById(R.id.firstletter);
            holder.nameView = (TextView)v.findViewById(R.id.name);
            holder.programView = (TextView)v.findViewById(R.id.tvprogram);
            holder.progressView = (MultiProgress)v.findViewById(R.id.progress);
            holder.selectedIcon = (ImageView)v.findViewById(R.id.selected);
            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }
        
        Channel channel = getItem(position);
        
        // Both the raw name and the numbered name are passed, and the channel's epgId together
        // with defaultSourceId selects the program data.
        LazyIPTVApplication.getInstance().bindProgram(holder.nameView, holder.programView, holder.progressView,
                holder.firstLetter, holder.logo,
                channel.epgId, defaultSourceId, channel.name, numberedName(channel.name, position), filterUrl(channel.logo), channel.timeShift, useQueue);
       
        // Visibility is set on every bind because a recycled row may still show the icon from
        // another channel.
        holder.selectedIcon.setVisibility((channel.id == currentChannelId) ? View.VISIBLE : View.GONE);
        
        // Applied on every bind, including recycled rows.
        ViewHelper.applyFontByTag(v);
        
        return v;
    }
}
