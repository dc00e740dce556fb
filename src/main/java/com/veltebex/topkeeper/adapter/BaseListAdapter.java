/*
 * Generic list adapter that serves items from the list passed in and builds each row as a
 * CommonViewHolder from one layout resource. getView gets or reuses the holder, then passes it,
 * the item and the position to the subclass's bindViewHolder, which fills in the row.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * android自定义通用适配器
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context     context;
	protected List<T>     items;
	protected LayoutInflater inflater;
	protected final int   layoutRes;

	public BaseListAdapter(Context context,List<T> objects,int layoutResId) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		// The caller's list is stored as given, so changes to it show up after
		// notifyDataSetChanged.
		items = objects;
		layoutRes = layoutResId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonViewHolder holder = createViewHolder(position, convertView,
				parent);
		bindViewHolder(holder, getItem(position), position);
		return holder.getView();
	}

	/**
	 * 创建一个ViewHolder
	 */
	private CommonViewHolder createViewHolder(int position, View convertView,
			ViewGroup parent)
	{
		return CommonViewHolder.get(context, convertView, parent, layoutRes,
				position);
	}// createViewHolder(int,View,ViewGroup) end

	public abstract void bindViewHolder(CommonViewHolder holder,
			T item,int position);//end of bindViewHolder(ViewHolder,T,int)

}
