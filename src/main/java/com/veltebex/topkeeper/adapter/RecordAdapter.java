/*
 * Shows open-door records as a RecyclerView list, one row per record with device name, formatted
 * time and a colored result. The two static arrays are indexed together by the result code, so
 * text and color always agree. The list is kept by reference and read on each bind.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.RecordBean;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 开门记录列表适配器：每条记录一行，显示设备名、开门时间和结果（op_ret 0 成功，1 失败，2 设备未返回）
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
    /**
     * Index 0 is success, 1 is failure and 2 is no device reply, and RESULT_COLORS must keep the
     * same order and length.
     */
    private static final int[] RESULT_TEXTS = {R.string.open_succeed, R.string.open_fail, R.string.device_not_reaction};
    private static final int[] RESULT_COLORS = {R.color.record_success, R.color.record_failure, R.color.yoho_grey};

    private final Context context;
    private final List<RecordBean> records;

    public RecordAdapter(Context context, List<RecordBean> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        RecordBean record = records.get(position);
        // Any op_ret outside 0 to 2, such as -1 or 7, is shown as index 2 (no reply, grey), so the
        // array access cannot go out of bounds.
        int ret = record.getOpRet() >= 0 && record.getOpRet() < RESULT_TEXTS.length ? record.getOpRet() : 2;
        holder.devName.setText(record.getDevName());
        holder.time.setText(formatTime(record.getEventTime()));
        holder.result.setText(RESULT_TEXTS[ret]);
        holder.result.setTextColor(ContextCompat.getColor(context, RESULT_COLORS[ret]));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    // event_time 为 yyyyMMddHHmmss，无法解析时原样显示
    private static String formatTime(String eventTime) {
        try {
            // A 14-digit value is reparsed and rewritten with dashes and colons. Anything that
            // fails to parse is caught below and returned as given.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(eventTime));
        } catch (Exception e) {
            return eventTime;
        }
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView devName, time, result;

        RecordViewHolder(View itemView) {
            super(itemView);
            devName = (TextView) itemView.findViewById(R.id.tv_dev_name);
            time = (TextView) itemView.findViewById(R.id.tv_event_time);
            result = (TextView) itemView.findViewById(R.id.tv_op_ret);
        }
    }
}
