/*
 * Binds a list of LibraryBean entries to RecyclerView rows and handles taps on those rows.
 * onBindViewHolder fills each row from its bean: title, watched/total episodes, score, a progress
 * weight, the update date, and either a tinted status icon or a time-spent label depending on
 * mShowAll. It also shows a cached cover file or starts DownloadLibraryCoverService to fetch one.
 * A tap reads linked data through doi and opens a list dialog whose actions depend on bean.a().
 * Two actions start UpdateLibraryAsyncTask, which sends the new episode count and status on a
 * worker thread and, on success, passes them to each dpp fragment of the MainActivity.
 */
package net.melvono.adm.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.melvono.adm.R;
import net.melvono.adm.activity.MainActivity;
import net.melvono.adm.bean.LibraryBean;
import net.melvono.adm.service.DownloadLibraryCoverService;

import unnamed.db;
import unnamed.doi;
import unnamed.doo;
import unnamed.dop;
import unnamed.dpp;
import unnamed.dqa;
import unnamed.dqe;
import unnamed.dse;
import unnamed.dsh;
import unnamed.dss;
import unnamed.gq;
import unnamed.hg;
import unnamed.ka;
import unnamed.lo;

/**
 * Adapter whose rows are keyed by bean.a_3() for stable ids and which gives every position its own
 * view type.
 */
public class RecyclerViewLibraryAdapter extends RecyclerView.Adapter<RecyclerViewLibraryAdapter.ViewHolder> {

    /**
     * Held by reference and handed out unchanged by getList(), so the caller and the adapter share
     * one list.
     */
    private final ArrayList<LibraryBean> mList;
    /**
     * Created on the first bind from that row's context and reused for all later rows.
     */
    private DateFormat mDateFormat = null;
    /**
     * Chooses the row variant: true shows the status icon and hides the time-spent label, false
     * does the reverse.
     */
    private boolean mShowAll = false;

    /**
     * setHasStableIds must be called before the adapter is attached to a RecyclerView, because
     * RecyclerView.Adapter throws once observers are registered.
     */
    public RecyclerViewLibraryAdapter(ArrayList<LibraryBean> list, boolean showAll) {
        this.mList = list;
        this.mShowAll = showAll;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // A null a_3() gives -1. Otherwise the id is the String hash plus a fixed long offset. An
        // int hash added to a long cannot overflow. Because the id depends only on a_3(), a row
        // keeps its id when the list is reordered.
        return mList.get(position).a_3() == null ? -1L : mList.get(position).a_3().hashCode() + 206158430208L;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself. The parent is
        // still passed so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_library_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder is only reused for
        // the same position. Out-of-range positions give RecyclerView.NO_POSITION.
        if (position >= 0 && position < getItemCount()) {
            return position;
        }
        else {
            return RecyclerView.NO_POSITION;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LibraryBean obj = mList.get(position);
        if (mDateFormat == null) {
            mDateFormat = android.text.format.DateFormat.getDateFormat(holder.txtUpdated.getContext());
        }

        holder.linkImageViewId.setVisibility(obj.a_7() ? View.VISIBLE : View.GONE);

        // The transition name includes the position so each row's cover has a distinct name for
        // shared-element transitions.
        ka.setTransitionName(holder.imageViewCover, "image_transition_" + position);
        holder.txtTitle.setText(obj.b());

        // Shows watched over total, with "-" for a missing value. For example a_4()=3 and b_3()=12
        // give "3 / 12", and a_4()=null with b_3()=12 gives "- / 12".
        holder.txtEpisodes.setText((obj.a_4() == null ? "-" : obj.a_4().toString())
                + " / "
                + (obj.b_3() == null ? "-" : obj.b_3().toString()));
        // A null score shows as 0. The bar's maximum is set to 10 in the ViewHolder constructor.
        holder.ratingbarScore.setProgress(obj.c_3() == null ? 0 : obj.c_3());

        // The date text is cleared when there is no date, so a reused holder does not keep another
        // row's date.
        if (obj.a_6() != null) {
            holder.txtUpdated.setText(mDateFormat.format(obj.a_6()));
        }
        else {
            holder.txtUpdated.setText("");
        }

        holder.txtShowType.setText(obj.f());
        holder.txtShowStatus.setText(obj.e());

        if (mShowAll) {
            holder.imageViewStatus.setVisibility(View.VISIBLE);
            holder.txtSpent.setVisibility(View.GONE);

            int tint = 0;
            int imageDrawable = 0;
            // If a_5() matches none of these cases, tint and imageDrawable stay 0 and the icon
            // keeps whatever image it already had.
            switch (obj.a_5()) {
                case CURRENTLY_WATCHING:
                    tint = gq
                            .getColor(holder.imageViewStatus.getContext(), R.color.libraryStatusWatching);
                    imageDrawable = R.drawable.ic_tab_watching;
                    break;
                case ON_HOLD:
                    tint = gq
                            .getColor(holder.imageViewStatus.getContext(), R.color.libraryStatusOnhold);
                    imageDrawable = R.drawable.ic_tab_on_hold;
                    break;
                case PLAN_TO_WATCH:
                    tint = gq
                            .getColor(holder.imageViewStatus.getContext(), R.color.libraryStatusPlantowatch);
                    imageDrawable = R.drawable.ic_tab_plan;
                    break;
                case DROPPED:
                    tint = gq
                            .getColor(holder.imageViewStatus.getContext(), R.color.libraryStatusDropped);
                    imageDrawable = R.drawable.ic_tab_dropped;
                    break;
                case COMPLETED:
                    tint = gq.getColor(holder.imageViewStatus.getContext(), R.color.libraryStatusCompleted);
                    imageDrawable = R.drawable.ic_tab_completed;
                    break;
            }

            if (tint != 0 && imageDrawable != 0) {
                // mutate() gives this drawable its own state, so tinting it does not change other
                // drawables loaded from the same resource.
                Drawable myDrawable = hg.wrap(gq.getDrawable(holder.imageViewStatus.getContext(),
                        imageDrawable)).mutate();
                hg.setTint(myDrawable, tint);
                holder.imageViewStatus.setImageDrawable(myDrawable);
            }
        }
        else {
            holder.imageViewStatus.setVisibility(View.GONE);
            holder.txtSpent.setVisibility(View.VISIBLE);

            int minutes = 0;
            // Time spent is watched episodes times d_4(), and both must be positive. For example
            // 12 episodes times 24 gives 288 minutes.
            if (obj.a_4() != null && obj.a_4() > 0 && obj.d_4() != null && obj.d_4() > 0) {
                minutes = obj.a_4() * obj.d_4();
            }

            // A zero product hides the label that was just made visible above.
            if (minutes == 0) {
                holder.txtSpent.setVisibility(View.GONE);
            }
            else {
                // Splits minutes into hours and remainder. 288 gives h=4 and m=48, so the label
                // reads "Time spent: 04:48". Hours wider than two digits are printed in full.
                int h = minutes / 60;
                int m = minutes - h * 60;
                holder.txtSpent.setText(String.format("Time spent: %02d:%02d", h, m));
            }
        }


        float progression;
        // The progress weight is watched divided by total, or 0 when either is missing or not
        // positive. For example 6 of 24 gives 0.25.
        if (obj.b_3() == null
                || obj.a_4() == null
                || obj.b_3() <= 0
                || obj.a_4() <= 0) {
            progression = 0.0f;
        }
        else {
            // The cast to float comes before the division. Without it, integer division would give
            // 0 for any partial progress.
            progression = (float) obj.a_4() / obj.b_3();
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.txtProgression
                .getLayoutParams();
        // The weight goes on the bar's LinearLayout params, so the bar takes that share of the
        // free space in its row.
        params.weight = progression;
        holder.txtProgression.setLayoutParams(params);

        if (obj.d() != null) {
            holder.imageViewCover.setVisibility(View.VISIBLE);
            // doo.a maps the cover value obj.d() to a local File. The view's tag holds the path of
            // the file it currently shows.
            File coverFile = doo.a(holder.txtTitle.getContext(), obj.d());
            // When the cover to show differs from the tagged one, the old drawable is removed and
            // its bitmap recycled. recycle is called only after the bitmap is detached, because a
            // recycled bitmap can no longer be drawn.
            if (!coverFile.getAbsolutePath().equals(holder.imageViewCover.getTag())) {
                Drawable myDrawable = holder.imageViewCover.getDrawable();
                holder.imageViewCover.setImageDrawable(null);
                holder.imageViewCover.setTag(null);
                if (myDrawable != null && myDrawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) myDrawable).getBitmap().recycle();
                }
            }
            // The path is tagged before dsh.a is handed the file path and the image view. This
            // happens even when the same file is already shown.
            if (coverFile.exists()) {
                holder.imageViewCover.setTag(coverFile.getAbsolutePath());
                dsh.a(coverFile.getAbsolutePath(), holder.imageViewCover, true);
            }

            // With no local file, the cover value is sent to DownloadLibraryCoverService under the
            // "DOWNLOAD_COVER_URL" extra. Any exception from startService is swallowed, so the row
            // is still bound without a cover.
            if (!coverFile.exists()) {
                //File doesn't exists, download cover. :-)
                Intent intent = new Intent(holder.txtTitle.getContext(), DownloadLibraryCoverService.class);
                intent.putExtra("DOWNLOAD_COVER_URL", obj.d());
                try {
                    holder.txtTitle.getContext().startService(intent);
                } catch (Exception e) {
                }
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the cover's space, so rows without a cover line up
            // with the rest.
            holder.imageViewCover.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }


    public ArrayList<LibraryBean> getList() {
        return mList;
    }


    // =========================================================================
    // ViewHolder
    // =========================================================================

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewCover;
        TextView txtTitle;
        TextView txtEpisodes;
        RatingBar ratingbarScore;
        TextView txtProgression;
        TextView txtUpdated;
        TextView txtShowStatus;
        TextView txtShowType;
        View linkImageViewId;
        ImageView imageViewStatus;
        TextView txtSpent;

        /**
         * Looks up every row view once, so binding does not call findViewById again.
         */
        public ViewHolder(View view) {
            super(view);

            // onClickListener is an instance field initializer. Java runs it after super(view) and
            // before this line, so the listener is already set when it is passed here.
            view.findViewById(R.id.listRowContent).setOnClickListener(onClickListener);

            imageViewCover = (ImageView) view.findViewById(R.id.seriesImageViewId);
            txtTitle = (TextView) view.findViewById(R.id.titleTextViewId);
            txtEpisodes = (TextView) view.findViewById(R.id.episodeTextViewId);
            ratingbarScore = (RatingBar) view.findViewById(R.id.ratingBarScore);
            // The maximum is set to 10 so bean scores from c_3() map straight onto the bar's
            // progress.
            ratingbarScore.setMax(10);
            txtProgression = (TextView) view.findViewById(R.id.progressionTextViewId);
            txtUpdated = (TextView) view.findViewById(R.id.updatedTextViewId);
            txtShowStatus = (TextView) view.findViewById(R.id.showStatusTextViewId);
            txtShowType = (TextView) view.findViewById(R.id.showTypeTextViewId);
            linkImageViewId = view.findViewById(R.id.linkImageViewId);
            imageViewStatus = (ImageView) view.findViewById(R.id.statusImageViewId);
            txtSpent = (TextView) view.findViewById(R.id.spentTextViewId);
        }

        /**
         * Dispatches on bean.a(). Source kinds other than the three tested are ignored.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time and bounds-checked, because the list may have
                // changed since the row was bound.
                int position = getLayoutPosition();
                if (position >= 0 && position < getItemCount()) {
                    LibraryBean bean = mList.get(position);
                    if (bean.a() == LibraryBean.a.ANILIST) {
                        onClickAniList(bean, view.getContext(), view);
                    }
                    else if (bean.a() == LibraryBean.a.MY_ANIME_LIST) {
                        onClickMAL(bean, view.getContext(), view);
                    }
                    else if (bean.a() == LibraryBean.a.KITSU) {
                        onClickKitsu(bean, view.getContext(), view);
                    }
                }
            }
        };

        /**
         * The lookup and cleanup happen on the calling thread before the dialog is built. If the
         * lookup throws, data stays null and the local-data action does nothing.
         */
        private void onClickAniList(final LibraryBean bean, final Context ctx, final View v) {
            // Get linked data
            dop data = null;
            doi db = new doi(ctx);
            try {
                // db.a() is called before the lookup with the entry id and the source kind's a()
                // value. db.a_3() is called in finally only when db.a_4() reports true, and its
                // exceptions are ignored.
                db.a();
                data = db.a(bean.a_3(), bean.a().a());
            }
            catch (Exception e) {
            }
            finally {
                if (db.a_4()) {
                    try {
                        db.a_3();
                    }
                    catch (Exception e) {
                        // No catch
                    }
                }
            }

            final dop finalData = data;
            {
                View view = LayoutInflater.from(ctx)
                        .inflate(R.layout.bottom_sheet_dialog_list_view, null);
                // Everything that follows is configured on the content view, so the dialog must
                // have setContentView called first.
                final Dialog dialog = new db(ctx);
                dialog.setContentView(view);


                // Title
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(ctx.getString(R.string.bottomsheet_actions_title));

                // Actions
                ArrayList<String> itemList = new ArrayList<>();
                // Item order must match the switch below: 0 opens the entry page and 1 runs the
                // local-data action.
                itemList.add(ctx.getString(R.string.nav_library_anilist));
                itemList.add(ctx.getString(R.string.app_name));

                ((ListView) view.findViewById(R.id.listView))
                        .setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_list_item_1,
                                android.R.id.text1, itemList));

                ((ListView) view.findViewById(R.id.listView))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long id) {
                                switch (position) {
                                    case 0:
                                        // View on website
                                        if (bean.c() != null) {
                                            doo.a_14(ctx, bean.c());
                                        }
                                        break;
                                    case 1:
                                        if (finalData != null) {
                                            // The local-data action runs only when linked data
                                            // exists and dse.a() is false.
                                            if (!dse.a()) {
                                                View imageViewCover = v.findViewById(R.id.seriesImageViewId);
                                                // The key comes from dqe.a applied to finalData.a(),
                                                // then .a with finalData.c(). It is passed to dss
                                                // with finalData.a(), c() and b().
                                                String downloadKey = dqe.a(finalData.a()).a(finalData.c());
                                                // ctx is cast to MainActivity, so this action needs
                                                // an activity of that type as the row's context.
                                                // executeOnExecutor with THREAD_POOL_EXECUTOR runs
                                                // the task in parallel, not on AsyncTask's default
                                                // serial queue.
                                                new dss((MainActivity) ctx, imageViewCover)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                finalData.a(),
                                                                finalData.c(),
                                                                finalData.b(),
                                                                downloadKey);
                                            }
                                        }
                                        break;
                                }

                                // The menu closes after any item, even when the chosen action did
                                // nothing. Exceptions from dismiss are ignored.
                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });


                // Show dialog
                dialog.show();
                // BottomSheetBehavior.from needs the content view's parent to carry a
                // BottomSheetBehavior in its layout params, or it throws. Setting STATE_EXPANDED
                // opens the sheet fully instead of at its peek height.
                BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                view.findViewById(R.id.listView).requestFocus();
            }
        }

        /**
         * Works like onClickAniList. The only difference is the label of the first menu item.
         */
        private void onClickKitsu(final LibraryBean bean, final Context ctx, final View v) {
            // Get linked data
            dop data = null;
            doi db = new doi(ctx);
            try {
                db.a();
                data = db.a(bean.a_3(), bean.a().a());
            }
            catch (Exception e) {
            }
            finally {
                // As in onClickAniList, db.a_3() runs only when db.a_4() is true, and its
                // exceptions are ignored.
                if (db.a_4()) {
                    try {
                        db.a_3();
                    }
                    catch (Exception e) {
                        // No catch
                    }
                }
            }

            final dop finalData = data;
            {
                View view = LayoutInflater.from(ctx)
                        .inflate(R.layout.bottom_sheet_dialog_list_view, null);
                final Dialog dialog = new db(ctx);
                dialog.setContentView(view);


                // Title
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(ctx.getString(R.string.bottomsheet_actions_title));

                // Actions
                ArrayList<String> itemList = new ArrayList<>();
                // Position 0 opens the entry page and position 1 runs the local-data action,
                // matching the switch below.
                itemList.add(ctx.getString(R.string.nav_library_kitsu));
                itemList.add(ctx.getString(R.string.app_name));

                ((ListView) view.findViewById(R.id.listView))
                        .setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_list_item_1,
                                android.R.id.text1, itemList));

                ((ListView) view.findViewById(R.id.listView))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long id) {
                                switch (position) {
                                    case 0:
                                        // View on website
                                        if (bean.c() != null) {
                                            doo.a_14(ctx, bean.c());
                                        }
                                        break;
                                    case 1:
                                        if (finalData != null) {
                                            if (!dse.a()) {
                                                View imageViewCover = v.findViewById(R.id.seriesImageViewId);
                                                String downloadKey = dqe.a(finalData.a()).a(finalData.c());
                                                // Needs ctx to be a MainActivity. The task runs on
                                                // the parallel thread pool.
                                                new dss((MainActivity) ctx, imageViewCover)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                finalData.a(),
                                                                finalData.c(),
                                                                finalData.b(),
                                                                downloadKey);
                                            }
                                        }
                                        break;
                                }

                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });


                // Show dialog
                dialog.show();
                BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                view.findViewById(R.id.listView).requestFocus();
            }
        }

        /**
         * Builds a nine-item menu. The first two items change the entry through
         * UpdateLibraryAsyncTask, and the rest open pages or run the local-data action.
         */
        private void onClickMAL(final LibraryBean bean, final Context ctx, final View v) {
            // Get linked data
            dop data = null;
            doi db = new doi(ctx);
            try {
                db.a();
                data = db.a(bean.a_3(), bean.a().a());
            }
            catch (Exception e) {
            }
            finally {
                if (db.a_4()) {
                    try {
                        db.a_3();
                    }
                    catch (Exception e) {
                        // No catch
                    }
                }
            }


            // Touch screen query, its result is not used
            ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);


            final dop finalData = data;
            {
                View view = LayoutInflater.from(ctx)
                        .inflate(R.layout.bottom_sheet_dialog_list_view, null);
                final Dialog dialog = new db(ctx);
                dialog.setContentView(view);


                // Title
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(ctx.getString(R.string.bottomsheet_actions_title));

                // Actions
                ArrayList<String> itemList = new ArrayList<>();
                // The order of this list defines the switch positions 0 to 8 below. Adding or
                // reordering items means changing the matching cases.
                itemList.add(ctx.getString(R.string.bottomsheet_item_plus_1));
                itemList.add(ctx.getString(R.string.bottomsheet_item_edit));
                itemList.add(ctx.getString(R.string.nav_library_mal));
                itemList.add(ctx.getString(R.string.app_name));
                itemList.add(ctx.getString(R.string.bottomsheet_item_forum));
                itemList.add(ctx.getString(R.string.bottomsheet_item_recommendations));
                itemList.add(ctx.getString(R.string.bottomsheet_item_characters));
                itemList.add(ctx.getString(R.string.bottomsheet_item_news));
                itemList.add(ctx.getString(R.string.bottomsheet_item_pictures));

                ((ListView) view.findViewById(R.id.listView))
                        .setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_list_item_1,
                                android.R.id.text1, itemList));

                ((ListView) view.findViewById(R.id.listView))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, final View clickedView, int position, long id) {
                                // The clicked list item view is what both update tasks receive as
                                // their view.
                                final View itemView = clickedView;

                                switch (position) {
                                    case 0:
                                        // Increment +1
                                        Context context0 = doo.a_3(ctx);
                                        Integer watchedEpisodes0 = bean.a_4();
                                        // A missing count becomes 1, otherwise it goes up by one.
                                        // It is then capped at a non-zero total. For example 12 of
                                        // 12 becomes 13 and is cut back to 12. A total of 0 or
                                        // null means no cap.
                                        watchedEpisodes0 = watchedEpisodes0 == null ? 1 : watchedEpisodes0 + 1;
                                        if (bean.b_3() != null && !bean.b_3().equals(0)) {
                                            if (watchedEpisodes0.compareTo(bean.b_3()) > 0) {
                                                watchedEpisodes0 = bean.b_3();
                                            }
                                        }

                                        dqa.b status0 = null;
                                        // Maps the bean status to the dqa.b value the update
                                        // needs. An unmatched status leaves status0 null.
                                        switch (bean.a_5()) {
                                            case CURRENTLY_WATCHING:
                                                status0 = dqa.b.WATCHING;
                                                break;
                                            case COMPLETED:
                                                status0 = dqa.b.COMPLETED;
                                                break;
                                            case ON_HOLD:
                                                status0 = dqa.b.ONHOLD;
                                                break;
                                            case DROPPED:
                                                status0 = dqa.b.DROPPED;
                                                break;
                                            case PLAN_TO_WATCH:
                                                status0 = dqa.b.PLANTOWATCH;
                                                break;
                                        }

                                        // id is parsed inside the task. If parsing fails, the task
                                        // returns ERROR without sending anything.
                                        UpdateLibraryAsyncTask task0 = new UpdateLibraryAsyncTask(
                                                context0,
                                                itemView,
                                                bean.a_3(),
                                                watchedEpisodes0,
                                                status0);
                                        // execute() queues the task on AsyncTask's default
                                        // executor, unlike the local-data task, which uses the
                                        // parallel pool.
                                        task0.execute();

                                        break;
                                    case 1:
                                        // The edit dialog is built on the context returned by
                                        // doo.a_3, and the task later uses the same context.
                                        final Context context = doo.a_3(ctx);

                                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                                        View promptView = layoutInflater
                                                .inflate(R.layout.dialog_update_library, null, false);

                                        final EditText watchedEpisodes = (EditText) promptView
                                                .findViewById(R.id.watchedEpisodes);
                                        final RadioGroup statusRadioGroup = (RadioGroup) promptView
                                                .findViewById(R.id.radiogroupStatus);
                                        final TextView totalEpisodes = (TextView) promptView
                                                .findViewById(R.id.totalEpisodes);


                                        // Prefills the current count, or "0" when there is none.
                                        // The total is shown as "-" when unknown.
                                        watchedEpisodes
                                                .setText(bean.a_4() == null ? "0" : bean.a_4().toString());
                                        totalEpisodes
                                                .setText(bean.b_3() == null ? "-" : bean.b_3().toString());

                                        // Checks the radio button that matches the current status.
                                        // Any status not tested here, DROPPED included, falls
                                        // through to the Dropped button.
                                        statusRadioGroup.check(bean.a_5() == LibraryBean.b.CURRENTLY_WATCHING
                                                ? R.id.radiobuttonWatching
                                                : bean.a_5() == LibraryBean.b.PLAN_TO_WATCH ? R.id.radiobuttonPlan
                                                : bean.a_5() == LibraryBean.b.COMPLETED ? R.id.radiobuttonCompleted
                                                : bean.a_5() == LibraryBean.b.ON_HOLD ? R.id.radiobuttonOnhold
                                                : R.id.radiobuttonDropped);


                                        // The edit dialog stays open after the menu is dismissed
                                        // at the end of this handler, because it is shown as its
                                        // own dialog.
                                        lo.a updateDialogBuilder = new lo.a(context)
                                                .setTitle(R.string.bottomsheet_item_edit)
                                                .setView(promptView)
                                                .setNegativeButton(android.R.string.cancel, null);
                                        updateDialogBuilder
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Input that does not parse, such as empty text or
                                                        // "abc", leaves the count at 0 and is still sent. No
                                                        // cap against the total is applied here, unlike the
                                                        // +1 action.
                                                        Integer watchedEpisodesInt = 0;
                                                        try {
                                                            watchedEpisodesInt = Integer.parseInt(watchedEpisodes.getText().toString());
                                                        }
                                                        catch (Exception e) {
                                                        }

                                                        // WATCHING is the fallback when no radio button is
                                                        // checked (-1) or the id matches no case.
                                                        dqa.b status = dqa.b.WATCHING;

                                                        switch (statusRadioGroup.getCheckedRadioButtonId()) {
                                                            case R.id.radiobuttonCompleted:
                                                                status = dqa.b.COMPLETED;
                                                                break;
                                                            case R.id.radiobuttonDropped:
                                                                status = dqa.b.DROPPED;
                                                                break;
                                                            case R.id.radiobuttonOnhold:
                                                                status = dqa.b.ONHOLD;
                                                                break;
                                                            case R.id.radiobuttonPlan:
                                                                status = dqa.b.PLANTOWATCH;
                                                                break;
                                                            case R.id.radiobuttonWatching:
                                                                status = dqa.b.WATCHING;
                                                                break;
                                                        }


                                                        UpdateLibraryAsyncTask task = new UpdateLibraryAsyncTask(
                                                                context,
                                                                itemView,
                                                                bean.a_3(),
                                                                watchedEpisodesInt,
                                                                status);
                                                        task.execute();
                                                    }
                                                })
                                                .show();

                                        break;
                                    case 2:
                                        // View on website
                                        if (bean.c() != null) {
                                            doo.a_14(ctx, bean.c());
                                        }
                                        break;
                                    case 3:
                                        // local data
                                        if (finalData != null) {
                                            if (!dse.a()) {
                                                View imageViewCover = v.findViewById(R.id.seriesImageViewId);
                                                String downloadKey = dqe.a(finalData.a()).a(finalData.c());
                                                new dss((MainActivity) ctx, imageViewCover)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                finalData.a(),
                                                                finalData.c(),
                                                                finalData.b(),
                                                                downloadKey);
                                            }
                                        }
                                        break;
                                    case 4:
                                        // Forum
                                        if (bean != null) {
                                            if (bean.a_3() != null) {
                                                // The forum address takes the raw a_3() value as its
                                                // animeid query parameter.
                                                String url = "https://myanimelist.net/forum/?animeid=" + bean
                                                        .a_3();
                                                doo.a_14(ctx, url);
                                            }
                                        }
                                        break;
                                    case 5:
                                        if (bean != null && bean.c() != null) {
                                            // These four items add a path to bean.c(). For example
                                            // c() "X" and a_3() "42" give "X/42/userrecs". A null
                                            // a_3() is written out as "null".
                                            String url = bean.c() + "/" + bean.a_3() + "/userrecs";
                                            doo.a_14(ctx, url);
                                        }
                                        break;
                                    case 6:
                                        if (bean != null && bean.c() != null) {
                                            String url = bean.c() + "/" + bean.a_3() + "/characters";
                                            doo.a_14(ctx, url);
                                        }
                                        break;
                                    case 7:
                                        if (bean != null && bean.c() != null) {
                                            String url = bean.c() + "/" + bean.a_3() + "/news";
                                            doo.a_14(ctx, url);
                                        }
                                        break;
                                    case 8:
                                        if (bean != null && bean.c() != null) {
                                            String url = bean.c() + "/" + bean.a_3() + "/pics";
                                            doo.a_14(ctx, url);
                                        }
                                        break;
                                }

                                // Dismissing here closes only the menu, not an edit dialog opened
                                // by item 1.
                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });


                // Show dialog
                dialog.show();
                // Expands the sheet so all nine items are visible without dragging.
                BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                view.findViewById(R.id.listView).requestFocus();
            }
        }
    }


    // =========================================================================
    // Asynctask
    // =========================================================================

    class UpdateLibraryAsyncTask extends AsyncTask<Void, Void, dqa.a> {
        /**
         * mContext is used both to show the progress dialog and to find MainActivity fragments
         * after success.
         */
        private Context mContext = null;
        private View mView = null;
        /**
         * Stays null when the id string does not parse, which makes doInBackground return ERROR.
         */
        private Integer mId = null;
        private int mWatched = 0;
        private dqa.b mStatus = null;
        private lo mAlertDialog = null;

        /**
         * Sends a new watched count and status for one entry. It shows a blocking message while
         * the request runs, then passes the values to dpp fragments on success.
         */
        public UpdateLibraryAsyncTask(Context context, View view, String id, int watched, dqa.b status) {
            super();
            this.mContext = context;
            this.mView = view;
            this.mWatched = watched;
            this.mStatus = status;
            // Integer.parseInt throws on null or non-numeric ids. The exception is swallowed and
            // mId stays null.
            try {
                this.mId = Integer.parseInt(id);
            }
            catch (Exception e) {
                // No catch
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the main thread before doInBackground starts.
            // setCancelable(false) means the back key cannot close it, so it closes only in
            // onPostExecute.
            super.onPreExecute();

            // Show dialog
            mAlertDialog = new lo.a(mContext).setMessage("UPDATING...")
                    .setCancelable(false)
                    .show();
        }

        @Override
        protected dqa.a doInBackground(Void... params) {
            // ERROR is the default, returned whenever a precondition below fails.
            dqa.a returnValue = dqa.a.ERROR;
            // Runs on a worker thread. It reads the stored login and password from default
            // SharedPreferences under "mal_login" and "mal_pw".
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String username = prefs.getString("mal_login", null);
            String password = prefs.getString("mal_pw", null);

            // All three values must be present before dqa.a is called, and its result becomes the
            // task result.
            if (username != null && password != null && mId != null) {
                returnValue = dqa.a(mId, username, password, mStatus, mWatched);
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(dqa.a result) {
            // Hide dialog
            try {
                // Runs on the main thread. Dismiss failures are caught, so a dialog whose window
                // is gone does not stop the notification below.
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    try {
                        mAlertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            // Fragments are notified only on SUCCESS and only when mContext is a MainActivity. The
            // adapter's own list is not changed here.
            if (result == dqa.a.SUCCESS) {
                if (mContext instanceof MainActivity) {
                    List<android.support.v4.app.Fragment> fList = ((MainActivity) mContext).getSupportFragmentManager().getFragments();
                    for (Fragment frag : fList) {
                        // The fragment list may hold null entries, so they are skipped before the
                        // dpp type check.
                        if (frag != null) {
                            if (frag instanceof dpp) {
                                ((dpp) frag).a(mId, mWatched, mStatus);
                            }
                        }
                    }
                }
            }

            // The super call comes after the fragments are notified.
            super.onPostExecute(result);
        }
    }
}
