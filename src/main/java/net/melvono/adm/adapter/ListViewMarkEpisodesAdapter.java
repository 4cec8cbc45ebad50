/*
 * Shows a checklist of episodes, each held in a dox wrapper, and writes each checkbox change back
 * into the wrapper through a(boolean). When select-below or select-above mode is on, ticking a row
 * also ticks every row after or before it, then redraws the list. getView reads the stored state
 * back with a() and dims two marker images according to the EpisodeBean inside. Server and series
 * id are only stored for callers to read.
 */
package net.melvono.adm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.melvono.adm.R;
import net.melvono.adm.bean.EpisodeBean;

import unnamed.dox;

public class ListViewMarkEpisodesAdapter extends BaseAdapter {

    private final ArrayList<dox<EpisodeBean>> mList;
    private final String             mServer;
    private final String             mSeriesId;
    private       boolean            mSelectBelow = false;
    private       boolean            mSelectAbove = false;
    /**
     * One shared listener handles every row; the wrapper is taken from the checkbox tag, and
     * unticking never cascades to other rows.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dox<EpisodeBean> item = (dox) buttonView.getTag();
            item.a(isChecked);
            int position;
            int lenght;
            if (mSelectBelow && isChecked) {
                // indexOf matches by equals on the wrapper from the tag; the range check skips the
                // last row, which has nothing below it. With 5 rows, ticking index 2 sets indexes
                // 3 and 4.
                position = mList.indexOf(buttonView.getTag());
                if (position >= 0 && position < mList.size()-1) {
                    lenght = mList.size();
                    for (int i = position+1; i < lenght; i++) {
                        ((dox<EpisodeBean>)mList.get(i)).a(true);
                    }
                }
            }
            if (mSelectAbove && isChecked) {
                position = mList.indexOf(buttonView.getTag());
                // With 5 rows, ticking index 2 sets indexes 0 and 1; ticking index 0 changes
                // nothing.
                if (position >= 0) {
                    for (int i = 0; i < position; i++) {
                        ((dox<EpisodeBean>)mList.get(i)).a(true);
                    }
                }
            }
            // A redraw is needed only when a cascade may have changed rows other than the tapped
            // one.
            if ((mSelectBelow || mSelectAbove) && isChecked) {
                notifyDataSetChanged();
            }
        }
    };

    public ListViewMarkEpisodesAdapter(String server, String seriesId, ArrayList<dox<EpisodeBean>> list) {
        mServer = server;
        mSeriesId = seriesId;
        mList = list;
    }

    public void setSelectBelow(boolean value) {
        mSelectBelow = value;
    }

    public void setSelectAbove(boolean value) {
        mSelectAbove = value;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList .get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the wrapper's hashCode, so they follow the item rather than its position.
        return mList == null ? -1 : mList.get(position).hashCode();
    }

    public String getServer() {
        return mServer;
    }

    public String getSeriesId() {
        return mSeriesId;
    }

    public ArrayList<dox<EpisodeBean>> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.episodes_list_update_marks_row, parent, false);

        CheckBox cb = (CheckBox)rowView.findViewById(R.id.cbSelection);
        TextView title = (TextView)rowView.findViewById(R.id.txtTitle);
        ImageView markDownloaded = (ImageView)rowView.findViewById(R.id.markDownloadedImageViewId);
        ImageView markWatched = (ImageView)rowView.findViewById(R.id.markWatchedImageViewId);

        dox<EpisodeBean> item = mList.get(position);
        // The tag is the wrapper itself, which the listener both updates and looks up in mList.
        cb.setTag(item);
        cb.setChecked(item.a());
        title.setText("Episode " + item.a_3().a());
        EpisodeBean episode = item.a_3();
        markDownloaded.setAlpha(episode.b_3()? 1.00f : 0.40f);
        markWatched.setAlpha(episode.a_3()? 1.00f : 0.40f);
        // The listener is attached after setChecked on a newly inflated checkbox, so restoring the
        // stored state does not fire onCheckedChanged or start a cascade.
        cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
        return rowView;
    }
}
