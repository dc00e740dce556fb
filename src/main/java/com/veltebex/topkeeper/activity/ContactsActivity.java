/*
 * Shows the logged-in user's conversation partners as a list. Each row has the contact name, an
 * unread-count badge and a preview taken from one stored message. The list is rebuilt by creating
 * a new ContactAdapter, which queries MessageDao in its constructor. This happens in onCreate, in
 * onRestart, and whenever the TimerMsgReceiver.MSG_REC_Extra broadcast arrives while the activity
 * is started. Tapping a row marks that contact's messages read and opens MsgActivity;
 * long-pressing marks them read and asks before deleting the contact from both the database and
 * the list.
 */
package com.veltebex.topkeeper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.database.MessageDao;
import com.veltebex.topkeeper.bean.MessageBean;
import com.veltebex.topkeeper.fragment.MsgActivity;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.veltebex.topkeeper.view.UnreadBadgeView;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity {

	/**
	 * Kept so the receiver and the adapters can use the activity as their Context from inner
	 * classes.
	 */
	private Activity activity;
	private ListView contactsList;
	private ContactAdapter adapter;
	public TitleBar titleBar;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		activity = this;
		contactsList = (ListView) findViewById(R.id.frag_contacts_list);
		titleBar = (TitleBar) findViewById(R.id.title_bar);

		adapter = new ContactAdapter(activity);
		contactsList.setAdapter(adapter);

		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Registration is paired with onStop, so broadcasts are received only between start and stop;
	 * the list is re-queried on restart.
	 */
	protected void onStart() {
		super.onStart();
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new adapter reloads contacts, unread counts and previews that may have changed while
		// the screen was stopped, for example after messages were read in MsgActivity.
		adapter = new ContactAdapter(activity);
		contactsList.setAdapter(adapter);
	}
	
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
	
	 /**
	  * Anonymous inner receiver, registered in onStart with the filter declared below and
	  * unregistered in onStop.
	  */
	 private BroadcastReceiver receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            LogUtils.logInfo("contacts: " + action);
	            // 当接收到新消息时，更新好友列表
	            if(action.equalsIgnoreCase(TimerMsgReceiver.MSG_REC_Extra)) {
	            	contactsList = (ListView) findViewById(R.id.frag_contacts_list);
	                // A new adapter re-runs the database query, so the list picks up the new
	                // sender and the new badge counts.
	                adapter = new ContactAdapter(activity);
	                contactsList.setAdapter(adapter);
	            }
	        }
	    };
	
	/**
	 * Matches only the new-message action, so every broadcast delivered through this registration
	 * passes the equalsIgnoreCase check in onReceive.
	 */
	private IntentFilter filter = new IntentFilter(TimerMsgReceiver.MSG_REC_Extra);
	
	 /**
	  * Static nested adapter, so it holds the activity in its own field instead of through an
	  * outer-class reference.
	  */
	 private static class ContactAdapter extends BaseAdapter {

	        private MessageDao messageDao;
	        /**
	         * Static, so it is shared by all ContactAdapter instances; each constructor replaces
	         * it with a fresh list, and row handlers read whichever list was created last.
	         */
	        private static ArrayList<String> contacts;
	        private Activity activity;
	        private LayoutInflater inflater;
	        private String username;

	        public ContactAdapter(Activity activity) {
	            this.activity = activity;
	            contacts = new ArrayList<>();
	            messageDao = new MessageDao(activity.getApplicationContext());
	            // Contacts and message previews are scoped to the username stored in preferences.
	            username = PreferenceUtils.getStringPreference("username");
	            // 查询数据库
	            List<String> temp = messageDao.queryContacts(username); 
	            // A query with no results leaves the list empty, so getCount returns 0 and no rows
	            // are drawn.
	            if(!temp.isEmpty()) {
	                contacts.addAll(temp);
	            }
	            inflater = LayoutInflater.from(activity);
	        }

	        @Override
	        public int getCount() {
	            return contacts.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            return contacts.get(position);
	        }

	        @Override
	        public long getItemId(int position) {
	            // Ids are plain positions, so they shift when a contact is deleted.
	            return position;
	        }

			@Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            final ViewHolder holder;
	            // View-holder pattern: the row is inflated and its child views are looked up once
	            // and cached in the tag; recycled rows reuse the cached holder.
	            if(convertView == null) {
	                convertView = inflater.inflate(R.layout.item_frag_contactslist, null);
	                holder = new ViewHolder();
					holder.badgeLayout = (LinearLayout) convertView.findViewById(R.id.item_contact_badgeview);
	                holder.nameView = (TextView) convertView.findViewById(R.id.frag_msg_name);
	                holder.timeView = (TextView) convertView.findViewById(R.id.frag_msg_time);
	                holder.infoView = (TextView) convertView.findViewById(R.id.frag_msg_info);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            if(contacts != null) {
	                String value = contacts.get(position);
	                if(value != null) {
	                    holder.nameView.setText(value);
	                    // Each bind asks the database for the unread count. A count of 3 shows a
	                    // badge reading "3"; a count of 0 hides any badge this recycled row still
	                    // carries from an earlier contact.
	                    if(messageDao.countUnread(value) != 0)
	                    {
	                    	int count = messageDao.countUnread(value);
	                 		View badgeView = holder.badgeLayout.findViewById(R.id.item_contact_badgeview);
	                             // The holder keeps its row's badge; the click handlers below hide that one.
	                             holder.badge = new UnreadBadgeView(activity, badgeView);
	                            holder.badge.setText(Integer.toString(count));
	                            holder.badge.setBadgeMargin(30);
	                    		holder.badge.show();
	                    		holder.badge.setOnClickListener(new View.OnClickListener()
	            				{
	            					public void onClick(View v)
	            					{
	            						holder.badge.hide();
	            						
	            					}
	            				});
	                    } else if (holder.badge != null) {
	                    	holder.badge.hide();
	                    }
	                    
	                    // Only the first message returned supplies the preview text and time; if
	                    // none are returned, these two views keep whatever they already showed.
	                    List<MessageBean> list = messageDao.queryMessages(username, value);
	                    if(list.size() > 0) {
	                        MessageBean bean = list.get(0);
	                        holder.infoView.setText(bean.getContent());
	                        holder.timeView.setText(bean.getSendTime());
	                    }
	                }
	            }
	            // Listeners are set again on every bind so they capture this call's position and
	            // holder, not those of the contact the recycled row showed before.
	            holder.badgeLayout.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    final String sender = contacts.get(position);
	                    // 将该联系人的所有消息都变成已读状态
	                    messageDao.markAsRead(sender);
	                    // badge stays null until this row has been bound to a contact with unread messages.
	                    if(holder.badge != null)
	                    	holder.badge.hide();
	                    // 启动单独聊天界面
	                    Intent intent = new Intent(activity, MsgActivity.class);
	                    intent.putExtra("sender", sender);
	                    activity.startActivity(intent);
	                }
	            });
	            // 长点事件
				holder.badgeLayout.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						final String sender = contacts.get(position);
	                    // 将该联系人的所有消息都变成已读状态
	                    messageDao.markAsRead(sender);
	                    if(holder.badge != null)
	                    	holder.badge.hide();
	                    
	                    // 确认是否删除该联系人
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.remind);
						builder.setMessage(R.string.remind_of_delete_the_contact);
						builder.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses the position captured at bind time. The database entry is
								// deleted first, then the in-memory entry, then
								// notifyDataSetChanged makes the ListView rebind rows with their
								// shifted positions.
								messageDao.deleteContact(username, contacts.get(position));
								contacts.remove(position);
								notifyDataSetChanged();
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
						// Returning true consumes the long press, so the click listener does not
						// also fire.
						return true;
					}
				});
	            return convertView;
	        }

	        /**
	         * One per row view, attached with setTag so getView can reuse the row's child views
	         * and its current badge.
	         */
	        class ViewHolder {
	        	LinearLayout  badgeLayout;
	            TextView nameView;
	            TextView timeView;
	            TextView infoView;
	            UnreadBadgeView badge;
	        }
	    }
	 
}
