/*
 * Turns a list of LiveClassInfo into rows built from view_item_list_live. It copies the given list
 * into its own, so the caller's list object is never shared, and only refreshUi changes the
 * contents afterward. getView reuses recycled rows through a ViewHolder stored under a keyed tag.
 * It formats the start time from seconds and computes the duration in whole minutes. It shortens
 * long names and colors all text by status. Each row also stores its LiveClassInfo under a second
 * tag key, so code holding the row view can get the item back.
 */
package com.mirodor.classmate.yunlive.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.LiveClassInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LiveListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter. It is never replaced, only cleared and refilled.
     */
    private List<LiveClassInfo> mLiveList = new ArrayList<LiveClassInfo>();
    private static final String TAG = LiveListAdapter.class.getSimpleName();

    public LiveListAdapter(Context context, List<LiveClassInfo> liveList) {
        mLiveList.addAll(liveList);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mLiveList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLiveList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across refreshUi calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_list_live, null);
            holder.liveItemLl = (LinearLayout) convertView.findViewById(R.id.ln_vill_liveitem);
            holder.liveNameTv = (TextView) convertView.findViewById(R.id.tv_vill_liveName);
            holder.startTimeTv = (TextView) convertView.findViewById(R.id.tv_vill_startTime);
            holder.durationTv = (TextView) convertView.findViewById(R.id.tv_vill_duration);
            holder.teaNameTv = (TextView) convertView.findViewById(R.id.tv_vill_teaName);
            holder.clsNameTv = (TextView) convertView.findViewById(R.id.tv_vill_clsName);
            holder.liveStatusTv = (TextView) convertView.findViewById(R.id.tv_vill_live_status);
            // View.setTag with a key needs an app resource id, which is why R.id values serve as
            // the tag keys.
            convertView.setTag(R.id.tv_vill_liveName, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tv_vill_liveName);
        }
        LiveClassInfo mLiveClassInfo = mLiveList.get(position);
        // A new formatter for each row, using the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Start and end are in seconds, and integer division drops leftover seconds. Example:
        // start 1000 and end 4630 give 3630 / 60 = 60 minutes.
        long duration = (mLiveClassInfo.getEndTime() - mLiveClassInfo.getStartTime()) / 60;
        // Appending "000" turns seconds into milliseconds through the string. For example,
        // 1500000000 becomes 1500000000000, the millisecond value that format expects.
        String milliseconds = mLiveClassInfo.getStartTime() + "000";
        long lt = Long.parseLong(milliseconds);
        String startTimeStr = sdf.format(lt);

        // Names longer than 10 characters are cut to their first 9 plus "...". A name of exactly
        // 10 characters is shown whole.
        if (mLiveClassInfo.getName().length() > 10) {
            holder.liveNameTv.setText(mLiveClassInfo.getName().substring(0, 9) + "...");
        } else {
            holder.liveNameTv.setText(mLiveClassInfo.getName());
        }

        holder.startTimeTv.setText(startTimeStr);
        holder.durationTv.setText(mContext.getString(R.string.live_class_duration, duration + ""));

        holder.teaNameTv.setText(mLiveClassInfo.getCreatorName());
        holder.clsNameTv.setText(mLiveClassInfo.getClsName());

        // Status 0 is white, 1 is green and 2 uses the tab's normal color. Each status colors all
        // six text fields the same way, and only these three values set the status text and
        // colors.
        int status = mLiveClassInfo.getStatus();
        if (status == 0) {
            holder.liveStatusTv.setText(mContext.getString(R.string.not_start));
            holder.liveStatusTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.liveNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.startTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.teaNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.clsNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
            holder.durationTv.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
        } else if (status == 1) {
            holder.liveStatusTv.setText(mContext.getString(R.string.in_progress));
            holder.liveStatusTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
            holder.liveNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
            holder.startTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
            holder.teaNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
            holder.clsNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
            holder.durationTv.setTextColor(ContextCompat.getColor(mContext, R.color.task_green));
        } else if (status == 2) {
            holder.liveStatusTv.setText(mContext.getString(R.string.ended));
            holder.liveStatusTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
            holder.liveNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
            holder.startTimeTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
            holder.teaNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
            holder.clsNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
            holder.durationTv.setTextColor(ContextCompat.getColor(mContext, R.color.tab_normal));
        }
        // Stored under a different key from the holder, so both tags live on the same row without
        // overwriting each other.
        convertView.setTag(R.id.tv_vill_startTime, mLiveClassInfo);
        return convertView;
    }

    /**
     * Holds the row's child views, found once when the row is inflated, so a recycled row skips
     * the findViewById calls.
     */
    static class ViewHolder {
        LinearLayout liveItemLl;
        TextView liveNameTv;
        TextView startTimeTv;
        TextView durationTv;
        TextView teaNameTv;
        TextView clsNameTv;
        TextView liveStatusTv;
    }

    /**
     * Replaces the contents in place and calls notifyDataSetChanged so the list redraws its rows.
     */
    public void refreshUi(List<LiveClassInfo> liveList){
        mLiveList.clear();
        mLiveList.addAll(liveList);
        notifyDataSetChanged();
    }
}
