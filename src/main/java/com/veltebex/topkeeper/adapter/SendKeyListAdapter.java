/*
 * Lists records of keys sent to other users and lets a long press on a row delete one on the
 * server and then locally. getView binds the receiver, limit and send time of each record and
 * attaches a long-click listener that opens a confirmation dialog. Confirming calls deleteRecord,
 * which looks up the device serial by MAC address for the current user, builds a DELETE command
 * and posts it. Only a response with ret 0 removes the record from the database and from the list
 * shown; every other outcome leaves both unchanged and shows a toast.
 */
package com.veltebex.topkeeper.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.SendKeyRecordBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.SendKeyRecordDao;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendKeyListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts as an empty list so a null argument to the constructor still gives a usable adapter;
     * a non-null list is used directly, so removals on delete change the caller's list too.
     */
    private ArrayList<SendKeyRecordBean> records = new ArrayList<>();
    private Activity activity;
    private String userName;

    public SendKeyListAdapter(Activity activity, ArrayList<SendKeyRecordBean> records) {
        if (records != null) {
            this.records = records;
        }
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Read once here; deleteRecord uses it to scope the device lookup to this user.
        userName = PreferenceUtils.getStringPreference("username");
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        // Standard convertView recycling: the child views are looked up once per inflated row and
        // kept in the tag.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_frag_contactslist, null);
            holder = new ContactViewHolder();
            holder.badgeView = (LinearLayout) convertView.findViewById(R.id.item_contact_badgeview);
            holder.nameView = (TextView) convertView.findViewById(R.id.frag_msg_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.frag_msg_time);
            holder.infoView = (TextView) convertView.findViewById(R.id.frag_msg_info);
            holder.imageView = (ImageView) convertView.findViewById(R.id.frag_img_msg);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final SendKeyRecordBean record = records.get(position);

        // The title joins the receiver and the description with two spaces; for example receiver
        // "R1" and description "D1" give "R1  D1". With no receiver the title is cleared so a
        // recycled row does not keep an old name.
        if (record.getReceiver() != null) {
            String showName = record.getReceiver();
            LogUtils.logInfo(record.toString());
            showName = showName + "  " + record.getDescription();
            holder.nameView.setText(showName);
        } else {
            holder.nameView.setText("");
        }

        String limitTime = record.getLimitTime();
        String createTime = record.getSendTime();
        // A null or empty limit time means the key never expires, and the row shows the "forever"
        // string instead of the prefix plus a time.
        if (limitTime != null && !limitTime.isEmpty()) {
            holder.infoView.setText(activity.getResources().getString(R.string.device_limit_limit) + limitTime);
        } else {
            holder.infoView.setText(R.string.device_limit_forever);
        }
        if (createTime != null && !createTime.isEmpty()) {
            holder.timeView.setText(createTime);
        } else {
            holder.timeView.setText("");
        }
        // A new listener is attached on every bind, so it always captures the record now at this
        // position, not the one a recycled row showed before.
        holder.badgeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.remind);
                builder.setMessage(R.string.remind_of_delete_send_key);
                builder.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes right after the request is started; the result arrives
                        // later through the HTTP callback.
                        deleteRecord(record);

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();

                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Builds a command object with client_id, resource "key", operation "DELETE" and a one-element
     * data array, then posts it to the commands URL. JSON errors while building are only printed,
     * with no message to the user.
     */
    private void deleteRecord(final SendKeyRecordBean record) {
        try {
            JSONObject commandsJsonObject = new JSONObject();
            commandsJsonObject.put("client_id", BaseApplication.getInstance().getClientId());
            commandsJsonObject.put("resource", "key");
            commandsJsonObject.put("operation", "DELETE");

            AccessDevDao accessDevDao = new AccessDevDao(activity.getApplicationContext());
            AccessDevBean accessDevBean = accessDevDao.findByMac(userName, record.getDevMac());

            // A device no longer stored here has no serial.
            JSONArray dataJsonArray = buildReceiverArray(record.getReceiver(), accessDevBean == null ? null : accessDevBean.getDevSn());
            // Without both a receiver and a serial nothing is sent: the request is skipped, only a
            // log line is written and the record stays in place.
            if (null == dataJsonArray) {
                LogUtils.logInfo("data == null");
            } else {
                commandsJsonObject.put("data", dataJsonArray);

                String url = ApiUrls.getCommandsUrl();
                HttpUtils.postRawContent(url, commandsJsonObject.toString(), new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Toast.makeText(BaseApplication.getInstance(), R.string.delete_send_key_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String content) {
                        try {
                            JSONObject result = new JSONObject(content);
                            // A missing ret counts as failure. ret 0 deletes locally, ret -1 asks
                            // the user to check the network, and any other code is appended to the
                            // failure text, so ret 5 shows the failure string followed by ":5".
                            if (!result.isNull("ret")) {
                                int resultCode = result.getInt("ret");
                                if (0 == resultCode) {
                                    //删除发送记录
                                    SendKeyRecordDao recordDao = new SendKeyRecordDao(BaseApplication.getInstance());
                                    recordDao.deleteSendKeyRecord(record);

                                    Toast.makeText(BaseApplication.getInstance(), R.string.delete_send_key_success, Toast.LENGTH_SHORT).show();
                                    // Changing the list and calling notifyDataSetChanged is done
                                    // through runOnUiThread, which puts both on the main thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // remove works by equality on the bean captured when
                                            // the row was bound, not by position, so rows that
                                            // moved in the meantime do not matter.
                                            records.remove(record);
                                            notifyDataSetChanged();
                                        }
                                    });
                                } else if (-1 == resultCode) {
                                    Toast.makeText(BaseApplication.getInstance(), R.string.check_network, Toast.LENGTH_SHORT).show();
                                } else {
                                    String text = BaseApplication.getInstance().getResources().getString(R.string.delete_send_key_failed) + ":" + resultCode;
                                    Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(BaseApplication.getInstance(), R.string.delete_send_key_failed, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(BaseApplication.getInstance(), R.string.delete_send_key_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null unless both arguments are non-null; otherwise an array holding one object with
     * comm_id 1, the receiver and the serial.
     */
    private JSONArray buildReceiverArray(String receiver, String devSn) throws JSONException {
        JSONArray dataJsonArray = null;
        if (null != receiver && null != devSn) {
            dataJsonArray = new JSONArray();

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("comm_id", 1);
            dataJsonObject.put("receiver", receiver);
            dataJsonObject.put("dev_sn", devSn);
            dataJsonArray.put(dataJsonObject);
        }
        return dataJsonArray;
    }

    class ContactViewHolder {
        LinearLayout badgeView;
        TextView nameView;
        TextView infoView;
        TextView timeView;
        ImageView imageView;
    }
}
