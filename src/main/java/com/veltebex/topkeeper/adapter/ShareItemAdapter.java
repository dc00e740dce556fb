/*
 * Fills a share screen with a fixed header row followed by one row for each share target, and
 * starts the right share call when a target's icon is tapped. Position 0 is always the header, so
 * every item position is one more than its index in the three parallel collections: labels, icons
 * by label, and platform names. The password, device serial, times and QR bitmap come in through
 * setters and are read when the tap happens, so they can be set after binding. For each platform
 * the action depends on whether the password is non-empty and whether a QR bitmap is present.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.ShareUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * 分享模块item列表适配器
 */
public class ShareItemAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Row labels in display order; each label is also the key into iconMap.
     */
    private List<String> shareKeys;

    private Map<String, Integer> iconMap;

    /**
     * Platform names matched to shareKeys by index and compared with the ShareUtils constants.
     */
    private List<String> shareValues;

    /**
     * null means no password has been obtained yet, and a tap only shows a toast; an empty string
     * is treated as a QR-only share.
     */
    private String tempPassword;

    private String deviceSn;

    private String startTime;

    private String endTime;

    private Bitmap qrBitmap;

    private String userName;

    public ShareItemAdapter(Context context, List<String> shareKeys, Map<String, Integer> iconMap, List<String> shareValues, String userName) {
        this.shareKeys = shareKeys;
        this.iconMap = iconMap;
        this.context = context;
        this.shareValues = shareValues;
        this.userName = userName;
    }

    public void setTempPassword(String tempPassword) {
        this.tempPassword = tempPassword;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setQrBitmap(Bitmap qrBitmap) {
        this.qrBitmap = qrBitmap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //对不同位置和类型的视图进行判断
        if (viewType == 0) {
            // viewType 0 comes from getItemViewType and only ever marks position 0.
            return new ShareHeadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_share_item_head, null));
        } else
            return new ShareItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_share_item, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Item rows read index position - 1, so position 3 shows shareKeys.get(2); every label
        // must be a key in iconMap, because a missing key yields null, which throws when unboxed
        // to int.
        if (!isHeaderPosition(position)) {
            ((ShareItemHolder) holder).getTextView().setText(shareKeys.get(position - 1));
            ((ShareItemHolder) holder).getImageView().setImageResource(iconMap.get(shareKeys.get(position - 1)));

            ((ShareItemHolder) holder).getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tempPassword == null) {
                        ToastUtils.showToastMessage(context, context.getResources().getString(R.string.temporary_password_not_obtained));
                    } else{
                        // position is captured when the row is bound and used when the tap
                        // happens.
                        String currentPlatform = shareValues.get(position - 1);
                        // WeChat: password only sends the visitor text, an empty password with a
                        // QR code sends the QR code, and having both opens a dialog to choose one.
                        // An empty password without a QR code does nothing.
                        if (currentPlatform.equals(ShareUtils.wechatPlatformName)) {
                            if (!TextUtils.isEmpty(tempPassword) && qrBitmap == null) {
                                ShareUtils.shareVisitorInfoWechat(deviceSn, tempPassword, startTime, endTime);
                            } else if (TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                ShareUtils.shareQrCodeWechat();
                            } else if (!TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                showShareDialog();
                            }
                        }
                        // QQ has the same three cases as WeChat, but the case with both sends the
                        // password together with the QR image and no dialog opens.
                        if (currentPlatform.equals(ShareUtils.qqPlatformName)) {
                            if (!TextUtils.isEmpty(tempPassword) && qrBitmap == null) {
                                ShareUtils.shareVisitorPasswordQq(deviceSn, tempPassword, userName);
                            } else if (TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                ShareUtils.shareQrCodeQq();
                            } else if (!TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                ShareUtils.shareVisitorPasswordQqWithQrImage(deviceSn, tempPassword, userName);
                            }
                        }
                        // SMS sends only text, so it needs a non-empty password and ignores the QR
                        // bitmap.
                        if (currentPlatform.equals(ShareUtils.smsPlatformName)) {
                            if (!TextUtils.isEmpty(tempPassword)) {
                                ShareUtils.shareVisitorInfoSms(deviceSn, tempPassword, startTime, endTime);
                            }
                        }
                        // WhatsApp: in the case with both, only shareTextWhatsApp with the user
                        // name is called, not the password call.
                        if (currentPlatform.equals(ShareUtils.whatsAppPlatformName)) {
                            if (!TextUtils.isEmpty(tempPassword) && qrBitmap == null) {
                                ShareUtils.shareVisitorInfoWhatsApp(deviceSn, tempPassword, startTime, endTime);
                            } else if (TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                ShareUtils.shareQrCodeWhatsApp();
                            } else if (!TextUtils.isEmpty(tempPassword) && qrBitmap != null) {
                                ShareUtils.shareTextWhatsApp(userName);
                            }
                        }
                    }
                }
            });
        } else {
            ((ShareHeadHolder) holder).getTextView().setText(context.getResources().getString(R.string.share_visitor_password));
        }
    }

    private class ShareItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public TextView getTextView() {
            return textView;
        }

        public ImageView getImageView() {
            return imageView;
        }

        private ImageView imageView;

        ShareItemHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_tv);
            imageView = (ImageView) itemView.findViewById(R.id.item_iv);
        }
    }

    private class ShareHeadHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public TextView getTextView() {
            return textView;
        }

        ShareHeadHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_tv);

        }
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return shareKeys.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    /**
     * Used only for WeChat when both a password and a QR code exist; which 0 and 1 follow the
     * order of the ways array, password first.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(context.getString(R.string.choose_content_to_share));
        String[] ways = new String[]{context.getString(R.string.password), context.getString(R.string.QR_code)};
        builder.setItems(ways, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ShareUtils.shareVisitorInfoWechat(deviceSn, tempPassword, startTime, endTime);
                        break;
                    case 1:
                        ShareUtils.shareQrCodeWechat();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }
}
