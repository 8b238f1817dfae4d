/*
 * Connects an autocomplete field to a location suggestion adapter. attach stores the views,
 * requires three typed characters before suggesting, and installs an adapter subclass that shows
 * each location's label and forwards progress to an optional progress bar. detach cancels the
 * adapter's async jobs, resets the bar to zero, removes the adapter and drops every reference.
 * detach needs a prior attach, because it uses the adapter unconditionally.
 */
package net.jalrilia.fahrplan3.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;


import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.activities.listadapter.FilterableLocationListAdapter;

public class LocationSuggestBoxController
{
    private AutoCompleteTextView mAutoCompleteTextView;
    private ProgressBar mProgressBar;
    private FilterableLocationListAdapter mFilterableLocationListAdapter;

    public void attach(Activity activity, AutoCompleteTextView autoCompleteTextView)
    {
        // Without a progress bar, progress updates are ignored.
        attach(activity, autoCompleteTextView, null);
    }

    public void attach(Activity activity, AutoCompleteTextView autoCompleteTextView, ProgressBar progressBar)
    {
        mAutoCompleteTextView = autoCompleteTextView;
        mProgressBar = progressBar;

        mAutoCompleteTextView.setThreshold(3);

        mFilterableLocationListAdapter = new FilterableLocationListAdapter(activity)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView result;

                // Reuses a recycled row when one is offered, and otherwise inflates
                // auto_complete_element, which must have a TextView as its root.
                if (convertView != null)
                {
                    result = (TextView) convertView;
                }
                else
                {
                    result = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_complete_element,
                            parent, false);
                }

                result.setText(getLocations().get(position).getLabel());

                return result;
            }

            @Override
            public void setProgress(int state)
            {
                if (mProgressBar != null)
                {
                    mProgressBar.setProgress(state);
                }
            }
        };

        mAutoCompleteTextView.setAdapter(mFilterableLocationListAdapter);
    }

    public void detach()
    {
        mFilterableLocationListAdapter.cancelAsyncJobs();
        if (mProgressBar != null)
        {
            mProgressBar.setProgress(0);
        }

        // Clearing the adapter leaves the field without suggestions until the next attach.
        mAutoCompleteTextView.setAdapter(null);

        mFilterableLocationListAdapter = null;
        mAutoCompleteTextView = null;
        mProgressBar = null;
    }
}
