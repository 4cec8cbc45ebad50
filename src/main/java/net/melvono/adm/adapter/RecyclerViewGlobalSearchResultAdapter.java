/*
 * Turns a mixed list of NameBean entries into RecyclerView rows. Entries that are SeriesBean get a
 * full series row with cover, title, tags and three state toggles; every other entry gets a header
 * row with only a title. getItemViewType picks the row type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. A tap on a row goes to the dsx listener with the
 * position and the item, while toggle taps go through OnActionClickListener, which reads the
 * position from a tag set during binding. When a series' cover or info file is missing, binding
 * asks DownloadSerieInfoService to fetch it.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import net.melvono.adm.R;
import net.melvono.adm.bean.NameBean;
import net.melvono.adm.bean.SeriesBean;
import net.melvono.adm.service.DownloadSerieInfoService;

import unnamed.doh;
import unnamed.doo;
import unnamed.dpj;
import unnamed.dqe;
import unnamed.dsh;
import unnamed.dsx;
import unnamed.ka;

public class RecyclerViewGlobalSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Forwards a toggle tap to the dpj.b callback as a row position plus a fixed action code. One
     * instance per action is shared by all rows, so the position has to come from the tapped
     * view's tag rather than from the listener.
     */
    static class OnActionClickListener implements View.OnClickListener {
        private final dpj.b mSeriesOnItemClickClassBack;
        private final int mAction;

        public OnActionClickListener(dpj.b listener, int action) {
            this.mSeriesOnItemClickClassBack = listener;
            this.mAction = action;
        }

        @Override
        public void onClick(View v) {
            // The tag is an Integer only after onBindViewHolder has set it, so taps on a view
            // without that tag are ignored.
            if (v.getTag() instanceof Integer) {
                mSeriesOnItemClickClassBack.a((Integer) v.getTag(), mAction);
            }
        }
    }

    /**
     * Cover width and height read from the first inflated series row's layout params. Every bind
     * writes them back, so all covers get the same size. 0 means they have not been read yet.
     */
    private int mDefaultWidth = 0;

    private int mDefaultHeight = 0;

    /**
     * The list passed to the constructor. getList returns this same object and setList refills it
     * in place, so the caller and the adapter share it.
     */
    private final ArrayList<NameBean> mList;

    private final dsx mOnRecyclerViewItemClickListener;

    private String mQuery = null;

    private doh.a mQueryFilterMode = null;

    /**
     * The six toggle listeners are built once in the constructor and attached to every ViewHolder.
     */
    private final View.OnClickListener onActionMarkWatchedClickListener;

    private final View.OnClickListener onActionMarkNotWatchedClickListener;

    private final View.OnClickListener onActionMarkDownloadedClickListener;

    private final View.OnClickListener onActionMarkNotDownloadedClickListener;

    private final View.OnClickListener onActionMarkBookmarkedClickListener;

    private final View.OnClickListener onActionMarkNotBookmarkedClickListener;

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.titleTextViewId);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The position is read with getLayoutPosition at click time, so a reused holder reports
         * the row it shows now. The bounds check drops clicks during layout changes, when the
         * position can be -1.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                if (mOnRecyclerViewItemClickListener != null && position >= 0 && position < mList.size()) {
                    mOnRecyclerViewItemClickListener.a(position, mList.get(position));
                }
            }
        };

        ImageView imageViewCover;

        TextView txtTitle;

        TextView txtTitle2;

        TextView txtTags;

        ImageView imageViewWatched;

        ImageView imageViewBookmarked;

        ImageView imageViewDownloaded;

        View viewBackMenu;

        View groupWatched;

        View groupNotWatched;

        View groupDownloaded;

        View groupNotDownloaded;

        View groupBookmarked;

        View groupNotBookmarked;

        View markWatchedTextViewId;

        View markNotWatchedTextViewId;

        View markDownloadedTextViewId;

        View markNotDownloadedTextViewId;

        View markBookmarkedTextViewId;

        View markNotBookmarkedTextViewId;

        /**
         * Views are looked up once per holder so that binding does not search the view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            imageViewCover = (ImageView) itemView.findViewById(R.id.seriesImageViewId);
            txtTitle = (TextView) itemView.findViewById(R.id.titleTextViewId);
            txtTitle2 = (TextView) itemView.findViewById(R.id.titleTextViewId2);
            txtTags = (TextView) itemView.findViewById(R.id.tagsTextViewId);
            imageViewWatched = (ImageView) itemView.findViewById(R.id.watchedImageViewId);
            imageViewBookmarked = (ImageView) itemView.findViewById(R.id.bookmarkedImageViewId);
            imageViewDownloaded = (ImageView) itemView.findViewById(R.id.downloadedImageViewId);
            viewBackMenu = itemView.findViewById(R.id.back);
            groupBookmarked = itemView.findViewById(R.id.markBookmarkedGroupId);
            groupNotBookmarked = itemView.findViewById(R.id.markNotBookmarkedGroupId);
            groupWatched = itemView.findViewById(R.id.markWatchedGroupId);
            groupNotWatched = itemView.findViewById(R.id.markNotWatchedGroupId);
            groupDownloaded = itemView.findViewById(R.id.markDownloadedGroupId);
            groupNotDownloaded = itemView.findViewById(R.id.markNotDownloadedGroupId);
            markBookmarkedTextViewId = itemView.findViewById(R.id.markBookmarkedTextViewId);
            markNotBookmarkedTextViewId = itemView.findViewById(R.id.markNotBookmarkedTextViewId);
            markDownloadedTextViewId = itemView.findViewById(R.id.markDownloadedTextViewId);
            markNotDownloadedTextViewId = itemView.findViewById(R.id.markNotDownloadedTextViewId);
            markWatchedTextViewId = itemView.findViewById(R.id.markWatchedTextViewId);
            markNotWatchedTextViewId = itemView.findViewById(R.id.markNotWatchedTextViewId);

            // Only the listRowContent view gets the row click, which keeps taps on the toggle
            // groups routed to their action listeners instead.
            itemView.findViewById(R.id.listRowContent).setOnClickListener(onClickListener);

            groupWatched.setOnClickListener(onActionMarkWatchedClickListener);
            groupNotWatched.setOnClickListener(onActionMarkNotWatchedClickListener);
            groupDownloaded.setOnClickListener(onActionMarkDownloadedClickListener);
            groupNotDownloaded.setOnClickListener(onActionMarkNotDownloadedClickListener);
            groupBookmarked.setOnClickListener(onActionMarkBookmarkedClickListener);
            groupNotBookmarked.setOnClickListener(onActionMarkNotBookmarkedClickListener);
        }
    }

    /**
     * Action codes sent to the callback: watched 1, not watched 2, bookmarked 3, not bookmarked 4,
     * downloaded 6, not downloaded 7.
     */
    public RecyclerViewGlobalSearchResultAdapter(ArrayList<NameBean> list, dsx onRecyclerViewItemClickListener, dpj.b clickListenerCallback) {
        mList = list;
        mOnRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
        onActionMarkWatchedClickListener = new OnActionClickListener(clickListenerCallback, 1);
        onActionMarkNotWatchedClickListener = new OnActionClickListener(clickListenerCallback, 2);
        onActionMarkDownloadedClickListener = new OnActionClickListener(clickListenerCallback, 6);
        onActionMarkNotDownloadedClickListener = new OnActionClickListener(clickListenerCallback, 7);
        onActionMarkBookmarkedClickListener = new OnActionClickListener(clickListenerCallback, 3);
        onActionMarkNotBookmarkedClickListener = new OnActionClickListener(clickListenerCallback, 4);
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) { 
        // With stable IDs turned on, each item's ID is its hashCode widened to long. The hash has
        // to stay the same while the item is in the list and should differ between items.
        return mList.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for SeriesBean entries. Every other type,
        // including -1, gets the header layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_series_row, parent, false);
            ViewHolder holder = new ViewHolder(view);
            
            // The size is captured only once, from a fresh inflated layout, before any bind has
            // changed it.
            if (mDefaultWidth == 0 || mDefaultHeight == 0) {
                mDefaultWidth = view.findViewById(R.id.seriesImageViewId).getLayoutParams().width; 
                mDefaultHeight = view.findViewById(R.id.seriesImageViewId).getLayoutParams().height;
            }
            return holder;
            
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_series_header_row, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) { 
        
        // Checking the position against getItemCount keeps mList.get in range. Out-of-range
        // positions and non-series entries both return -1, which selects the header layout.
        if (position >= 0 && position < getItemCount() && mList.get(position) instanceof SeriesBean) {
            return 1;
        }
            
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding branches on the same instanceof test as getItemViewType, so the cast matches the
        // holder that onCreateViewHolder made.
        final NameBean serieTitle = mList.get(position);

        if (serieTitle instanceof SeriesBean) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            SeriesBean serie = (SeriesBean) serieTitle;
            final Context context = viewHolder.txtTitle.getContext();
    
            viewHolder.txtTitle.setText(serie.a());
            // The transition name comes from the position, so position 5 gives
            // "image_transition_5". It is unique among rows but changes when an item moves.
            ka.setTransitionName(viewHolder.imageViewCover, "image_transition_" + String.valueOf(position));
            // A true flag shows the icon at full alpha and a false flag dims it to 0.2.
            viewHolder.imageViewWatched.setAlpha(serie.a_3() ? 1f : 0.2f);
            viewHolder.imageViewDownloaded.setAlpha(serie.b_3() ? 1f : 0.2f);
            viewHolder.imageViewBookmarked.setAlpha(serie.c_3() ? 1f : 0.2f);
            
            // Each pair of groups gets the current position as its tag for OnActionClickListener,
            // and only one group of the pair is visible. For example, if a_3() is true, only
            // groupNotWatched shows, and tapping it sends action 2.
            viewHolder.groupWatched.setTag(Integer.valueOf(position));
            viewHolder.groupNotWatched.setTag(Integer.valueOf(position));
            viewHolder.groupWatched.setVisibility(serie.a_3() ? View.GONE : View.VISIBLE);
            viewHolder.groupNotWatched.setVisibility(serie.a_3() ? View.VISIBLE : View.GONE);
    
            viewHolder.groupDownloaded.setTag(Integer.valueOf(position));
            viewHolder.groupNotDownloaded.setTag(Integer.valueOf(position));
            viewHolder.groupDownloaded.setVisibility(serie.b_3() ? View.GONE : View.VISIBLE);
            viewHolder.groupNotDownloaded.setVisibility(serie.b_3() ? View.VISIBLE : View.GONE);
    
            viewHolder.groupBookmarked.setTag(Integer.valueOf(position));
            viewHolder.groupNotBookmarked.setTag(Integer.valueOf(position));
            viewHolder.groupBookmarked.setVisibility(serie.c_3() ? View.GONE : View.VISIBLE);
            viewHolder.groupNotBookmarked.setVisibility(serie.c_3() ? View.VISIBLE : View.GONE);
    
            String threadName = serie.c();
            String serieName = serie.b();
            String imageUrl = null;
            String tagsText = "";
            File imageFile = doo.a(context, threadName, serieName);
            File infoFile = doo.b(context, threadName, serieName);
            
            // The cover's tag holds the path of the image it is showing. If a reused holder shows
            // a different file, the image and tag are cleared and its bitmap is recycled. If the
            // path is the same, the loaded image stays.
            if (!imageFile.getAbsolutePath().equals(viewHolder.imageViewCover.getTag())) {
                Drawable drawable = viewHolder.imageViewCover.getDrawable();
                viewHolder.imageViewCover.setImageDrawable(null);
                viewHolder.imageViewCover.setTag(null);
                
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
    
            // The image is loaded only when the file exists. Otherwise the cover stays empty and
            // the download request below is made.
            if (imageFile.exists()) {
                viewHolder.imageViewCover.setTag(imageFile.getAbsolutePath());
                imageUrl = imageFile.getAbsolutePath();
                dsh.a(imageUrl, viewHolder.imageViewCover);
            }
    
            // Holders are reused, so every visibility value and the cover size are set again on
            // each bind. This undoes whatever an earlier bind left.
            viewHolder.viewBackMenu.setVisibility(View.VISIBLE);
            viewHolder.imageViewCover.setVisibility(View.VISIBLE);
            viewHolder.txtTags.setVisibility(View.VISIBLE);
            viewHolder.txtTitle.setVisibility(View.VISIBLE);
            viewHolder.txtTitle2.setVisibility(View.GONE);
            viewHolder.markBookmarkedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markNotBookmarkedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markDownloadedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markNotDownloadedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markWatchedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.markNotWatchedTextViewId.setVisibility(View.VISIBLE);
            viewHolder.imageViewWatched.setVisibility(View.VISIBLE);
            viewHolder.imageViewDownloaded.setVisibility(View.VISIBLE);
            viewHolder.imageViewBookmarked.setVisibility(View.VISIBLE);
            viewHolder.imageViewCover.getLayoutParams().width = mDefaultWidth;
            viewHolder.imageViewCover.getLayoutParams().height = mDefaultHeight;
    
            // Tags come from the bean's d_4() when it is non-empty. Otherwise they come from the
            // info file's first line. If d_4() is an empty string and the file is missing, opening
            // it throws, and the tags stay "".
            if (serie.d_4() != null || infoFile.exists()) {
                if (serie.d_4() != null && serie.d_4().length() > 0) {
                    tagsText = serie.d_4();
                } else {
                    // Tags are cached on the first line of the info file
                    BufferedReader buffreader = null;
                    try {
                        buffreader = new BufferedReader(new FileReader(infoFile));
                        // readLine returns null for an empty file, so tagsText can be null here.
                        tagsText = buffreader.readLine();
                        // Storing the line back into the bean lets later binds of this series skip
                        // reading the file.
                        serie.a(tagsText);
                    } catch (IOException e) {
                    } finally {
                        if (buffreader != null) {
                            try {
                                buffreader.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }
    
                viewHolder.txtTags.setText(tagsText);
            } else {
                viewHolder.txtTags.setText("");
            }
    
            // Fetch the cover and info file when either is missing
            if (!imageFile.exists() || !infoFile.exists()) {
    
                // The request is sent on every bind for as long as either file is missing. Its
                // extras carry the values of serie.c() and serie.b(), the same pair used to find
                // the files.
                Intent downloadSerieCoverService = new Intent(context, DownloadSerieInfoService.class);
                dqe.a(serie.c());
                downloadSerieCoverService.putExtra("DOWNLOAD_COVER_SERVER", serie.c());
                downloadSerieCoverService.putExtra("DOWNLOAD_COVER_SERIE", serie.b());
                
                try {
                    // If starting the service fails, the exception is swallowed and the row stays
                    // without a cover or tags.
                    context.startService(downloadSerieCoverService);
                } catch (Exception ex) {
                }
            }
        } else {
            // Header rows show only the entry's a() text.
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.txtTitle.setText(serieTitle.a());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, and getItemViewType relies on that for its bounds
        // check.
        return mList == null ? 0 : mList.size();
    }

    public ArrayList<NameBean> getList() {
        return mList;
    }

    /**
     * Replaces the contents of the shared list rather than the reference, so a list obtained
     * earlier from getList sees the new items. When mList is null, nothing happens.
     */
    public void setList(ArrayList<SeriesBean> list) {
        if (mList != null) {
            mList.clear();
            mList.addAll(list);
        }
        
    }
}
