/*
 * Shows a list of apps with an auto-start switch for each, loaded in the background through loader
 * id 0. Loading begins in onActivityCreated when the policy is already agreed, or later from
 * agree(). AutoStartListLoader fetches the list from SmartOptCenter and sorts it with
 * ALPHA_COMPARATOR, and onLoadFinished refills the adapter. Flipping a switch updates the row's
 * entry and sends the new state through SmartOptCenter.setAutoStartApp.
 */
package com.velnenor.smartoptimizer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velnenor.smartoptimizer.commondefine.AutoStartAppEntry;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the apps the agent reports for auto-start, each with a switch for its status. Loads
 * through loader 0, which is started only after the policy is agreed, here or via agree().
 */
public class AutoStartFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<AutoStartAppEntry>>,
        PackageAccessStateListener {
    /**
     * Holds the rows on screen; onLoadFinished refills it and onLoaderReset empties it.
     */
    AutoStartListAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.empty_list));
        mAdapter = new AutoStartListAdapter(getActivity());
        setListAdapter(mAdapter);
        // Shows the progress indicator until onLoadFinished calls setListShown(true).
        setListShown(false);
        // Until the policy is agreed no loader exists, and the list stays in its loading state.
        if (SmartOptCenter.getSmartOptCenter().isPolicyAgreed()) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void agree() {
        // Before CREATED the fragment has no loader manager to use; onActivityCreated then starts
        // the load itself once isPolicyAgreed returns true. If the loader already exists,
        // initLoader reuses it, so a second call does not start a second loader.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<AutoStartAppEntry>> onCreateLoader(int id, Bundle args) {
        return new AutoStartListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<AutoStartAppEntry>> loader,
            List<AutoStartAppEntry> data) {
        // Clearing first replaces the old rows rather than appending to them.
        mAdapter.clear();
        mAdapter.addAll(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<AutoStartAppEntry>> loader) {
        // Drops the adapter's references to a result the loader no longer owns.
        mAdapter.clear();
    }

    /**
     * Locale-aware ordering by label.
     */
    static final Comparator<AutoStartAppEntry> ALPHA_COMPARATOR =
            new Comparator<AutoStartAppEntry>() {
        // The collator uses the default locale at the time this comparator is created.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AutoStartAppEntry lhs, AutoStartAppEntry rhs) {
            return sCollator.compare(lhs.mAppEntry.mLabel, rhs.mAppEntry.mLabel);
        }
    };

    private static class AutoStartListAdapter extends ArrayAdapter<AutoStartAppEntry> {
        AutoStartListAdapter(Context context) {
            super(context, R.layout.autostart_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so only a new row needs inflating.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.autostart_item, parent, false);
            }
            final AutoStartAppEntry item = getItem(position);
            ((ImageView) convertView.findViewById(R.id.icon))
                    .setImageDrawable(item.mAppEntry.mIcon);
            ((TextView) convertView.findViewById(R.id.text)).setText(item.mAppEntry.mLabel);
            Switch autoStart = convertView.findViewById(R.id.switchButton);
            // The listener is dropped first so that binding a recycled row sends nothing.
            autoStart.setOnCheckedChangeListener(null);
            autoStart.setChecked(item.mIsAutoStart);
            autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The entry is updated too, so that re-binding this row later shows the new
                    // state.
                    item.mIsAutoStart = isChecked;
                    SmartOptCenter.getSmartOptCenter().setAutoStartApp(item.mPackageName,
                            isChecked);
                }
            });
            return convertView;
        }
    }

    /**
     * Loads the auto-start list in the background, sorted by label, and caches the last result.
     */
    static class AutoStartListLoader extends AsyncTaskLoader<List<AutoStartAppEntry>> {
        /**
         * Last list delivered; onStartLoading shows it again without reloading.
         */
        List<AutoStartAppEntry> mApps;

        AutoStartListLoader(Context context) {
            super(context);
        }

        @Override
        public List<AutoStartAppEntry> loadInBackground() {
            List<AutoStartAppEntry> entries =
                    SmartOptCenter.getSmartOptCenter().getAutoStartAppList();
            // Sorts the returned list in place, so getAutoStartAppList must return a list that can
            // be modified.
            Collections.sort(entries, ALPHA_COMPARATOR);
            return entries;
        }

        @Override
        public void deliverResult(List<AutoStartAppEntry> apps) {
            // The result is cached even while stopped, so it can be delivered when loading starts
            // again.
            mApps = apps;
            if (isStarted()) {
                super.deliverResult(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached list is shown right away; a reload follows only if the content changed or
            // nothing is cached yet.
            if (mApps != null) {
                deliverResult(mApps);
            }
            if (takeContentChanged() || mApps == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels the background load but keeps mApps for the next start.
            cancelLoad();
        }
    }
}
