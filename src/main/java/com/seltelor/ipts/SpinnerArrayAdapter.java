/*
 * Adapter for a spinner of strings that builds the closed view from one layout and the drop-down
 * rows from another. Each row sets that layout's text1 to the item and applies tag-based fonts.
 * Both view methods are overridden, so neither uses the layout given to the superclass.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Элемент адаптера для отображения в спинере
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    int viewResId, dropDownResId;
    Activity activity;

    public SpinnerArrayAdapter(Activity context, int viewLayoutResId, int dropDownLayoutResId, ArrayList<String> items) {
        super(context, R.layout.spinner_toolbar, items);
        viewResId = viewLayoutResId;
        dropDownResId = dropDownLayoutResId;
        activity = context;
    }

    public SpinnerArrayAdapter(Activity context, int viewLayoutResId, int dropDownLayoutResId, String[] strings) {
        super(context, R.layout.spinner_toolbar, strings);
        viewResId = viewLayoutResId;
        dropDownResId = dropDownLayoutResId;
        activity = context;
    }

    /**
     * A new view is inflated on every call and convertView is ignored. The layout must hold a
     * TextView with the id text1.
     */
    public View createItemView(int position, View convertView, ViewGroup parent, int resId){
        final View view = activity.getLayoutInflater().inflate(resId, parent, false);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(getItem(position));
        ViewHelper.applyFontByTag(view);
        return view;
    }

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return createItemView(position, convertView, parent, dropDownResId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, viewResId);
    }

}
