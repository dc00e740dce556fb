/*
 * Shows one row per device key with its name, a blacklist switch and call, remote, blacklist and
 * details buttons. The switch edits the blacklistSns list that the adapter shares with its creator
 * and mirrors each change to DMVPhoneModel, then updates the blacklist icon and shows a toast.
 * Button taps go through the row's view holder, which reads the row position from the button tag
 * and passes it to the registered ItemActionListener. Product types 15 and 16 hide the call
 * button.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.vphone.inter.DMVPhoneModel;

import java.util.List;

public class DevKeyAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<DevKeyBean> devKeys;
	/**
	 * Serial numbers of blacklisted devices. This is the same list object the caller passed in and
	 * the switch edits it in place, so the caller sees every change.
	 */
	private List<String> blacklistSns;
	private ItemActionListener listener;

	public DevKeyAdapter(Context context, List<DevKeyBean> devKeys,List<String> blacklistSns){
		super();
		this.context = context;
		this.devKeys = devKeys;
		inflater = LayoutInflater.from(this.context);
		this.blacklistSns = blacklistSns;
	}

	public void setItemActionListener(ItemActionListener listener){
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return devKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return devKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final DevKeyAdapter.ItemViewHolder viewHolder;
		// Rows are recycled: a new view gets a holder stored in its tag, and a reused view gets
		// its holder back from that tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.blacklist_item,
					null);
			viewHolder = new ItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (DevKeyAdapter.ItemViewHolder) convertView.getTag();
		}
		final DevKeyBean devKey = devKeys.get(position);

		// A null entry skips all binding.
		if (devKey != null) {
			viewHolder.titleText.setText(devKey.getDev_name());
			if (blacklistSns.contains(devKey.getDev_sn())){
				viewHolder.blacklistButton.setImageResource(R.drawable.disable_grey);
			}else {
				viewHolder.blacklistButton.setImageResource(R.drawable.disable_blue);
			}
			// The old listener is removed before setChecked. Otherwise, setting the state of a
			// recycled switch would fire the previous row's listener and add that device to the
			// blacklist or remove it.
			viewHolder.checkSwitch.setOnCheckedChangeListener(null);
			if(blacklistSns.contains(devKey.getDev_sn())){
				viewHolder.checkSwitch.setChecked(true);
			}else {
				viewHolder.checkSwitch.setChecked(false);
			}

			// Product types 15 and 16 hide the call button on every bind as well as when the
			// holder is built.
			if(AppConfig.productType==16||AppConfig.productType==15){
				viewHolder.callButton.setVisibility(View.GONE);
			}

			// Each button carries its row position in its tag. The holder's single click handler
			// reads it back, so a recycled holder reports the row it currently shows.
			viewHolder.callButton.setTag(position);
			viewHolder.remoteButton.setTag(position);
			viewHolder.blacklistButton.setTag(position);
			viewHolder.detailsButton.setTag(position);


			viewHolder.checkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// The contains check keeps the serial number from being added twice when
						// the switch is turned on again.
						if(!blacklistSns.contains(devKey.getDev_sn())){
							blacklistSns.add(devKey.getDev_sn());

						}
						// DMVPhoneModel is called even when the serial number was already in the
						// list.
						DMVPhoneModel.addAccountToBlackList(context, devKey.getDev_sn(),2);
						viewHolder.blacklistButton.setImageResource(R.drawable.disable_grey);
						ToastUtils.showToastMessage(context,devKey.getDev_name()+context.getResources().getString(R.string.join_blacklist));
					}else {
						if(blacklistSns.contains(devKey.getDev_sn())){
							blacklistSns.remove(devKey.getDev_sn());
						}
						DMVPhoneModel.removeAccountFromBlackList(context,devKey.getDev_sn());
						viewHolder.blacklistButton.setImageResource(R.drawable.disable_blue);
						ToastUtils.showToastMessage(context,devKey.getDev_name()+context.getResources().getString(R.string.remove_from_blacklist));
					}
				}
			});
		}
		return convertView;
	}

	public interface ItemActionListener{
		public void onCall(int position);
		public void onRemote(int position);
		public void onAddBlacklist(int position);
		public void onDetails(int position);
	}

	/**
	 * Finds the row's views once, loads one enlarge animation per row and handles clicks for all
	 * four buttons.
	 */
	class ItemViewHolder implements View.OnClickListener {
		public Switch checkSwitch;
		public TextView titleText;
		public ImageButton callButton,remoteButton,blacklistButton,detailsButton;
		private Animation animation;

		ItemViewHolder(View v){
			this.animation = AnimationUtils.loadAnimation(context, R.anim.enlargeanim);
			this.checkSwitch = (Switch) v.findViewById(R.id.checkbox_operate_data);
			this.titleText = (TextView) v.findViewById(R.id.text_title);
			this.callButton = (ImageButton) v.findViewById(R.id.iv_call);
			this.remoteButton = (ImageButton) v.findViewById(R.id.iv_remote);
			this.blacklistButton = (ImageButton) v.findViewById(R.id.iv_addblacklist);
			this.detailsButton = (ImageButton) v.findViewById(R.id.iv_details);
			this.callButton.setOnClickListener(this);
			if(AppConfig.productType==16||AppConfig.productType==15){
				this.callButton.setVisibility(View.GONE);
			}
			this.remoteButton.setOnClickListener(this);
			this.blacklistButton.setOnClickListener(this);
			this.detailsButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Each branch logs the tag, passes the position to the listener and plays the
			// animation. With no listener set, the tap does nothing, not even the animation.
			if(id==R.id.iv_call){
				LogUtils.logSequence("ItemViewHolder","getTag="+v.getTag());
				if(listener!=null){
					listener.onCall((Integer)v.getTag());
					callButton.startAnimation(animation);
				}
			}else if(id==R.id.iv_remote){
				LogUtils.logSequence("ItemViewHolder","getTag="+v.getTag());
				if(listener!=null){
					listener.onRemote((Integer)v.getTag());
					remoteButton.startAnimation(animation);
				}
			}else if(id==R.id.iv_addblacklist){
				LogUtils.logSequence("ItemViewHolder","getTag="+v.getTag());
				if(listener!=null){
					listener.onAddBlacklist((Integer)v.getTag());
					blacklistButton.startAnimation(animation);
				}
			}else if(id==R.id.iv_details){
				LogUtils.logSequence("ItemViewHolder","getTag="+v.getTag());
				if(listener!=null){
					// The details button starts its animation before calling the listener; the
					// other three start it after.
					detailsButton.startAnimation(animation);
					listener.onDetails((Integer)v.getTag());
				}
			}
		}
	}

}
