/*
 * Turns a list of RecordClassInfo into rows built from view_item_list_record. Its structure
 * matches the live-list adapter: a private copy of the list, ViewHolder reuse through a keyed tag,
 * and the item stored on its row under a second key. The duration is read directly from the record
 * rather than computed, the teacher name comes from getUserName, and there is no status coloring.
 */
package com.mirodor.classmate.yunlive.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.RecordClassInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter. refreshUi clears and refills it, and it is never replaced.
     */
    private List<RecordClassInfo> mRecordList = new ArrayList<RecordClassInfo>();
    private static final String TAG = RecordListAdapter.class.getSimpleName();

    public RecordListAdapter(Context context, List<RecordClassInfo> recordList) {
        mRecordList.addAll(recordList);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when refreshUi changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_list_record, null);
            holder.recordItemLl = (LinearLayout) convertView.findViewById(R.id.ln_vilr_recorditem);
            holder.recordNameTv = (TextView) convertView.findViewById(R.id.tv_vilr_recordName);
            holder.startTimeTv = (TextView) convertView.findViewById(R.id.tv_vilr_startTime);
            holder.durationTv = (TextView) convertView.findViewById(R.id.tv_vilr_duration);
            holder.teaNameTv = (TextView) convertView.findViewById(R.id.tv_vilr_teaName);
            holder.clsNameTv = (TextView) convertView.findViewById(R.id.tv_vilr_clsName);
            // The holder is keyed by a resource id because keyed tags require one. The record
            // itself uses a separate key.
            convertView.setTag(R.id.tv_vilr_recordName, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tv_vilr_recordName);
        }
        RecordClassInfo mRecordClassInfo = mRecordList.get(position);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // The float is shown in its Java string form, so a value of 45 displays as "45.0" in the
        // duration string.
        float duration = mRecordClassInfo.getDuration();

        // Appending "000" turns the start time from seconds into the milliseconds that format
        // expects.
        String milliseconds = mRecordClassInfo.getStartTime() + "000";
        long lt = Long.parseLong(milliseconds);
        String startTimeStr = sdf.format(lt);

        // Names over 10 characters show their first 9 followed by "...".
        if (mRecordClassInfo.getName().length() > 10) {
            holder.recordNameTv.setText(mRecordClassInfo.getName().substring(0, 9) + "...");
        } else {
            holder.recordNameTv.setText(mRecordClassInfo.getName());
        }

        holder.startTimeTv.setText(startTimeStr);
        holder.durationTv.setText(mContext.getString(R.string.live_class_duration, duration + ""));

        holder.teaNameTv.setText(mRecordClassInfo.getUserName());
        holder.clsNameTv.setText(mRecordClassInfo.getClsName());

        // Stored under a key separate from the holder's, so code holding the row view can read the
        // record back.
        convertView.setTag(R.id.tv_vilr_startTime, mRecordClassInfo);
        return convertView;
    }

    static class ViewHolder {
        LinearLayout recordItemLl;
        TextView recordNameTv;
        TextView startTimeTv;
        TextView durationTv;
        TextView teaNameTv;
        TextView clsNameTv;
    }

    public void refreshUi(List<RecordClassInfo> recordList){
        mRecordList.clear();
        mRecordList.addAll(recordList);
        notifyDataSetChanged();
    }
}
