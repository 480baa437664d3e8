/*
 * Adapter for a list whose rows pair a string resource with a drawable resource, both taken by
 * position from two parallel arrays. Each row is inflated from item_arrayiconadapter and then
 * passed to ViewHelper.applyFontByTag.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<Integer> {

    private List<Integer> titles;
    private List<Integer> icons;
    Context context;
    LayoutInflater inflater;

    public IconArrayAdapter(Context context, Integer[] titles, Integer[] icons) {
        // The item count comes from titles, so icons must have at least as many entries as titles.
        super(context, R.layout.item_arrayiconadapter, Arrays.asList(titles));
        this.titles = Arrays.asList(titles);
        this.icons = Arrays.asList(icons);
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row on every call without reusing convertView. It then fills the text from
     * the string id and the image from the drawable id at the same position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получаем объект пункта в списке
        View rowView 	  = inflater.inflate(R.layout.item_arrayiconadapter, parent, false);
        TextView itemview = (TextView) rowView.findViewById(R.id.text);
        ImageView itemicon = (ImageView) rowView.findViewById(R.id.icon);

        // Заполняем виджеты данными
        itemview.setText(context.getResources().getString(titles.get(position)));
        itemicon.setImageResource(icons.get(position));
        ViewHelper.applyFontByTag(rowView);
        return rowView;
    }
}
