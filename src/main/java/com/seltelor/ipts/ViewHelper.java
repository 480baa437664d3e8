/*
 * Sets bundled asset fonts on TextViews, walking a view tree recursively. Each typeface is made
 * once per asset path and kept in a static map for the life of the process. applyFontByTag picks a
 * font per TextView from the first character of its tag, and does nothing at all when the font
 * setting is 1. applyFontByStyle gives every TextView under a root the same style. Both set fonts
 * through setTypefaceSafely, which reports failure as false instead of throwing.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ViewHelper {

    /**
     * Keyed by asset path, it gains one entry per distinct path and is never cleared.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    /**
     * On a miss the typeface is created and stored first, so the final get returns it. If
     * createFromAsset throws, nothing is stored and the exception goes to the caller.
     */
    public static Typeface getTypeface(Context context, String fontPath) {
        if (!typefaceCache.containsKey(fontPath)) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            typefaceCache.put(fontPath, typeface);
        }
        return typefaceCache.get(fontPath);
    }

    /**
     * Рекурсивно ищет виды с тегами и применяет к TextView шрифты
     * 't' - тэг для шрифта Roboto-Light
     * 'r' - тэг для шрифта RobotoCondensed-Regular
     * 'l' - тэг для шрифта RobotoCondensed-Light
     * 'b' - тэг для шрифта RobotoCondensed-Bold
     * 'i' - тэг для иконочного шрифта
     * @param view - рекурсивно ищет виды с тэгом
     */
    public static void applyFontByTag(View view) {
        // при значении настройки 1 дополнительные шрифты не применяются
        if (LazyIPTVApplication.getInstance().getSettings().font == 1)
            return;
        // Only TextView leaves are styled; tags on view groups are never read.
        if (view instanceof  ViewGroup){
            ViewGroup rootView = (ViewGroup)view;
            for (int i=0; i < rootView.getChildCount(); i++){
                applyFontByTag(rootView.getChildAt(i));
            }
        } else if (view instanceof TextView){
            Object o = ((TextView) view).getTag();
            if (o != null){
                try {
                    // Only the first character counts, so a tag of bold selects the Bold face. An
                    // empty tag string makes charAt throw, which the catch below prints, and an
                    // unmatched character changes nothing.
                    char tag = o.toString().charAt(0);
                    switch (tag) {
                        case 'l':
                            setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Light.ttf");
                            break;
                        case 'i':
                            setTypefaceSafely(view.getContext(), (TextView) view,"fonts/icons.ttf");
                            break;
                        case 'r':
                            setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Regular.ttf");
                            break;
                        case 'b':
                            setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Bold.ttf");
                            break;
                        case 't':
                            setTypefaceSafely(view.getContext(), (TextView) view,"fonts/Roboto-Light.ttf");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Рекурсивно применяет ко всем TextView шрифт, заданный символом стиля
     * 't' - Roboto-Light
     * 'r' - RobotoCondensed-Regular
     * 'l' - RobotoCondensed-Light
     * 'b' - RobotoCondensed-Bold
     * @param view - корневой вид
     * @param style - символ стиля
     */
    public static void applyFontByStyle(View view, char style) {
        // Unlike applyFontByTag, this ignores the font setting and has no 'i' case. An unknown
        // style character changes nothing.
        if (view instanceof  ViewGroup){
            ViewGroup rootView = (ViewGroup)view;
            for (int i=0; i < rootView.getChildCount(); i++){
                applyFontByStyle(rootView.getChildAt(i), style);
            }
        } else if (view instanceof TextView){
            switch (style) {
                case 'l':
                    try {
                        setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Light.ttf");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 'r':
                    try {
                        setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Regular.ttf");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 'b':
                    try {
                        setTypefaceSafely(view.getContext(), (TextView) view,"fonts/RobotoCondensed-Bold.ttf");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 't':
                    try {
                        setTypefaceSafely(view.getContext(), (TextView) view,"fonts/Roboto-Light.ttf");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Returns true once the typeface is set, and false after any Exception, such as
     * createFromAsset failing on a missing asset.
     */
    public static boolean setTypefaceSafely(Context context, TextView textView, String fontPath) {
        boolean result = false;
        try {
            textView.setTypeface(ViewHelper.getTypeface(context, fontPath));
            result = true;
        } catch (Exception ignored) {}
        return result;
    }
}
