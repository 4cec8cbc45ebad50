/*
 * Fills a RecyclerView shown inside the db dialog with one text row per entry of the dov selection
 * bean. A tap on a row closes the dialog, finds the hosting MainActivity and starts a dsg task on
 * AsyncTask.THREAD_POOL_EXECUTOR, passing it the entry of b() at the tapped position. The
 * constructor used decides which dsg constructor runs: the first sets mDownload false and keeps a
 * suggested file name, the second sets it true and keeps a series name and episode. Row positions
 * reach the shared click listener through each row view's tag.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melvono.adm.R;
import net.melvono.adm.activity.MainActivity;

import unnamed.db;
import unnamed.dov;
import unnamed.dsg;

public class BottomSheetResolutionAdapter extends RecyclerView.Adapter<BottomSheetResolutionAdapter.ViewHolder> {

    private dov            mResolutionSelectionBean;
    private String         mServer;
    private String         mSerieId;
    private String         mUrl;
    private db             mDialog;
    /**
     * One listener serves every row; it learns which row was tapped from the Integer tag written
     * in onBindViewHolder.
     */
    private ClickOnClickListener mClickOnClickListener         = new ClickOnClickListener();
    private boolean        mDownload;
    private String         mFileName;
    private String         mSeriesName;
    private String         mEpisode;

    public BottomSheetResolutionAdapter(db dialog, dov resolutionSelectionBean, String server, String serieId, String episodeUrl, String suggestedFilename) {
        mDialog = dialog;
        mResolutionSelectionBean = resolutionSelectionBean;
        mServer = server;
        mSerieId = serieId;
        mUrl = episodeUrl;
        mFileName = suggestedFilename;
        // On this path mSeriesName and mEpisode stay null.
        mDownload = false;
    }

    public BottomSheetResolutionAdapter(db dialog, dov resolutionSelectionBean, String server, String serieId, String episodeUrl, String seriesName, String episode) {
        mDialog = dialog;
        mResolutionSelectionBean = resolutionSelectionBean;
        mServer = server;
        mSerieId = serieId;
        mUrl = episodeUrl;
        // mFileName stays null here; the file name is built from mEpisode when a row is tapped.
        mDownload = true;
        mSeriesName = seriesName;
        mEpisode = episode;
    }

    @Override
    public BottomSheetResolutionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_dialog_recycler_item, null);
        v.setOnClickListener(mClickOnClickListener);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(BottomSheetResolutionAdapter.ViewHolder holder, int position) {
        // The tag is rewritten on every bind because a recycled view can move to another position,
        // and the click listener reads it back as the index.
        holder.mView.setTag(Integer.valueOf(position));
        // With a()[0] = "A" and c()[0] = "B" the row reads "A - B"; when c() returns null only "A"
        // is shown.
        holder.mTextView.setText(mResolutionSelectionBean.a()[position] + ((mResolutionSelectionBean.c() == null)?"":(" - "+ mResolutionSelectionBean.c()[position])));
    }

    @Override
    public int getItemCount() {
        // The row count comes from a() alone, so c() and b() are indexed with the same positions
        // and must be at least as long.
        return mResolutionSelectionBean.a().length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private View     mView;
        private TextView mTextView;

        public ViewHolder(View v) {
            super(v);
            this.mView = v;
            mTextView = (TextView) v.findViewById(R.id.recycler_item_text_view);
        }
    }

    class ClickOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                // Any exception from dismiss is swallowed so the tap still goes on to start the
                // task.
                mDialog.dismiss();
            } catch (Exception e) {
            }
            if (v.getTag() instanceof Integer) {
                Integer position = (Integer) v.getTag();
                MainActivity ma = null;
                // The dialog's context is either MainActivity itself or one ContextWrapper around
                // it; only one level is unwrapped, and if neither matches ma stays null and no
                // task starts.
                if (mDialog.getContext() != null) {
                    if (mDialog.getContext() instanceof MainActivity) {
                        ma = (MainActivity)mDialog.getContext();
                    } else if (mDialog.getContext() instanceof ContextWrapper) {
                        ContextWrapper cw = (ContextWrapper) mDialog.getContext();
                        Context context = cw.getBaseContext();
                        if (context != null && context instanceof MainActivity) {
                            ma = (MainActivity)context;
                        }
                    }
                }
                dsg runnable = null;
                // This branch serves the first constructor and hands dsg the suggested file name
                // it was given.
                if (!mDownload) {
                    if (ma != null) {
                        String filename = mEpisode;
                        if (mResolutionSelectionBean.c() != null) {
                            filename = mEpisode + '-' + mResolutionSelectionBean.c()[position];
                        }
                        runnable = new dsg(ma, mServer, mSerieId, mUrl, mFileName);
                    }
                } else if (ma != null) {
                    // With mEpisode "5" and c()[position] "x" the name becomes "5-x"; without c()
                    // it is just mEpisode.
                    String filename = mEpisode;
                    if (mResolutionSelectionBean.c() != null) {
                        filename = mEpisode + '-' + mResolutionSelectionBean.c()[position];
                    }
                    runnable = new dsg(ma, mServer, mSerieId, mSeriesName, filename, mUrl);
                }

                // runnable is null only when no MainActivity was found.
                if (runnable != null) {
                    runnable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mResolutionSelectionBean.b()[position]);
                }
            }
        }
    }
}
