/*
 * Binds each message to one row, showing its send time and content. The text is copied straight
 * from the bean with no formatting.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.MessageBean;

import java.util.List;

/**
 * 与一个发送方的消息列表：时间和内容
 */
public class MessageAdapter extends BaseListAdapter<MessageBean> {

	public MessageAdapter(Context context, List<MessageBean> messages) {
		super(context, messages, R.layout.item_message);
	}

	@Override
	public void bindViewHolder(CommonViewHolder holder, MessageBean item, int position) {
		holder.setText(R.id.tv_msg_time, item.getSendTime());
		holder.setText(R.id.tv_msg_content, item.getContent());
	}
}
