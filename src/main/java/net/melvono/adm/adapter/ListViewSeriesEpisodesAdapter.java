/*
 * Backs a ListView of episodes whose rows show a title, a date, two status images and action
 * groups, and forwards row taps, long presses and action taps to a dpv.a callback as positions.
 * Each getView call writes the row's position into the tags of the tappable views, and the
 * listeners read it back. The constructor copies the given list into mList and keeps the given
 * list as mOriginalList; sortAndFilter rebuilds mList from that original. Positions sent to the
 * callback therefore index the filtered and possibly reversed mList, which callers can read
 * through getList.
 */
package net.melvono.adm.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.melvono.adm.R;
import net.melvono.adm.bean.EpisodeBean;

import unnamed.dpv;

public class ListViewSeriesEpisodesAdapter extends BaseAdapter {

    /**
     * The displayed list; getCount, getItem and getView all read it, and sortAndFilter clears and
     * refills it.
     */
    private final ArrayList<EpisodeBean>                 mList;
    /**
     * Source for filtering, never modified here; it is kept by reference, so changes the caller
     * makes to it appear at the next sortAndFilter call.
     */
    private final ArrayList<EpisodeBean>                 mOriginalList;
    private final Activity                               mActivity;
    private final dpv.a                                  mEpisodeOnItemClickClassBack;
    /**
     * A row tap sends the position to a(int) on the callback.
     */
    private final View.OnClickListener mOnRowClickListener      = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                mEpisodeOnItemClickClassBack.a(position.intValue());
            }
        }
    };
    /**
     * Returns true to consume the long press only when the tag holds a position; otherwise false
     * leaves the event to the default handling.
     */
    private final View.OnLongClickListener mOnRowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                mEpisodeOnItemClickClassBack.b(position);
                return true;
            }
            return false;
        }
    };

    /**
     * The five action listeners differ only in the code passed as the second argument to a(int,
     * int) on the callback.
     */
    private final View.OnClickListener mOnActionMarkWatchedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                // action code: mark watched
                mEpisodeOnItemClickClassBack.a(position, 1);
            }
        }
    };

    private final View.OnClickListener mOnActionMarkNotWatchedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                // action code: mark not watched
                mEpisodeOnItemClickClassBack.a(position, 2);
            }
        }
    };

    private final View.OnClickListener mOnActionMarkDownloadedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                // action code: mark downloaded
                mEpisodeOnItemClickClassBack.a(position, 6);
            }
        }
    };

    private final View.OnClickListener mOnActionMarkNotDownloadedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer)v.getTag();
                // action code: mark not downloaded
                mEpisodeOnItemClickClassBack.a(position, 7);
            }
        }
    };

    private final View.OnClickListener mOnActionDownloadClickListener      = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer) v.getTag();
                // action code: download
                mEpisodeOnItemClickClassBack.a(position, 5);
            }
        }
    };

    public ListViewSeriesEpisodesAdapter(Activity activity, ArrayList<EpisodeBean> arrayList, dpv.a episodeOnItemClickClassBack) {
        mActivity = activity;
        // Copying keeps the clear and reverse calls in sortAndFilter from altering the caller's
        // list.
        mList = new ArrayList<>(arrayList);
        mOriginalList = arrayList;
        mEpisodeOnItemClickClassBack = episodeOnItemClickClassBack;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The id is the position, so it changes whenever filtering or reversing moves an episode.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View inflatedRowView, ViewGroup parent) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        ViewHolder holder;
        // Lookups and listener wiring run only when a row is first inflated; a recycled row reuses
        // the holder stored in its tag, and since the listeners are shared fields, attaching them
        // once is enough.
        if (inflatedRowView == null) {
            inflatedRowView           = inflater.inflate(R.layout.listview_series_episodes_row, parent, false);
            holder                    = new ViewHolder();
            holder.rowView            =                                  inflatedRowView.findViewById(R.id.listRowContent);
            holder.txtTitle           = (TextView)                       inflatedRowView.findViewById(R.id.titleTextViewId);
            holder.txtDate            = (TextView)                       inflatedRowView.findViewById(R.id.dateTextViewId);
            holder.imageViewWatched   = (ImageView)                      inflatedRowView.findViewById(R.id.watchedImageViewId);
            holder.imageViewDownloaded= (ImageView)                      inflatedRowView.findViewById(R.id.downloadedImageViewId);
            holder.groupMarkWatched   =                                  inflatedRowView.findViewById(R.id.markWatchedGroupId);
            holder.groupMarkNotWatched=                                  inflatedRowView.findViewById(R.id.markNotWatchedGroupId);
            holder.groupMarkDownloaded=                                  inflatedRowView.findViewById(R.id.markDownloadedGroupId);
            holder.groupMarkNotDownloaded=                               inflatedRowView.findViewById(R.id.markNotDownloadedGroupId);
            holder.groupDownload      =                                  inflatedRowView.findViewById(R.id.downloadGroupId);
            holder.groupSeparator     =                                  inflatedRowView.findViewById(R.id.actionSeparatorViewId);
            holder.rowView           .setOnClickListener(mOnRowClickListener);
            holder.rowView           .setOnLongClickListener(mOnRowLongClickListener);
            holder.groupMarkWatched  .setOnClickListener(mOnActionMarkWatchedClickListener);
            holder.groupMarkNotWatched.setOnClickListener(mOnActionMarkNotWatchedClickListener);
            holder.groupMarkDownloaded.setOnClickListener(mOnActionMarkDownloadedClickListener);
            holder.groupMarkNotDownloaded.setOnClickListener(mOnActionMarkNotDownloadedClickListener);
            holder.groupDownload     .setOnClickListener(mOnActionDownloadClickListener);
            inflatedRowView.setTag(holder);
        } else {
            holder = (ViewHolder)inflatedRowView.getTag();
        }

        // Tags are reset on every bind because a recycled row may now show a different position;
        // setTag boxes the int to Integer, which the listeners' instanceof checks expect.
        holder.rowView           .setTag(position);
        holder.groupMarkWatched  .setTag(position);
        holder.groupMarkNotWatched.setTag(position);
        holder.groupMarkDownloaded.setTag(position);
        holder.groupMarkNotDownloaded.setTag(position);
        holder.groupDownload     .setTag(position);

        EpisodeBean episode = mList.get(position);
        holder.txtTitle.setText("Episode " + episode.a());
        holder.txtDate .setText(episode.b());
        // Of each mark and unmark pair exactly one group is visible, chosen by a_3() for the
        // watched pair and b_3() for the downloaded pair.
        holder.groupMarkWatched.setVisibility(episode.a_3() ? View.GONE : View.VISIBLE);
        holder.groupMarkNotWatched.setVisibility(episode.a_3() ? View.VISIBLE : View.GONE);
        holder.groupMarkDownloaded.setVisibility(episode.b_3() ? View.GONE : View.VISIBLE);
        holder.groupMarkNotDownloaded.setVisibility(episode.b_3() ? View.VISIBLE : View.GONE);
        // Each status image is fully opaque when its flag is true and drawn at 20% alpha
        // otherwise.
        holder.imageViewWatched.setAlpha(episode.a_3() ? 1.0f : 0.20f);
        holder.imageViewDownloaded.setAlpha(episode.b_3() ? 1.0f : 0.2f);

        return inflatedRowView;
    }

    static class ViewHolder {
        View rowView;
        View groupMarkWatched;
        View groupMarkNotWatched;
        View groupMarkDownloaded;
        View groupMarkNotDownloaded;
        View groupDownload;
        View groupSeparator;
        ImageView imageViewWatched;
        ImageView imageViewDownloaded;
        TextView txtTitle;
        TextView txtDate;
    }

    /**
     * Returns the live displayed list, whose indexes match the positions passed to the callback.
     */
    public ArrayList<EpisodeBean> getList() {
        return mList;
    }

    /**
     * Each filter value accepts "YN" for both states, "Y" for true only and "N" for false only;
     * any other value, null included, accepts neither, leaving mList empty. With watched "N" and
     * downloaded "YN", every episode whose a_3() is false is kept, in original order. This method
     * does not call notifyDataSetChanged, so the caller must do so to redraw.
     */
    public void sortAndFilter(String filterValueWatched, String filterValueDownloaded, boolean reverse) {
        mList.clear();
        // When both filters accept everything, the whole original list is copied without testing
        // each episode.
        if ("YN".equals(filterValueWatched) && "YN".equals(filterValueDownloaded)) {
            mList.addAll(mOriginalList);
        } else {
            boolean validWatched = "YN".equals(filterValueWatched) || "Y".equals(filterValueWatched);
            boolean validNotWatched = "YN".equals(filterValueWatched) || "N".equals(filterValueWatched);
            boolean validDownloaded = "YN".equals(filterValueDownloaded) || "Y".equals(filterValueDownloaded);
            boolean validNotDownloaded = "YN".equals(filterValueDownloaded) || "N".equals(filterValueDownloaded);
            for (EpisodeBean episode : mOriginalList) {
                boolean isWatched = episode.a_3();
                boolean isDownloaded = episode.b_3();
                if (((isWatched && validWatched) || (!isWatched && validNotWatched)) &&
                        ((isDownloaded && validDownloaded) || (!isDownloaded && validNotDownloaded))) {
                    mList.add(episode);
                }
            }
        }
        // Reversing flips the original order after filtering; the method does no other sorting.
        if (reverse) {
            Collections.reverse(mList);
        }
    }
}
