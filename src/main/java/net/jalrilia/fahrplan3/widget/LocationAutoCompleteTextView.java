/*
 * An autocomplete field that writes a chosen suggestion into the text as the location's label
 * rather than through the default conversion.
 */
package net.jalrilia.fahrplan3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import de.selmerix.bahnlib.ILocation;

public class LocationAutoCompleteTextView extends AutoCompleteTextView
{

    public LocationAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public LocationAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LocationAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Every suggestion must implement ILocation, since any other item makes this cast throw
        // ClassCastException.
        return ((ILocation)selectedItem).getLabel();
    }
}
