/*
 * Binds a list of SeriesEpisodesBean rows into a RecyclerView. Each row shows a series, its first
 * episode, watched, downloaded and bookmarked markers, and a set of action buttons. Each action
 * button carries the row position as its tag. A shared OnActionClickListener hands that position,
 * plus a fixed action code, to the LatestItems.Callback, while a tap on the row body goes to the
 * OnItemClickListener instead. In full mode a row also shows the series cover, loaded from a
 * cached file or requested from DownloadSerieInfoService when the file is absent; compact mode
 * hides the cover and the action labels. setCompactView and setList change the state that
 * onBindViewHolder reads.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.melvono.adm.R;
import net.melvono.adm.bean.EpisodeBean;
import net.melvono.adm.bean.SeriesEpisodesBean;
import net.melvono.adm.service.DownloadSerieInfoService;

import unnamed.CoverCache;
import unnamed.CoverRequests;
import unnamed.ImageLoader;
import unnamed.LatestItems;
import unnamed.OnItemClickListener;
import unnamed.TransitionHelper;

public class RecyclerViewLatestAdapter extends RecyclerView.Adapter<RecyclerViewLatestAdapter.ViewHolder> {

    private final OnItemClickListener mOnRecyclerViewItemClickListener;
    /**
     * Held by reference, so items added through setList are seen by the caller too; positions
     * passed to the callbacks index into this list.
     */
    private final ArrayList<SeriesEpisodesBean> mList;

    /**
     * One listener per action, each shared by every row; rows are told apart only by the Integer
     * tag set in onBindViewHolder.
     */
    private final View.OnClickListener onActionDownloadClickListener;
    private final View.OnClickListener onActionMarkWatchedClickListener;
    private final View.OnClickListener onActionMarkNotWatchedClickListener;
    private final View.OnClickListener onActionMarkDownloadedClickListener;
    private final View.OnClickListener onActionMarkNotDownloadedClickListener;
    private final View.OnClickListener onActionOpenSeriesClickListener;

    /**
     * Read on every bind; true hides the cover and the action labels.
     */
    private boolean mCompact = false;

    public RecyclerViewLatestAdapter(ArrayList<SeriesEpisodesBean> list, OnItemClickListener onRecyclerViewItemClickListener, LatestItems.Callback latestOnItemClickClassBack) {
        mList = list;
        mOnRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
        // Each listener pairs the callback with its own action code, which onClick passes on
        // together with the tapped row's position.
        onActionDownloadClickListener = new OnActionClickListener(latestOnItemClickClassBack, 5);
        onActionMarkWatchedClickListener = new OnActionClickListener(latestOnItemClickClassBack, 1);
        onActionMarkNotWatchedClickListener = new OnActionClickListener(latestOnItemClickClassBack, 2);
        onActionMarkDownloadedClickListener = new OnActionClickListener(latestOnItemClickClassBack, 6);
        onActionMarkNotDownloadedClickListener = new OnActionClickListener(latestOnItemClickClassBack, 7);
        onActionOpenSeriesClickListener = new OnActionClickListener(latestOnItemClickClassBack, 11);

        // Stable ids let RecyclerView match rows across data changes by getItemId rather than by
        // position.
        setHasStableIds(true);
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the new mode applies at once.
     */
    public void setCompactView(boolean showCompact) {
        mCompact = showCompact;
        notifyDataSetChanged();
    }

    // Get item hashCode for StableIds
    @Override
    public long getItemId(int position) {
        // Out-of-range positions and rows with no episodes fall back to the base id, which is
        // RecyclerView.NO_ID.
        if (position < 0 || position >= mList.size()) {
            return super.getItemId(position);
        }

        if (mList.get(position).getEpisodes() == null || mList.get(position).getEpisodes().size() == 0) {
            return super.getItemId(position);
        }

        // The id is a fixed constant plus the hashCode of the first episode's key, so it follows
        // the episode rather than the row position; two keys with equal hash codes give equal ids.
        return 274877906944L + mList.get(position).getEpisodes().get(0).getKey().hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recyclerview_latest_row, viewGroup, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (onBind the view with the data)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final SeriesEpisodesBean bean = mList.get(position);
        // A row may have no episode list at all, as getItemId allows.
        final boolean hasEpisodes = bean.getEpisodes() != null && bean.getEpisodes().size() > 0;
        viewHolder.txtTitle.setText(bean.getTitle());
        viewHolder.txtEpisode.setText(hasEpisodes ? "Episode " + bean.getEpisodes().get(0).getNumber() : "");
        viewHolder.txtDate.setText(hasEpisodes ? bean.getEpisodes().get(0).getDate() : "");
        // Names the cover by position, for example image_transition_3 for the fourth row.
        TransitionHelper.setTransitionName(viewHolder.imageViewCover, "image_transition_" + position);
        // Markers are dimmed to 0.2 alpha when the state is false or there is no episode, and are
        // fully opaque when it is true.
        viewHolder.imageViewWatched.setAlpha(!(hasEpisodes && bean.getEpisodes().get(0).isWatched()) ? 0.2f : 1.0f);
        viewHolder.imageViewDownloaded.setAlpha(!(hasEpisodes && bean.getEpisodes().get(0).isDownloaded()) ? 0.2f : 1.0f);
        viewHolder.imageViewBookmarked.setAlpha(!(bean.isBookmarked()) ? 0.2f : 1.0f);

        // The tag is the position at bind time; OnActionClickListener reads it on click, so a
        // click after the list changes but before a rebind reports the older position.
        viewHolder.groupWatched.setTag(position);
        viewHolder.groupNotWatched.setTag(position);
        viewHolder.groupDownloaded.setTag(position);
        viewHolder.groupNotDownloaded.setTag(position);
        viewHolder.groupDownload.setTag(position);
        viewHolder.groupSeries.setTag(position);

        // Exactly one action of each mark/unmark pair is visible: a watched episode shows only the
        // not-watched action, and a row with no episodes counts as not watched and not downloaded.
        viewHolder.groupWatched.setVisibility(!(hasEpisodes && bean.getEpisodes().get(0).isWatched()) ? View.VISIBLE : View.GONE);
        viewHolder.groupNotWatched.setVisibility((hasEpisodes && bean.getEpisodes().get(0).isWatched()) ? View.VISIBLE : View.GONE);
        viewHolder.groupDownloaded.setVisibility(!(hasEpisodes && bean.getEpisodes().get(0).isDownloaded()) ? View.VISIBLE : View.GONE);
        viewHolder.groupNotDownloaded.setVisibility((hasEpisodes && bean.getEpisodes().get(0).isDownloaded()) ? View.VISIBLE : View.GONE);
        // The open-series action is hidden when getCoverSerie is null, the same test that decides
        // whether a cover is loaded.
        viewHolder.groupSeries.setVisibility(bean.getCoverSerie() == null ? View.GONE : View.VISIBLE);

        if (!mCompact) {
            viewHolder.imageViewCover.setVisibility(View.VISIBLE);
            viewHolder.downloadTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markDownloadedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markNotDownloadedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markWatchedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markNotWatchedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.openSeriesTextViewId.setVisibility(View.VISIBLE);

            final Context context = viewHolder.txtTitle.getContext();
            if (bean.getCoverSerie() != null) {
                File file = CoverCache.getCoverFile(context, bean.getCoverServer(), bean.getCoverSerie());

                // The cover's tag holds the absolute path of the image already shown; when it
                // matches, the view is left alone and no reload or download request happens.
                if (!file.getAbsolutePath().equals(viewHolder.imageViewCover.getTag())) {
                    Drawable drawable = viewHolder.imageViewCover.getDrawable();
                    viewHolder.imageViewCover.setImageDrawable(null);
                    viewHolder.imageViewCover.setTag(null);

                    if (drawable != null && (drawable instanceof BitmapDrawable)) {
                        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                        b.recycle();
                    }

                    // A missing file starts a background download carrying the cover server and
                    // series, and the view stays empty. Because the tag stays null, every later
                    // bind before the file appears sends the request again. A failure to start the
                    // service is ignored.
                    if (file.exists() == false) {
                        Intent intent = new Intent(context, DownloadSerieInfoService.class);
                        CoverRequests.markRequested(bean.getCoverServer());
                        intent.putExtra("DOWNLOAD_COVER_SERVER", bean.getCoverServer());
                        intent.putExtra("DOWNLOAD_COVER_SERIE", bean.getCoverSerie());
                        try {
                            context.startService(intent);
                        } catch (Exception e) {
                        }
                    } else {
                        // The path is tagged before loading so that a later bind of the same cover
                        // skips the reload.
                        viewHolder.imageViewCover.setTag(file.getAbsolutePath());
                        ImageLoader.load(file.getAbsolutePath(), viewHolder.imageViewCover);
                    }
                }
            } else {
                // Without a cover series the image and tag are cleared, so a recycled holder does
                // not keep another row's cover.
                viewHolder.imageViewCover.setImageDrawable(null);
                viewHolder.imageViewCover.setTag(null);
            }
        } else {
            // Compact mode only hides views and leaves the cover drawable and tag as they are, so
            // returning to full mode with the same file reuses the image already shown.
            viewHolder.imageViewCover.setVisibility(View.GONE);
            viewHolder.downloadTextViewId.setVisibility(View.GONE);
            viewHolder.markDownloadedTextViewId.setVisibility(View.GONE);
            viewHolder.markNotDownloadedTextViewId.setVisibility(View.GONE);
            viewHolder.markWatchedTextViewId.setVisibility(View.GONE);
            viewHolder.markNotWatchedTextViewId.setVisibility(View.GONE);
            viewHolder.openSeriesTextViewId.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list report -1; all valid rows use the base type and so share one
        // layout.
        if (position < 0 || position >= getItemCount()) {
            return -1;
        }

        return super.getItemViewType(position);
    }

    public ArrayList<SeriesEpisodesBean> getList() {
        return mList;
    }

    /**
     * Copies the new items into the existing list instead of replacing it, keeping the caller's
     * reference valid. It does not notify the adapter, and does nothing when the list is null.
     */
    public void setList(ArrayList<SeriesEpisodesBean> list) {
        if (mList != null) {
            mList.clear();
            mList.addAll(list);
        }
    }

    /**
     * Action OnClick Listener.
     */
    static class OnActionClickListener implements View.OnClickListener {
        private final int mAction;
        private final LatestItems.Callback mLatestOnItemClickClassBack;

        public OnActionClickListener(LatestItems.Callback latestOnItemClickClassBack, int action) {
            mLatestOnItemClickClassBack = latestOnItemClickClassBack;
            mAction = action;
        }

        @Override
        public void onClick(View view) {
            // Views without an Integer tag, such as one never bound, are ignored.
            if (view.getTag() instanceof Integer) {
                mLatestOnItemClickClassBack.onAction((Integer) view.getTag(), mAction);
            }
        }
    }

    /**
     * ViewHolder Class.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewCover;
        TextView txtTitle;
        TextView txtEpisode;
        TextView txtDate;
        ImageView imageViewWatched;
        ImageView imageViewDownloaded;
        ImageView imageViewBookmarked;

        View groupWatched;
        View groupNotWatched;
        View groupDownloaded;
        View groupNotDownloaded;
        View groupDownload;
        View groupSeparator;
        View groupSeries;

        View downloadTextViewId;
        View markDownloadedTextViewId;
        View markNotDownloadedTextViewId;
        View markWatchedTextViewId;
        View markNotWatchedTextViewId;
        View openSeriesTextViewId;

        /**
         * An inner class so that its listeners can reach the adapter's list and the shared action
         * listeners. Views are looked up once here and reused across every bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            imageViewCover = (ImageView) itemView.findViewById(R.id.seriesImageViewId);
            txtTitle =  (TextView) itemView.findViewById(R.id.titleTextViewId);
            txtEpisode =  (TextView) itemView.findViewById(R.id.episodeTextViewId);
            txtDate =  (TextView) itemView.findViewById(R.id.dateTextViewId);
            imageViewWatched = (ImageView) itemView.findViewById(R.id.watchedImageViewId);
            imageViewDownloaded = (ImageView) itemView.findViewById(R.id.downloadedImageViewId);
            imageViewBookmarked = (ImageView) itemView.findViewById(R.id.bookmarkedImageViewId);

            groupWatched = itemView.findViewById(R.id.markWatchedGroupId);
            groupNotWatched = itemView.findViewById(R.id.markNotWatchedGroupId);
            groupDownloaded = itemView.findViewById(R.id.markDownloadedGroupId);
            groupNotDownloaded = itemView.findViewById(R.id.markNotDownloadedGroupId);
            groupDownload = itemView.findViewById(R.id.downloadGroupId);
            groupSeparator = itemView.findViewById(R.id.actionSeparatorViewId);
            groupSeries  = itemView.findViewById(R.id.openSeriesId);

            downloadTextViewId = itemView.findViewById(R.id.downloadTextViewId);
            markDownloadedTextViewId = itemView.findViewById(R.id.markDownloadedTextViewId);
            markNotDownloadedTextViewId = itemView.findViewById(R.id.markNotDownloadedTextViewId);
            markWatchedTextViewId = itemView.findViewById(R.id.markWatchedTextViewId);
            markNotWatchedTextViewId = itemView.findViewById(R.id.markNotWatchedTextViewId);
            openSeriesTextViewId = itemView.findViewById(R.id.openSeriesTextViewId);

            // The row body takes plain and long clicks, while each action group gets the shared
            // listener for its action.
            itemView.findViewById(R.id.listRowContent).setOnClickListener(onClickListener);
            itemView.findViewById(R.id.listRowContent).setOnLongClickListener(onLongClickListener);

            groupWatched.setOnClickListener(onActionMarkWatchedClickListener);
            groupNotWatched.setOnClickListener(onActionMarkNotWatchedClickListener);
            groupDownloaded.setOnClickListener(onActionMarkDownloadedClickListener);
            groupNotDownloaded.setOnClickListener(onActionMarkNotDownloadedClickListener);
            groupDownload.setOnClickListener(onActionDownloadClickListener);
            groupSeries.setOnClickListener(onActionOpenSeriesClickListener);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No item click is reported when the adapter was built without an item listener.
                if (mOnRecyclerViewItemClickListener != null && getLayoutPosition() >= 0) {
                    // getLayoutPosition is read at click time, so the item passed is the one
                    // currently shown at that position; it is -1 while the row is laid out.
                    mOnRecyclerViewItemClickListener.onItemClick(getLayoutPosition(), mList.get(getLayoutPosition()));
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // the long-click download shortcut is disabled in the full flavor
                if ("store".equals("full")) {
                    return false;
                }

                // walk up two levels to the row and trigger its download action
                View grandParent = v;
                if (v.getParent() != null) {
                    grandParent = (View)v.getParent();
                }

                if (grandParent.getParent() != null) {
                    grandParent = (View)grandParent.getParent();
                }

                // The walk up the parents stops early at a view that has no parent. performClick
                // on the download group runs onActionDownloadClickListener, so a long press
                // reports the same action as tapping download.
                View actionView = grandParent.findViewById(R.id.downloadGroupId);

                // Returns true, consuming the long press, only when the click was dispatched;
                // otherwise false leaves the press to the platform.
                if (actionView != null && actionView.getTag() != null && actionView.getTag() instanceof Integer){
                    actionView.performClick();
                    return true;
                }

                return false;
            }
        };
    }
}
