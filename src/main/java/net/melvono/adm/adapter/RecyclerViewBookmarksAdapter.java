/*
 * Shows bookmarked series as rows in a RecyclerView and turns row taps, long presses and per-row
 * action buttons into calls on the listener and fragment callbacks passed to the constructor. The
 * caller's list is kept untouched as the source, and searchQuery or filter rebuild the displayed
 * copy mList from it. They also record the query and match mode that onBindViewHolder reuses to
 * highlight the matched part of each title. Binding resolves the server name, reads update markers
 * from default shared preferences, and either decodes the cached cover or starts a service to
 * fetch it. Selection and the action buttons' tags are positions in mList, so they refer to
 * whatever rows are displayed at the time.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.melvono.adm.R;
import net.melvono.adm.activity.MainActivity;
import net.melvono.adm.bean.SeriesBean;
import net.melvono.adm.service.DownloadSerieInfoService;

import unnamed.AppUtils;
import unnamed.BookmarksFragment;
import unnamed.OnRecyclerViewItemClickListener;
import unnamed.SearchFilter;
import unnamed.ServerInfo;
import unnamed.ServerRepository;

public class RecyclerViewBookmarksAdapter extends RecyclerView.Adapter<RecyclerViewBookmarksAdapter.ViewHolder> {

    /**
     * When true, rows hide the cover and the action labels; changed only through setCompactView,
     * which rebinds every row.
     */
    private boolean mCompact = false;
    /**
     * Upper-cased query from the last searchQuery or filter call that had something to filter. It
     * is null when every row is shown, which turns off title highlighting. It can be an empty
     * string when filter ran with categories only.
     */
    private String mQuery = null;
    /**
     * Match mode used with mQuery; null is treated as CONTAINS everywhere it is read.
     */
    private SearchFilter.Mode mQueryFilterMode = null;
    /**
     * Rows currently displayed; every adapter position, selection entry and button tag indexes
     * this list.
     */
    private final ArrayList<SeriesBean> mList;
    /**
     * The list given to the constructor, held by reference; filtering only reads it.
     */
    private final ArrayList<SeriesBean> mOriginalList;

    /**
     * Selected adapter positions, not items, so a row keeps its selection only while it stays at
     * the same index.
     */
    private HashSet<Integer> mSelection = new HashSet<>(100);

    /**
     * Receives plain row taps; may be null, in which case taps do nothing.
     */
    final private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
    /**
     * Receives the action buttons' position and action code through onAction.
     */
    final private BookmarksFragment.ItemClickCallback mBookmarksFragmentOnItemClickClassBack;
    /**
     * Receives long presses; it is called without a null check.
     */
    final private BookmarksFragment.ItemLongClickCallback mBookmarksFragmentOnItemLongClickClassBack;

    /**
     * Looks up the row's child views once per inflated row, so binding only sets their content,
     * visibility and tags.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewCover;
        TextView txtTitle;
        TextView txtServer;
        ImageView imageViewWatched;
        ImageView imageViewDownloaded;
        ImageView imageViewCheckUpdates;

        View groupWatched;
        View groupNotWatched;
        View groupDownloaded;
        View groupNotDownloaded;
        View groupNotBookmarked;

        View groupCheckUpdates;
        View groupNoCheckUpdates;

        View markNotBookmarkedTextViewId;
        View markDownloadedTextViewId;
        View markNotDownloadedTextViewId;
        View markWatchedTextViewId;
        View markNotWatchedTextViewId;

        View markCheckUpdatesTextViewId;
        View markNoCheckUpdatesTextViewId;

        View updateIndicatorViewId;

        /**
         * Every id looked up here must exist in the row layout, since the listener calls below use
         * the results directly.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.imageViewCover = (ImageView) itemView.findViewById(R.id.seriesImageViewId);
            this.txtTitle = (TextView) itemView.findViewById(R.id.titleTextViewId);
            this.txtServer = (TextView) itemView.findViewById(R.id.serverTextViewId);
            this.imageViewWatched = (ImageView) itemView.findViewById(R.id.watchedImageViewId);
            this.imageViewDownloaded = (ImageView) itemView.findViewById(R.id.downloadedImageViewId);
            this.imageViewCheckUpdates = (ImageView) itemView.findViewById(R.id.checkUpdatesImageViewId);

            this.groupWatched = itemView.findViewById(R.id.markWatchedGroupId);
            this.groupNotWatched = itemView.findViewById(R.id.markNotWatchedGroupId);
            this.groupDownloaded = itemView.findViewById(R.id.markDownloadedGroupId);
            this.groupNotDownloaded = itemView.findViewById(R.id.markNotDownloadedGroupId);
            this.groupNotBookmarked = itemView.findViewById(R.id.markNotBookmarkedGroupId);

            this.groupCheckUpdates = itemView.findViewById(R.id.markCheckUpdateGroupId);
            this.groupNoCheckUpdates = itemView.findViewById(R.id.markNoCheckUpdateGroupId);

            this.markNotBookmarkedTextViewId = itemView.findViewById(R.id.markNotBookmarkedTextViewId);
            this.markDownloadedTextViewId = itemView.findViewById(R.id.markDownloadedTextViewId);
            this.markNotDownloadedTextViewId = itemView.findViewById(R.id.markNotDownloadedTextViewId);
            this.markWatchedTextViewId = itemView.findViewById(R.id.markWatchedTextViewId);
            this.markNotWatchedTextViewId = itemView.findViewById(R.id.markNotWatchedTextViewId);

            this.markCheckUpdatesTextViewId = itemView.findViewById(R.id.markCheckUpdateTextViewId);
            this.markNoCheckUpdatesTextViewId = itemView.findViewById(R.id.markNoCheckUpdateTextViewId);

            this.updateIndicatorViewId = itemView.findViewById(R.id.updateIndicatorViewId);

            // Tap and long press are attached to the row content, while the action groups get
            // their own listeners, so pressing a button does not also open the row.
            itemView.findViewById(R.id.listRowContent).setOnClickListener(onClickListener);
            itemView.findViewById(R.id.listRowContent).setOnLongClickListener(onLongClickListener);

            // These listeners are adapter fields shared by all rows; they find the row from the
            // tag that onBindViewHolder sets on the group.
            groupWatched.setOnClickListener(onActionMarkWatchedClickListener);
            groupNotWatched.setOnClickListener(onActionMarkNotWatchedClickListener);
            groupDownloaded.setOnClickListener(onActionMarkDownloadedClickListener);
            groupNotDownloaded.setOnClickListener(onActionMarkNotDownloadedClickListener);
            groupNotBookmarked.setOnClickListener(onActionMarkNotBookmarkedClickListener);
            groupCheckUpdates.setOnClickListener(onActionCheckUpdatesClickListener);
            groupNoCheckUpdates.setOnClickListener(onActionNoCheckUpdatesClickListener);
        }

        /**
         * Defined per holder because it needs this holder's getLayoutPosition.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewItemClickListener != null && getLayoutPosition() >= 0) {
                    // The click goes to the listener only if the row's server is known; otherwise
                    // an error is shown. The cast assumes the row lives inside MainActivity. The
                    // position is -1 while the row is laid out, and the click is then ignored.
                    ServerInfo server = ServerRepository.findServer(mList.get(getLayoutPosition()).getServer());
                    if (server != null) {
                        // Passes both the position and the bean taken from mList at that position.
                        onRecyclerViewItemClickListener.onItemClick(getLayoutPosition(), mList.get(getLayoutPosition()));
                    } else {
                        AppUtils.showErrorMessage((MainActivity) v.getContext(), R.string.message_error_server_not_found);
                    }
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes the layout position as is; returning true consumes the press, so no tap
                // follows it.
                mBookmarksFragmentOnItemLongClickClassBack.onItemLongClick(getLayoutPosition());
                return true;
            }
        };
    }

    public RecyclerViewBookmarksAdapter(ArrayList<SeriesBean> list,
                                        OnRecyclerViewItemClickListener listener,
                                        BookmarksFragment.ItemClickCallback itemClickListener,
                                        BookmarksFragment.ItemLongClickCallback longPressListener) {
        // mList starts as a separate copy, so clearing and refilling it while filtering leaves the
        // caller's list intact.
        this.mOriginalList = list;
        this.mList = new ArrayList<>(mOriginalList);
        this.onRecyclerViewItemClickListener = listener;
        this.mBookmarksFragmentOnItemClickClassBack = itemClickListener;
        this.mBookmarksFragmentOnItemLongClickClassBack = longPressListener;
    }

    /**
     * Rebuilds mList from the original list by title alone. Matching ignores case because both
     * sides are upper-cased: query "one" becomes "ONE" and the title "One Piece" becomes "ONE
     * PIECE", so CONTAINS keeps it. A non-null mode other than the three handled keeps no rows.
     * The query must not be null.
     */
    public void searchQuery(String query, SearchFilter.Mode queryFilterMode) {
        mList.clear();
        mQuery = null;
        mQueryFilterMode = null;

        // An empty query restores every row and leaves mQuery null, so no title is highlighted.
        if (query.length() == 0) {
            mList.addAll(mOriginalList);
        } else {
            query = query.toUpperCase();
            mQuery = query;

            mQueryFilterMode = queryFilterMode;

            for (SeriesBean s: mOriginalList) {
                if (mQueryFilterMode == null || mQueryFilterMode == SearchFilter.Mode.CONTAINS) {
                    if (s.getTitle().toUpperCase().contains(query))
                        mList.add(s);
                } else if (mQueryFilterMode == SearchFilter.Mode.STARTS_WITH) {
                    if (s.getTitle().toUpperCase().startsWith(query))
                        mList.add(s);
                } else if (mQueryFilterMode == SearchFilter.Mode.ENDS_WITH) {
                    if (s.getTitle().toUpperCase().endsWith(query))
                        mList.add(s);
                }
            }
        }
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Like searchQuery, but a row must pass both a title test and a category test. Category
     * entries are strings: "ALL" turns the category test off, "UN" admits series without
     * categories, and other entries are compared with each category id's toString. Example with
     * {"3","UN"}: ids [5,3] pass because "3" matches, no ids pass because of "UN", and [5] fails.
     */
    public void filter(String query, SearchFilter.Mode queryFilterMode, Set<String> categoryFilter) {
        mList.clear();
        mQuery = null;
        mQueryFilterMode = null;

        if (query.length() == 0 && (categoryFilter == null || categoryFilter.isEmpty())) {
            mList.addAll(mOriginalList);
        } else {
            // When only categories are given, this stores an empty query rather than null.
            query = query.toUpperCase();
            mQuery = query;

            mQueryFilterMode = queryFilterMode;

            for (SeriesBean s: mOriginalList) {
                boolean queryFilterPassed = false;
                boolean categoryFilterPassed = false;

                // An empty query, or a mode none of the branches handles, lets every title
                // through, unlike searchQuery.
                if (query.length() > 0) {
                    if (mQueryFilterMode == null || mQueryFilterMode == SearchFilter.Mode.CONTAINS) {
                        queryFilterPassed = s.getTitle().toUpperCase().contains(query);
                    } else if (mQueryFilterMode == SearchFilter.Mode.STARTS_WITH) {
                        queryFilterPassed = s.getTitle().toUpperCase().startsWith(query);
                    } else if (mQueryFilterMode == SearchFilter.Mode.ENDS_WITH) {
                        queryFilterPassed = s.getTitle().toUpperCase().endsWith(query);
                    } else {
                        queryFilterPassed = true;
                    }
                } else {
                    queryFilterPassed = true;
                }

                // The category test runs only for rows whose title already passed and only when a
                // non-empty set without "ALL" is given.
                if (queryFilterPassed && categoryFilter != null && !categoryFilter.isEmpty() && !categoryFilter.contains("ALL")) {
                    if ((s.getCategoryIds() == null || s.getCategoryIds().size() == 0) && !categoryFilter.contains("UN")) {
                        //esclude la serie perche non ha categorie ma le categorie non gli include
                    } else if (s.getCategoryIds() == null || s.getCategoryIds().size() <= 0) {
                        // A series without categories gets here only when "UN" is in the set.
                        categoryFilterPassed = true;
                    } else {
                        // One matching id is enough to keep the series.
                        for (Integer sc: s.getCategoryIds()) {
                            if (categoryFilter.contains(sc.toString()))
                                categoryFilterPassed = true;
                        }
                    }
                } else {
                    categoryFilterPassed = true;
                }

                if(queryFilterPassed && categoryFilterPassed) {
                    mList.add(s);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the position if absent or removes it if present, and returns the new count so the
     * caller can react when it drops to zero. Example: with {2}, toggling 5 gives {2,5} and
     * returns 2; toggling 2 then gives {5} and returns 1. Only that one row is rebound.
     */
    public Integer toggleSelection(Integer position) {
        if (mSelection.contains(position)) {
            mSelection.remove(position);
        } else {
            mSelection.add(position);
        }
        notifyItemChanged(position);
        return mSelection.size();
    }

    public void clearSelection() {
        // Any row may have been selected, so all rows are rebound.
        mSelection.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks mList in order, so the beans come out in display order whatever order they were
     * selected in; positions past the end of mList are ignored.
     */
    public ArrayList<SeriesBean> getSelection() {
        ArrayList<SeriesBean> selection = new ArrayList<SeriesBean>(100);
        int size = mList.size();
        for (int i = 0; i < size; i++) {
            if (mSelection.contains(i))
                selection.add(mList.get(i));
        }

        return selection;
    }

    public void setCompactView(boolean compact) {
        mCompact = compact;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerViewBookmarksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_bookmark_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewBookmarksAdapter.ViewHolder holder, int position) {
        SeriesBean s = mList.get(position);

        //bind seriesbean
        holder.itemView.setSelected(mSelection.contains(position));

        /** toolbar */

        //setta sottolineatura per il testo cercato
        if (mQuery == null) {
            // Without a query the title is shown as is.
            holder.txtTitle.setText(s.getTitle());
        } else {
            // The span is built over the title as stored, so its original case is what gets
            // displayed.
            Spannable wordtoSpan = new SpannableString(s.getTitle());
            int idx = -1;

            // These mode checks follow those in searchQuery and filter, so the highlighted range is
            // the part of the title that let the row through.
            if (mQueryFilterMode == SearchFilter.Mode.CONTAINS || mQueryFilterMode == null) {
                // The match is looked up in the title itself, a character at a time ignoring case,
                // so the span offsets stay inside the title even where upper-casing a character
                // lengthens it (ß gives SS).
                for (int i = 0; idx < 0 && i + mQuery.length() <= s.getTitle().length(); i++) {
                    // The loop stops at the first match because it only continues while idx is
                    // negative. Example: title "Bleach" with query "EA" fails at 0 and 1 and
                    // matches at 2, so characters 2 to 4 are styled.
                    if (s.getTitle().regionMatches(true, i, mQuery, 0, mQuery.length())) idx = i;
                }
            } else if (mQueryFilterMode == SearchFilter.Mode.STARTS_WITH) {
                // For STARTS_WITH the match can only be at index 0.
                if (s.getTitle().regionMatches(true, 0, mQuery, 0, mQuery.length())) {
                    idx = 0;
                }
            } else if (mQueryFilterMode == SearchFilter.Mode.ENDS_WITH) {
                // The match can only start at title length minus query length: "Naruto" with "UTO"
                // gives 6 - 3 = 3. A query longer than the title makes this offset negative,
                // regionMatches returns false and nothing is styled.
                if (s.getTitle().regionMatches(true, s.getTitle().length() - mQuery.length(), mQuery, 0, mQuery.length())) {
                    idx = s.getTitle().length() - mQuery.length();
                }
            }

            // If no match is found the title keeps its plain text; otherwise underline, primary
            // colour and bold all cover the same range.
            if (idx >= 0) {
                int colorPrimary = ContextCompat.getColor(holder.txtTitle.getContext(), R.color.colorPrimary);
                wordtoSpan.setSpan(new UnderlineSpan(), idx, idx + mQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new ForegroundColorSpan(colorPrimary), idx, idx + mQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + mQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.txtTitle.setText(wordtoSpan);
        }

        // A server that cannot be resolved is shown by its raw id struck through; the tap handler
        // refuses the same rows.
        ServerInfo serverInfo = ServerRepository.findServer(s.getServer());
        if (serverInfo != null) {
            holder.txtServer.setText(serverInfo.getName());
        } else {
            SpannableStringBuilder spannableServer = new SpannableStringBuilder(s.getServer());
            spannableServer.setSpan(new StrikethroughSpan(), 0, s.getServer().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtServer.setText(spannableServer);
        }

        // A name unique to each position lets a shared-element transition target the cover of the
        // row that was opened.
        ViewCompat.setTransitionName(holder.imageViewCover, "image_transition_" + String.valueOf(position));

        /** toolbar status button */

        holder.imageViewWatched.setAlpha(s.isWatched() ? 1.0f : 0.2f);
        // As with the watched icon just above, each status icon is fully opaque when its flag is
        // set and dimmed to 0.2 when it is not.
        holder.imageViewDownloaded.setAlpha(s.isDownloaded() ? 1.0f : 0.2f);
        holder.imageViewCheckUpdates.setAlpha(s.isCheckUpdates() ? 1.0f : 0.2f);

        /**
         * Set update indicator
         */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(holder.updateIndicatorViewId.getContext());
        // The set is read from preferences on every bind. A row shows the marker only when the set
        // holds its server and series joined by a hyphen; if the set is absent no row shows one.
        Set<String> updateIndicator = preferences.getStringSet("BOOKMARKS_UPDATED", null);
        String updateIndicatorKey = s.getServer() + "-" + s.getSerie();
        if (updateIndicator != null && updateIndicator.contains(updateIndicatorKey)) {
            holder.updateIndicatorViewId.setVisibility(View.VISIBLE);
        } else {
            holder.updateIndicatorViewId.setVisibility(View.GONE);
        }

        //toolbar tag posizione (per poter individuare quello da modificare)
        holder.groupWatched.setTag(position);
        // The shared action listeners read the row from these tags (groupWatched just above gets
        // the same), so they must be reset on every bind, as recycled views keep the previous
        // row's tag.
        holder.groupNotWatched.setTag(position);

        holder.groupDownloaded.setTag(position);
        holder.groupNotDownloaded.setTag(position);

        holder.groupCheckUpdates.setTag(position);
        holder.groupNoCheckUpdates.setTag(position);

        //visibilita corretta del tasto
        holder.groupWatched.setVisibility(s.isWatched() ? View.GONE : View.VISIBLE);
        // Each pair shows exactly one button, the one that flips the current state: a watched
        // series hides groupWatched and shows groupNotWatched.
        holder.groupNotWatched.setVisibility(!s.isWatched() ? View.GONE : View.VISIBLE);
        holder.groupDownloaded.setVisibility(s.isDownloaded() ? View.GONE : View.VISIBLE);
        holder.groupNotDownloaded.setVisibility(!s.isDownloaded() ? View.GONE : View.VISIBLE);

        holder.groupCheckUpdates.setVisibility(s.isCheckUpdates() ? View.GONE : View.VISIBLE);
        // Same rule as the pairs above, applied to the check-updates flag.
        holder.groupNoCheckUpdates.setVisibility(!s.isCheckUpdates() ? View.GONE : View.VISIBLE);

        //stesso tag per il group padre del tasto
        holder.groupNotBookmarked.setTag(position);

        /** Sfondo cover */

        if (mCompact) {
            //view compatta: nasconde immagine di sfondo
            holder.imageViewCover.setVisibility(View.GONE);
            // Compact rows also hide every button label, leaving only the icons.
            holder.markNotBookmarkedTextViewId.setVisibility(View.GONE);
            holder.markDownloadedTextViewId.setVisibility(View.GONE);
            holder.markNotDownloadedTextViewId.setVisibility(View.GONE);
            holder.markWatchedTextViewId.setVisibility(View.GONE);
            holder.markNotWatchedTextViewId.setVisibility(View.GONE);

            holder.markCheckUpdatesTextViewId.setVisibility(View.GONE);
            holder.markNoCheckUpdatesTextViewId.setVisibility(View.GONE);
        } else {
            // The full view restores everything compact mode hid, since a recycled holder may come
            // from a compact bind.
            holder.imageViewCover.setVisibility(View.VISIBLE);
            holder.markNotBookmarkedTextViewId.setVisibility(View.VISIBLE);
            holder.markDownloadedTextViewId.setVisibility(View.VISIBLE);
            holder.markNotDownloadedTextViewId.setVisibility(View.VISIBLE);
            holder.markWatchedTextViewId.setVisibility(View.VISIBLE);
            holder.markNotWatchedTextViewId.setVisibility(View.VISIBLE);

            holder.markCheckUpdatesTextViewId.setVisibility(View.VISIBLE);
            holder.markNoCheckUpdatesTextViewId.setVisibility(View.VISIBLE);

            Context context = holder.txtTitle.getContext();
            Bitmap bitmap = null;
            // The cover path depends only on server and series, so every row of the same series
            // shares one file.
            File coverFile = AppUtils.getCoverFile(context, s.getServer(), s.getSerie());

            // Without a cached file a download service is started with the server and series as
            // extras, and the bitmap stays null, so the cover is cleared. Each bind of such a row
            // starts the service again until the file exists.
            if (!coverFile.exists()) {
                //avviare il servizio per download delle info
                Intent intent = new Intent(context, DownloadSerieInfoService.class);
                ServerInfo server = ServerRepository.findServer(s.getServer());
                intent.putExtra("DOWNLOAD_COVER_SERVER", s.getServer());
                intent.putExtra("DOWNLOAD_COVER_SERIE", s.getSerie());
                // A failure to start the service is caught so binding goes on; the row then has no
                // cover.
                try {
                    context.startService(intent);
                } catch (Exception ex) {
                    String message = ex.getMessage();
                }
            } else {
                //carica la copertina
                BitmapFactory.Options mOptions = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel instead of 4 and drops transparency, halving the
                // memory of each decoded cover.
                mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                try {
                    // Running out of memory while decoding leaves the row without a cover instead
                    // of ending the app; decodeFile also returns null for a file it cannot read.
                    bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath(), mOptions);
                } catch (OutOfMemoryError e) {
                    bitmap = null;
                }
            }

            // The previous drawable is taken before it is replaced so its bitmap can be freed
            // afterwards.
            Drawable oldDraw = holder.imageViewCover.getDrawable();

            if (bitmap != null) {
                holder.imageViewCover.setImageBitmap(bitmap);
            } else {
                holder.imageViewCover.setImageDrawable(null);
            }

            // The old bitmap is recycled only after the view has been given its new image, so it
            // is no longer drawn; this relies on each decoded bitmap belonging to one row only.
            if (oldDraw != null && oldDraw instanceof BitmapDrawable) {
                Bitmap bd = ((BitmapDrawable) oldDraw).getBitmap();
                bd.recycle();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size of the filtered list, not the original.
        return (null != mList ? mList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Valid positions all get type 1; onCreateViewHolder ignores the type and inflates the
        // same layout for every row.
        return position >= 0 && position < getItemCount() ? 1 : -1;
    }

    /**
     * Tasto sottomenu
     */
    private final View.OnClickListener onActionMarkWatchedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 1);
            }
        }
    };

    /**
     * Counterpart of the listener above; its button is visible only when the series is watched.
     */
    private final View.OnClickListener onActionMarkNotWatchedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 2);
            }
        }
    };

    /**
     * Visible only while the series is not downloaded; the next listener handles the opposite
     * state.
     */
    private final View.OnClickListener onActionMarkDownloadedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 6);
            }
        }
    };

    /**
     * Visible only while the series is downloaded.
     */
    private final View.OnClickListener onActionMarkNotDownloadedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 7);
            }
        }
    };

    /**
     * Its group is tagged on every bind and its visibility is never changed by binding, so every
     * row can send this action.
     */
    private final View.OnClickListener onActionMarkNotBookmarkedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 4);
            }
        }
    };

    /**
     * Visible only while update checking is off; the next listener handles the case where it is
     * on.
     */
    private final View.OnClickListener onActionCheckUpdatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 12);
            }
        }
    };

    /**
     * Visible only while update checking is on.
     */
    private final View.OnClickListener onActionNoCheckUpdatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                mBookmarksFragmentOnItemClickClassBack.onAction((Integer) v.getTag(), 13);
            }
        }
    };

    /**
     * Getter e setter
     */

    public ArrayList<SeriesBean> getOriginalList() {
        // Returns the constructor's list itself; changes to it reach the display only after a
        // later searchQuery or filter call.
        return mOriginalList;
    }

    public ArrayList<SeriesBean> getList() {
        // Returns the displayed list itself; a caller that changes it must notify the adapter,
        // because positions shift.
        return mList;
    }

    /**
     * Replaces the displayed rows in place without touching the original list, so the next
     * searchQuery or filter rebuilds from the original and drops these rows. No notify call is
     * made here; the caller must make one.
     */
    public void setList(ArrayList<SeriesBean> list) {
        if (mList != null) {
            mList.clear();
            mList.addAll(list);
        }
    }
}
