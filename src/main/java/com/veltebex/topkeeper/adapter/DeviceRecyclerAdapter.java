/*
 * Shows a RecyclerView list whose rows can be either of two device bean types, reporting taps back
 * through a listener. onBindViewHolder picks the label text and icon by the runtime type of each
 * item and stores the item as the tag of the row and of its explain icon. The holder's click
 * handler reads that tag back and forwards it, so the listener receives the bound item without an
 * index lookup. The listener is optional and may be set or replaced at any time, since clicks read
 * the field when they happen.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.utils.LogUtils;

import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Holds AccessDevBean and DevKeyBean instances side by side; an item of any other type is
     * counted but its row is left with whatever a recycled holder last showed.
     */
    private List<Object> items;
    private DeviceItemListener listener = null;

    //返回的东西自己选择
    public interface DeviceItemListener{
        void onItemClick(View v, Object object, ImageView iconView, TextView nameView, TextView snView);
        void onExplainClick(Object item);
    }

    public DeviceRecyclerAdapter(Context ctx, List<Object> objList){
        context = ctx;
        items = objList;
    }

    public void setOnItemClickListener(DeviceItemListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(context).inflate(R.layout.recyclerview_device_list_item, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder deviceHolder = (DeviceViewHolder)holder;
        // Both branches follow the same rule: show the name with the serial beneath, or, when the
        // name is null or empty, show the serial on both lines. If both are null or empty, the
        // text views are not touched.
        if (items.get(position) instanceof AccessDevBean) {
            final AccessDevBean devBean = (AccessDevBean) items.get(position);
            if (devBean != null && devBean.getDevName() != null && devBean.getDevName().length() > 0) {
                deviceHolder.nameView.setText(devBean.getDevName());
                deviceHolder.snView.setText(devBean.getDevSn());
            } else if (devBean != null && devBean.getDevSn() != null && devBean.getDevSn().length() > 0) {
                deviceHolder.nameView.setText(devBean.getDevSn());
                deviceHolder.snView.setText(devBean.getDevSn());
            }
            // The icon resource is the only visual difference between the two item types.
            deviceHolder.iconView.setImageResource(R.drawable.yoho_device2_grey);

            // These tags are the only link from a click back to the item; onClick reads them
            // instead of using the adapter position.
            deviceHolder.itemView.setTag(devBean);
            deviceHolder.explainView.setTag(devBean);
        } else if (items.get(position) instanceof DevKeyBean) {
            final DevKeyBean keyBean = (DevKeyBean) items.get(position);
            if (keyBean != null && keyBean.getDev_name() != null && keyBean.getDev_name().length() > 0) {
                deviceHolder.nameView.setText(keyBean.getDev_name());
                deviceHolder.snView.setText(keyBean.getDev_sn());
            } else if (keyBean != null && keyBean.getDev_sn() != null && keyBean.getDev_sn().length() > 0) {
                deviceHolder.nameView.setText(keyBean.getDev_sn());
                deviceHolder.snView.setText(keyBean.getDev_sn());
            }
            deviceHolder.iconView.setImageResource(R.drawable.yoho_device_grey);

            deviceHolder.itemView.setTag(keyBean);
            deviceHolder.explainView.setTag(keyBean);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PercentRelativeLayout container;
        TextView nameView;
        TextView snView;
        ImageView iconView;
        ImageView explainView;

        DeviceViewHolder(View view){
            super(view);
            container = (PercentRelativeLayout) view.findViewById(R.id.recyclerview_device_list_item);
            nameView = (TextView)view.findViewById(R.id.tv_item_title);
            snView = (TextView)view.findViewById(R.id.tv_item_content);
            iconView = (ImageView)view.findViewById(R.id.iv_item);
            explainView = (ImageView)view.findViewById(R.id.iv_item_explain);

            // Both clickable views share this holder as listener, and onClick tells them apart by
            // view id.
            container.setOnClickListener(this);
            explainView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.recyclerview_device_list_item:
                    LogUtils.logSequence("ItemViewHolder", "getTag=" + view.getTag());
                    if(listener != null) {
                        // The clicked view's tag is passed on as the item, together with this
                        // holder's icon and text views.
                        listener.onItemClick(view,view.getTag(),iconView,nameView,snView);
                    }
                    break;
                case R.id.iv_item_explain:
                    LogUtils.logSequence("ItemViewHolder", "getTag=" + view.getTag());
                    if(listener != null) {
                        listener.onExplainClick(view.getTag());
                    }
                    break;
            }
        }
    }
}
