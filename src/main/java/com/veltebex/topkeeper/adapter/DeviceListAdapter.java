/*
 * Lists access devices for the shake-to-open choice, with a checkbox per row that mirrors
 * shakeOpen. Tapping a row flips that flag on the bean itself and rebinds the list. Nothing here
 * persists the change.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.AccessDevBean;

import java.util.List;

/**
 * 摇一摇开门设备选择列表：勾选状态即 shakeOpen == 1，点击一行切换
 */
public class DeviceListAdapter extends BaseListAdapter<AccessDevBean> {

    public DeviceListAdapter(Context context, List<AccessDevBean> devices) {
        super(context, devices, R.layout.item_shake_device);
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, final AccessDevBean item, int position) {
        holder.setText(R.id.shake_dev_name, item.getDevName()).setText(R.id.shake_dev_sn, item.getDevSn());
        ((CheckBox) holder.findView(R.id.shake_dev_check)).setChecked(item.getShakeOpen() == 1);
        // The listener is set on every bind, so a recycled row always toggles the bean now at its
        // position.
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value other than 1 becomes 1, and 1 becomes 0. For example, 1 becomes 0, and 0
                // or 2 becomes 1.
                item.setShakeOpen(item.getShakeOpen() == 1 ? 0 : 1);
                notifyDataSetChanged();
            }
        });
    }
}
