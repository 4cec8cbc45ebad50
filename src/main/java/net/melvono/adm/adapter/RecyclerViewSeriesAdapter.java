/*
 * Feeds a RecyclerView with SeriesBean rows, keeping the caller's full list beside a filtered copy
 * that searchQuery rebuilds and every bind and click reads by position. Each bind styles the
 * matched part of the title, shows the watched, downloaded and bookmarked state, and lays the row
 * out for the mode chosen in setListMode, whose grid modes also fix the cover size. Outside the
 * compact list, a bind looks for a cover file and an info file and starts DownloadSerieInfoService
 * when they are missing. Row taps reach the dsx listener with position and bean, while taps on the
 * mark groups go through OnActionClickListener with a fixed action code.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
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
import net.melvono.adm.bean.SeriesBean;
import net.melvono.adm.service.DownloadSerieInfoService;

import unnamed.doh;
import unnamed.doo;
import unnamed.dpe;
import unnamed.dqe;
import unnamed.dsh;
import unnamed.dsx;
import unnamed.gq;
import unnamed.ka;

/**
 * Positions used by every method refer to mList, the filtered view, not to the full list passed
 * in.
 */
public class RecyclerViewSeriesAdapter extends RecyclerView.Adapter<RecyclerViewSeriesAdapter.ViewHolder> {

    /**
     * Starts as LIST, so rows use the layout's own cover size until setListMode picks another
     * mode.
     */
    private doh.b mListMode = doh.b.LIST;

    /**
     * Holds the caller's list itself, not a copy, so items the caller adds or removes show up the
     * next time searchQuery rebuilds mList.
     */
    private final ArrayList<SeriesBean> mOriginalList;
    /**
     * Filtered copy that positions, ids and click handlers index into; searchQuery and setList
     * refill it in place.
     */
    private final ArrayList<SeriesBean> mList;

    /**
     * Cover size taken once from the inflated row layout and restored in LIST mode, because grid
     * binds overwrite the layout params of recycled views.
     */
    private int mDefaultWidth = 0;
    private int mDefaultHeight = 0;
    /**
     * Stay 0 until setListMode is called with a grid mode; a grid bind before that sets the cover
     * to width and height 0.
     */
    private int mColumnWidth = 0;
    private int mColumnHeight = 0;

    /**
     * Upper-cased copy of the active query; null means no search is active and titles are shown
     * without spans.
     */
    private String mQuery = null;
    private doh.a mQueryFilterMode = null;

    private final dsx mOnRecyclerViewItemClickListener;

    private final View.OnClickListener onActionMarkWatchedClickListener;
    private final View.OnClickListener onActionMarkNotWatchedClickListener;
    private final View.OnClickListener onActionMarkDownloadedClickListener;
    private final View.OnClickListener onActionMarkNotDownloadedClickListener;
    private final View.OnClickListener onActionMarkBookmarkedClickListener;
    private final View.OnClickListener onActionMarkNotBookmarkedClickListener;

    /**
     * Each mark group gets one shared listener carrying a fixed action code: 1 watched, 2 not
     * watched, 3 bookmarked, 4 not bookmarked, 6 downloaded, 7 not downloaded.
     */
    public RecyclerViewSeriesAdapter(ArrayList<SeriesBean> items, dsx onRecyclerViewItemClickListener, dpe.a itemClickClassBack) {
        mOriginalList = items;
        mList = new ArrayList<>(items);
        mOnRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
        onActionMarkWatchedClickListener = new OnActionClickListener(itemClickClassBack, 1);
        onActionMarkNotWatchedClickListener = new OnActionClickListener(itemClickClassBack, 2);
        onActionMarkDownloadedClickListener = new OnActionClickListener(itemClickClassBack, 6);
        onActionMarkNotDownloadedClickListener = new OnActionClickListener(itemClickClassBack, 7);
        onActionMarkBookmarkedClickListener = new OnActionClickListener(itemClickClassBack, 3);
        onActionMarkNotBookmarkedClickListener = new OnActionClickListener(itemClickClassBack, 4);

        // Ids come from getItemId, so two beans whose b() values hash alike share an id.
        setHasStableIds(true);
    }

    /**
     * Stores the mode without notifying; the caller must refresh the list for rows already shown
     * to change layout.
     */
    public void setListMode(Context ctx, doh.b listMode) {
        mListMode = listMode;

        if (listMode == doh.b.GRID_2 || listMode == doh.b.GRID_4 || listMode == doh.b.GRID_6) {
            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
            // The width is divided as an int before it becomes a float, so 1081 pixels in GRID_2
            // gives 540, not 540.5.
            float size = displayMetrics.widthPixels
                    / (listMode == doh.b.GRID_2 ? 2 : listMode == doh.b.GRID_4 ? 4 : 6);
            mColumnWidth = (int) size;
            // Height is one and a half times the width: in GRID_4 on 1080 pixels, size is 270 and
            // the cover is 270 by 405.
            mColumnHeight = (int) (size * 6f / 4f);
        }
    }

    /**
     * The query must be non-null because its length is read; the previous query and mode are
     * cleared first, so an empty query also removes highlighting.
     */
    public void searchQuery(String query, doh.a filterMode) {
        mList.clear();
        mQuery = null;
        mQueryFilterMode = null;

        // An empty query restores every item of the full list in its original order.
        if (query.length() == 0) {
            mList.addAll(mOriginalList);
        } else {
            // Both sides are upper-cased, so "naruto" and "NARUTO" select the same rows.
            final String filterPattern = query.toUpperCase();
            mQuery = filterPattern;
            mQueryFilterMode = filterMode;

            for (SeriesBean serieBean : mOriginalList) {
                // A null mode acts as contains; a filterMode outside these three branches adds no
                // rows.
                if (filterMode == null || filterMode == doh.a.CONTAINS) {
                    if (serieBean.a().toUpperCase().contains(filterPattern)) {
                        mList.add(serieBean);
                    }
                } else if (filterMode == doh.a.STARTS_WITH) {
                    if (serieBean.a().toUpperCase().startsWith(filterPattern)) {
                        mList.add(serieBean);
                    }
                } else if (filterMode == doh.a.ENDS_WITH) {
                    if (serieBean.a().toUpperCase().endsWith(filterPattern)) {
                        mList.add(serieBean);
                    }
                }
            }
        }

        // A full refresh is needed because rows both disappear and shift positions.
        notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position) {
        // Items without a b() value all share id -1.
        if (mList.get(position).b() == null)
            return -1;
        return mList.get(position).b().hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_series_row, parent, false);

        ViewHolder holder = new ViewHolder(v);

        // Only the first inflated row sets the defaults; later inflations skip the lookup.
        if (mDefaultWidth == 0 || mDefaultHeight == 0) {
            View imageViewCover = v.findViewById(R.id.seriesImageViewId);
            mDefaultWidth = imageViewCover.getLayoutParams().width;
            mDefaultHeight = imageViewCover.getLayoutParams().height;
        }
        
        return holder;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Every valid position has the same type, so all rows share one layout and one holder
        // pool.
        if (position < 0 || position >= getItemCount())
            return -1;
        
        return 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Highlight offsets are worked out here against the title rather than reused from the
        // filter, because the filter compared upper-cased copies.
        SeriesBean seriesBean = mList.get(position);
        
        if (mQuery == null) {
            holder.txtTitle.setText(seriesBean.a());
            holder.txtTitle2.setText(seriesBean.a());
        } else {
            final SpannableString text = new SpannableString(seriesBean.a());
            final String filterPattern = mQuery;
            int start = -1;
            if (mQueryFilterMode == null || mQueryFilterMode == doh.a.CONTAINS) {
                // In contains mode, only the first occurrence is highlighted. When there is no
                // match, start stays -1, and the title is shown without styling. The match is
                // looked up in the title itself, a character at a time ignoring case, so its
                // offsets stay inside the title even where upper-casing lengthens it (ß gives SS).
                for (int i = 0; start < 0 && i + filterPattern.length() <= seriesBean.a().length(); i++) {
                    if (seriesBean.a().regionMatches(true, i, filterPattern, 0, filterPattern.length()))
                        start = i;
                }
            } else if (mQueryFilterMode == doh.a.STARTS_WITH) {
                if (seriesBean.a().regionMatches(true, 0, filterPattern, 0, filterPattern.length()))
                    start = 0;
            } else if (mQueryFilterMode == doh.a.ENDS_WITH) {
                // When the query is longer than the title the offset is negative, regionMatches
                // returns false and start stays -1.
                if (seriesBean.a().regionMatches(true, seriesBean.a().length() - filterPattern.length(), filterPattern, 0, filterPattern.length()))
                    start = seriesBean.a().length() - filterPattern.length();
            }
            if (start >= 0) {
                int colorPositive = gq.getColor(holder.txtTitle.getContext(), R.color.colorPrimary);
                final UnderlineSpan underlineSpan = new UnderlineSpan();
                // The span covers the query's length starting at the match found in the
                // title and is applied to the title as typed. The same start and end
                // are reused by the two spans that follow, so all three styles mark exactly the
                // same characters.
                text.setSpan(underlineSpan, start, start + filterPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final ForegroundColorSpan fcsRed = new ForegroundColorSpan(colorPositive);
                text.setSpan(fcsRed, start, start + filterPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                text.setSpan(boldSpan, start, start + filterPattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.txtTitle.setText(text);
            holder.txtTitle2.setText(text);
        }

        // Se pone el nombre de la animación (efecto de apertura)
        ka.setTransitionName(holder.imageViewCover, "image_transition_" + position);

        // Each state icon is fully opaque when its flag is set and faded to 0.2 otherwise.
        holder.imageViewWatched.setAlpha(seriesBean.a_3() ? 1.0f : 0.2f);
        holder.imageViewDownloaded.setAlpha(seriesBean.b_3() ? 1.0f : 0.2f);
        holder.imageViewBookmarked.setAlpha(seriesBean.c_3() ? 1.0f : 0.2f);
        // The position stored as tag is what OnActionClickListener passes on; it is the position
        // at bind time and only changes on a rebind.
        holder.groupWatched.setTag(position);
        holder.groupNotWatched.setTag(position);
        // Exactly one group of each pair is visible: a watched item offers only the not-watched
        // action, and the other way round.
        holder.groupWatched.setVisibility(seriesBean.a_3() ? View.GONE : View.VISIBLE);
        holder.groupNotWatched.setVisibility(seriesBean.a_3() ? View.VISIBLE : View.GONE);
        holder.groupDownloaded.setTag(position);
        holder.groupNotDownloaded.setTag(position);
        holder.groupDownloaded.setVisibility(seriesBean.b_3() ? View.GONE : View.VISIBLE);
        holder.groupNotDownloaded.setVisibility(seriesBean.b_3() ? View.VISIBLE : View.GONE);
        holder.groupBookmarked.setTag(position);
        holder.groupNotBookmarked.setTag(position);
        holder.groupBookmarked.setVisibility(seriesBean.c_3() ? View.GONE : View.VISIBLE);
        holder.groupNotBookmarked.setVisibility(seriesBean.c_3() ? View.VISIBLE : View.GONE);

        // Compact rows return here before any file lookup, so they never load a cover or start the
        // download service.
        if (mListMode == doh.b.COMPACT_LIST) {
            holder.viewBackMenu.setVisibility(View.VISIBLE);

            holder.imageViewCover.setVisibility(View.GONE);
            holder.txtTags.setVisibility(View.GONE);
            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtTitle2.setVisibility(View.GONE);

            holder.markBookmarkedTextViewId.setVisibility(View.GONE);
            holder.markNotBookmarkedTextViewId.setVisibility(View.GONE);
            holder.markDownloadedTextViewId.setVisibility(View.GONE);
            holder.markNotDownloadedTextViewId.setVisibility(View.GONE);
            holder.markWatchedTextViewId.setVisibility(View.GONE);
            holder.markNotWatchedTextViewId.setVisibility(View.GONE);

            holder.imageViewWatched.setVisibility(View.VISIBLE);
            holder.imageViewDownloaded.setVisibility(View.VISIBLE);
            holder.imageViewBookmarked.setVisibility(View.VISIBLE);

            return;
        }

        final Context ctx = holder.txtTitle.getContext();
        // Both files are derived from c() and b(); only their existence and paths are used below.
        File coverImage = doo.a(ctx, seriesBean.c(), seriesBean.b());
        File infoFile = doo.b(ctx, seriesBean.c(), seriesBean.b());

        // The tag holds the path of the cover last loaded into this recycled view; when it
        // differs, the old bitmap is dropped and recycled before a new load.
        if (!coverImage.getAbsolutePath().equals(holder.imageViewCover.getTag())) {
            Drawable dw = holder.imageViewCover.getDrawable();
            holder.imageViewCover.setImageDrawable(null);
            holder.imageViewCover.setTag(null);
            if (dw != null && dw instanceof BitmapDrawable) {
                ((BitmapDrawable) dw).getBitmap().recycle();
            }
        }

        // When no cover file exists the view keeps the null drawable and null tag set just above.
        if (coverImage.exists()) {
            holder.imageViewCover.setTag(coverImage.getAbsolutePath());
            dsh.a(coverImage.getAbsolutePath(), holder.imageViewCover);
        }

        // Layout para lista
        if (mListMode == doh.b.LIST) {
            holder.viewBackMenu.setVisibility(View.VISIBLE);

            holder.imageViewCover.setVisibility(View.VISIBLE);
            holder.txtTags.setVisibility(View.VISIBLE);
            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtTitle2.setVisibility(View.GONE);

            holder.markBookmarkedTextViewId.setVisibility(View.VISIBLE);
            holder.markNotBookmarkedTextViewId.setVisibility(View.VISIBLE);
            holder.markDownloadedTextViewId.setVisibility(View.VISIBLE);
            holder.markNotDownloadedTextViewId.setVisibility(View.VISIBLE);
            holder.markWatchedTextViewId.setVisibility(View.VISIBLE);
            holder.markNotWatchedTextViewId.setVisibility(View.VISIBLE);

            holder.imageViewWatched.setVisibility(View.VISIBLE);
            holder.imageViewDownloaded.setVisibility(View.VISIBLE);
            holder.imageViewBookmarked.setVisibility(View.VISIBLE);

            // Restores the size captured in onCreateViewHolder, undoing a column size left by a
            // grid bind on this view.
            holder.imageViewCover.getLayoutParams().width = mDefaultWidth;
            holder.imageViewCover.getLayoutParams().height = mDefaultHeight;

            if (seriesBean.d_4() != null || infoFile.exists()) {
                String name = "";
                // A non-null but empty d_4() falls through to the file; if the file is missing,
                // FileReader throws and the tags stay empty.
                if (seriesBean.d_4() != null && seriesBean.d_4().length() > 0) {
                    name = seriesBean.d_4();
                } else {
                    try (BufferedReader r = new BufferedReader(new FileReader(infoFile))) {
                        name = r.readLine();
                        // The line read from the file is handed back to the bean through a(name).
                        seriesBean.a(name);
                    } catch (IOException e) {
                        // se ignora, se muestra el texto vacío
                    }
                }
                holder.txtTags.setText(name);
            } else {
                holder.txtTags.setText("");
            }

            // Si no existe la cover o archivo de info, lanzo la carga
            if (coverImage.exists() && infoFile.exists())
                return;

            // Reached when either file is missing, so a row with a cover but no info file still
            // requests a download on every bind.
            Intent objIntent = new Intent(ctx, DownloadSerieInfoService.class);
            dqe.a(seriesBean.c());
            objIntent.putExtra("DOWNLOAD_COVER_SERVER", seriesBean.c());
            objIntent.putExtra("DOWNLOAD_COVER_SERIE", seriesBean.b());

            try {
                ctx.startService(objIntent);
            } catch (Exception e) {
                // se ignora si no se puede iniciar el servicio
            }
        } else {
            // Grid rows show only the cover and the second title view; state icons and action
            // labels are hidden.
            holder.viewBackMenu.setVisibility(View.GONE);

            holder.imageViewCover.setVisibility(View.VISIBLE);
            holder.txtTags.setVisibility(View.GONE);
            holder.txtTitle.setVisibility(View.GONE);
            holder.txtTitle2.setVisibility(View.VISIBLE);

            holder.markBookmarkedTextViewId.setVisibility(View.GONE);
            holder.markNotBookmarkedTextViewId.setVisibility(View.GONE);
            holder.markDownloadedTextViewId.setVisibility(View.GONE);
            holder.markNotDownloadedTextViewId.setVisibility(View.GONE);
            holder.markWatchedTextViewId.setVisibility(View.GONE);
            holder.markNotWatchedTextViewId.setVisibility(View.GONE);

            holder.imageViewWatched.setVisibility(View.GONE);
            holder.imageViewDownloaded.setVisibility(View.GONE);
            holder.imageViewBookmarked.setVisibility(View.GONE);

            // Uses the column size from setListMode, so the cover scales with the grid's column
            // count.
            holder.imageViewCover.getLayoutParams().width = mColumnWidth;
            holder.imageViewCover.getLayoutParams().height = mColumnHeight;

            // Grid mode requests a download only for a missing cover; a missing info file alone
            // does not start the service.
            if (!coverImage.exists()) {
                Intent objIntent = new Intent(ctx, DownloadSerieInfoService.class);
                objIntent.putExtra("DOWNLOAD_COVER_SERVER", seriesBean.c());
                objIntent.putExtra("DOWNLOAD_COVER_SERIE", seriesBean.b());

                try {
                    ctx.startService(objIntent);
                } catch (Exception e) {
                    // se ignora si no se puede iniciar el servicio
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 rather than throwing when the list is null.
        if (mList == null)
            return 0;
        return mList.size();
    }

    public int getTotalItemCount() {
        // Counts the unfiltered list, so callers can show how many items a search hides.
        if (mOriginalList == null)
            return 0;
        return mOriginalList.size();
    }

    public ArrayList<SeriesBean> getList() {
        // Returns the live filtered list, not a copy, so changes made through it affect what the
        // adapter shows.
        return mList;
    }

    /**
     * Replaces mList's contents without notifying and without touching the full list, so the next
     * searchQuery discards these items.
     */
    public void setList(ArrayList<SeriesBean> list) {
        if (mList == null)
            return;

        mList.clear();
        mList.addAll(list);
    }
    
    /**
     * Inner, not static, so its click handler reads the adapter's mList and listener directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        
        ImageView imageViewCover;
        TextView txtTitle;
        TextView txtTitle2;
        TextView txtTags;
        ImageView imageViewWatched;
        ImageView imageViewBookmarked;
        ImageView imageViewDownloaded;
        View viewBackMenu;
        View groupBookmarked;
        View groupNotBookmarked;
        View groupWatched;
        View groupNotWatched;
        View groupDownloaded;
        View groupNotDownloaded;
        View markBookmarkedTextViewId;
        View markNotBookmarkedTextViewId;
        View markDownloadedTextViewId;
        View markNotDownloadedTextViewId;
        View markWatchedTextViewId;
        View markNotWatchedTextViewId;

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

            // Field initializers run before the constructor body, so onClickListener is already
            // set when it is attached here.
            itemView.findViewById(R.id.listRowContent).setOnClickListener(onClickListener);

            groupWatched.setOnClickListener(onActionMarkWatchedClickListener);
            groupNotWatched.setOnClickListener(onActionMarkNotWatchedClickListener);
            groupDownloaded.setOnClickListener(onActionMarkDownloadedClickListener);
            groupNotDownloaded.setOnClickListener(onActionMarkNotDownloadedClickListener);
            groupBookmarked.setOnClickListener(onActionMarkBookmarkedClickListener);
            groupNotBookmarked.setOnClickListener(onActionMarkNotBookmarkedClickListener);
        }
    
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout position can be -1 or out of range while the list is changing, hence
                // the bounds check before indexing mList.
                int posicion = getLayoutPosition();
                if (mOnRecyclerViewItemClickListener == null || posicion < 0 || posicion >= mList.size())
                    return;
                mOnRecyclerViewItemClickListener.a(posicion, mList.get(posicion));
            }
        };
    }


    /**
     * Static, so one instance per action serves every row, with the row told apart only by the
     * view's tag.
     */
    static class OnActionClickListener implements View.OnClickListener {

        private final dpe.a mSeriesOnItemClickClassBack;
        private final int mAction;

        public OnActionClickListener(dpe.a seriesOnItemClickClassBack, int action) {
            mSeriesOnItemClickClassBack = seriesOnItemClickClassBack;
            mAction = action;
        }

        @Override
        public void onClick(View view) {
            // Views whose tag is not an Integer, such as before their first bind, are ignored
            // instead of reaching the callback.
            if (view.getTag() instanceof Integer)
                mSeriesOnItemClickClassBack.a(((Integer) view.getTag()), mAction);
        }
    }
}
