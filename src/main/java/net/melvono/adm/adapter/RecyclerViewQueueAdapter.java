/*
 * Shows download queue entries in a RecyclerView, one row per QueueItem. Each row has a title, a
 * status text and, depending on the status, progress bars, a line of bytes and speed, or an error
 * with a restart action. The cancel and restart buttons carry the bound position as a tag and
 * report it, with a fixed action code, to the QueueItems.Callback. Rows in the DOWNLOAD status get
 * a separate view type from the others, though both inflate the same layout.
 */
package net.melvono.adm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.melvono.adm.R;

import unnamed.DownloadFormats;
import unnamed.QueueItem;
import unnamed.QueueItems;

public class RecyclerViewQueueAdapter extends RecyclerView.Adapter<RecyclerViewQueueAdapter.ViewHolder> {

    /**
     * Held by reference; positions passed to the callback index into it.
     */
    private final ArrayList<QueueItem> mList;

    private final View.OnClickListener onActionRestartClickListener;
    private final View.OnClickListener onActionCancelClickListener;

    public RecyclerViewQueueAdapter(ArrayList<QueueItem> list, QueueItems.Callback queueOnItemClickClassBack) {
        mList = list;
        // Each listener pairs the callback with its own action code, which is passed on with the
        // tapped row's position.
        onActionCancelClickListener = new OnActionClickListener(queueOnItemClickClassBack, 9);
        onActionRestartClickListener = new OnActionClickListener(queueOnItemClickClassBack, 10);

        setHasStableIds(true);
    }

    // Stable id derived from the queue item id
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mList.size()) {
            return super.getItemId(position);
        }

        // The id is a fixed constant plus the item id, so it follows the queue entry rather than
        // its position; the constant differs from the one in the latest adapter.
        return 137438953472L + mList.get(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recyclerview_queue_row, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // DOWNLOAD rows get type -1 and all others 0, and RecyclerView recycles holders per type,
        // so a downloading row's holder is only reused for another downloading row. Out-of-range
        // positions also report -1.
        if (position < 0 || position >= mList.size()) {
            return -1;
        }

        return "DOWNLOAD".equals(mList.get(position).getStatus()) ? -1 : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final QueueItem item = mList.get(position);

        viewHolder.txtTitle.setText(item.getSeries() + " " + item.getEpisode());

        // These are bind-time positions, read later by OnActionClickListener.
        viewHolder.groupCancel.setTag(position);
        viewHolder.groupRestart.setTag(position);

        // Each status branch sets the visibility of every status-dependent view, because a reused
        // holder keeps whatever a previous item left. The default branch clears them all.
        switch (item.getStatus()) {
            case "DOWNLOAD":
                viewHolder.txtStatus.setText(viewHolder.txtStatus.getContext().getText(R.string.download_status_downloading));
                viewHolder.txtError.setVisibility(View.GONE);
                // Exactly one progress bar shows: the spinner when the item is indeterminate, the
                // bar otherwise.
                viewHolder.pbIndeterminate.setVisibility(item.isIndeterminate() ? View.VISIBLE : View.GONE);
                viewHolder.pbProgression.setVisibility(item.isIndeterminate() ? View.GONE : View.VISIBLE);
                viewHolder.groupRestart.setVisibility(View.GONE);

                if (item.isIndeterminate() == false) {
                    // The cast drops any fractional part of the progress value.
                    viewHolder.pbProgression.setProgress((int)item.getProgress());
                }

                // The bytes and speed line appears only once both the downloaded bytes and the
                // speed are positive; otherwise it is cleared.
                if (!(item.getDownloadedBytes() > 0 && item.getSpeed() > 0)) {
                    viewHolder.txtProgress.setText("");
                } else {
                    double db = item.getDownloadedBytes();
                    double tb = item.getTotalBytes();
                    double sp = item.getSpeed();
                    StringBuilder sb = new StringBuilder(50);

                    // Each figure picks its unit by dividing inside the condition. 512 stays in
                    // bytes; 1536 becomes 1.5 and is shown as kilobytes; 3145728 becomes 3072
                    // after the first division, so it is divided again and shown as 3.0 megabytes.
                    if (db < 1024) {
                        sb.append(DownloadFormats.BYTES.format(db));
                    } else if((db /= 1024) < 1024) {
                        sb.append(DownloadFormats.KILOBYTES.format(db));
                    } else {
                        sb.append(DownloadFormats.MEGABYTES.format(db / 1024));
                    }

                    // The total is appended after a slash only when it is positive and the item is
                    // not indeterminate. The speed always follows after " | " and ends with "/s".
                    if (tb > 0 && item.isIndeterminate() == false) {
                        sb.append('/');

                        if (tb < 1024) {
                            sb.append(DownloadFormats.BYTES.format(tb));
                        } else if((tb /= 1024) < 1024) {
                            sb.append(DownloadFormats.KILOBYTES.format(tb));
                        } else {
                            sb.append(DownloadFormats.MEGABYTES.format(tb / 1024));
                        }
                    }

                    sb.append(" | ");
                    if (sp < 1024) {
                        sb.append(DownloadFormats.BYTES.format(sp));
                    } else if((sp /= 1024) < 1024) {
                        sb.append(DownloadFormats.KILOBYTES.format(sp));
                    } else {
                        sb.append(DownloadFormats.MEGABYTES.format(sp / 1024));
                    }
                    sb.append("/s");

                    viewHolder.txtProgress.setText(sb.toString());
                }
                break;
            case "READY":
                viewHolder.txtStatus.setText(viewHolder.txtStatus.getContext().getText(R.string.download_status_ready));
                viewHolder.txtProgress.setText("");
                viewHolder.txtError.setVisibility(View.GONE);
                viewHolder.pbIndeterminate.setVisibility(View.GONE);
                viewHolder.pbProgression.setVisibility(View.GONE);
                viewHolder.groupRestart.setVisibility(View.GONE);
                break;
            case "ERROR":
                viewHolder.txtStatus.setText(viewHolder.txtStatus.getContext().getText(R.string.download_status_error));
                viewHolder.txtProgress.setText("");
                viewHolder.pbIndeterminate.setVisibility(View.GONE);
                viewHolder.pbProgression.setVisibility(View.GONE);
                // Only this branch shows the error text and the restart action.
                viewHolder.txtError.setText(item.getError());
                viewHolder.txtError.setVisibility(View.VISIBLE);
                viewHolder.groupRestart.setVisibility(View.VISIBLE);
                break;
            // Any status not listed, including an unexpected string, clears the status text, the
            // progress line, both bars, the error and the restart action.
            default:
                viewHolder.txtStatus.setText("");
                viewHolder.txtProgress.setText("");
                viewHolder.txtError.setVisibility(View.GONE);
                viewHolder.pbIndeterminate.setVisibility(View.GONE);
                viewHolder.pbProgression.setVisibility(View.GONE);
                viewHolder.groupRestart.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    public ArrayList<QueueItem> getList() {
        return mList;
    }

    /**
     * Action OnClick Listener.
     */
    static class OnActionClickListener implements View.OnClickListener {
        private final int mAction;
        private final QueueItems.Callback mQueueOnItemClickClassBack;

        public OnActionClickListener(QueueItems.Callback queueOnItemClickClassBack, int action) {
            mQueueOnItemClickClassBack = queueOnItemClickClassBack;
            mAction = action;
        }

        @Override
        public void onClick(View view) {
            // Views without an Integer tag are ignored.
            if (view.getTag() instanceof Integer) {
                mQueueOnItemClickClassBack.onAction((Integer) view.getTag(), mAction);
            }
        }
    }

    /**
     * ViewHolder Class.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtStatus;
        TextView txtProgress;
        TextView txtError;
        ProgressBar pbIndeterminate;
        ProgressBar pbProgression;
        View groupCancel;
        View groupRestart;

        /**
         * Views are looked up once per holder. The cancel and restart groups get the adapter's
         * shared listeners, which is why this class is inner rather than static.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.titleTextViewId);
            txtStatus = (TextView) itemView.findViewById(R.id.statusTextViewId);
            txtProgress = (TextView) itemView.findViewById(R.id.progressTextViewId);
            txtError = (TextView) itemView.findViewById(R.id.errorTextViewId);
            pbIndeterminate = (ProgressBar) itemView.findViewById(R.id.indeterminateProgressBarId);
            pbProgression = (ProgressBar) itemView.findViewById(R.id.progressionProgressBarId);

            groupCancel = itemView.findViewById(R.id.cancelGroupId);
            groupCancel.setOnClickListener(onActionCancelClickListener);

            groupRestart = itemView.findViewById(R.id.restartGroupId);
            groupRestart.setOnClickListener(onActionRestartClickListener);
        }
    }
}
