/*
 * Shows a visitor pass (temporary password, QR code image and validity dates) and offers it for
 * sharing through a grid of social and message targets. initData reads the pass from the launching
 * intent's extras, using one of two key sets chosen by the "fromFlutter" flag. When a QR bitmap is
 * present it also writes a PNG copy to external storage. The same values are then handed to
 * ShareItemAdapter, and copyLink puts the link, or the password when there is no link, on the
 * clipboard.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.ShareItemAdapter;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.database.RoomDao;
import com.veltebex.topkeeper.utils.ClipboardHelper;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ShareUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Act_Share extends BaseActivity implements View.OnClickListener {
    public RecyclerView recyclerView;
    public TextView tvPwd;
    public TitleBar titleBar;
    public Button copyButton;
    public ImageView qrImage;

    /**
     * pwd and link are filled by initData and later read by copyLink, so copying only works after
     * initData has run with non-null extras.
     */
    private String pwd, userName, link;
    private RoomDao roomDao;
    private AccessDevDao accessDevDao;
    private CallManager devKeyDao;
    private ShareItemAdapter adapter;
    private GridLayoutManager layoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share);

        initViews();
        initData();
    }


    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_share);
        tvPwd = (TextView) findViewById(R.id.tv_visitor_pwd);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        copyButton = (Button) findViewById(R.id.btn_copy_link);
        qrImage = (ImageView) findViewById(R.id.iv_qrcode_image);
        titleBar.setTitle(getString(R.string.visitor_pass));
        titleBar.setLeftImageResource(R.drawable.yoho_close);
        titleBar.setLeftLayoutClickListener(this);
        titleBar.setBackgroundColor(Color.parseColor("#00000000"));
        copyButton.setOnClickListener(this);
    }


    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the screen keeps its bare layout and no adapter is set, so the share grid
        // stays empty.
        if (bundle == null) {
            return;
        }


        // When true, the pass uses camelCase keys and the QR arrives as a Base64 string; otherwise
        // it uses snake_case keys and the QR arrives as a ready Bitmap extra.
        boolean fromFlutter = bundle.getBoolean("fromFlutter");
        String start_date;
        String end_date;
        Bitmap bitmap;

        if (fromFlutter) {
            pwd = bundle.getString("tempPwd");
            LogUtils.logInfo("pwd ***");
            start_date = bundle.getString("startDate");
            end_date = bundle.getString("endDate");
            String qrCode = bundle.getString("qrCode");
            if (qrCode != null) {
                // trim() removes surrounding whitespace before Base64 decoding; a missing qrCode
                // leaves bitmap null, which hides the QR view and skips the file step below.
                byte[] decode = Base64.decode(qrCode.trim(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            } else {
                bitmap = null;
            }
        } else {
            pwd = bundle.getString("pwd");
            start_date = bundle.getString("start_date");
            end_date = bundle.getString("end_date");
            bitmap = intent.getParcelableExtra("bitmap");
        }

        String authName = bundle.getString("authName");
        link = bundle.getString("link");

        // The password view is only made visible and filled when a non-empty password arrived.
        if (!TextUtils.isEmpty(pwd)) {
            tvPwd.setVisibility(View.VISIBLE);
            tvPwd.setText(pwd);
        }

        if (bitmap != null) {
            qrImage.setVisibility(View.VISIBLE);
            qrImage.setImageBitmap(bitmap);
            //将二维码图片保存为临时文件
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoBytes = baos.toByteArray();
            // The copy is only written when external storage is mounted; otherwise there is no
            // file, but the image still shows on screen.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/veltebexQRPhoto");
                // If the path exists as a plain file it is deleted and recreated as a directory;
                // otherwise mkdir either creates the directory or does nothing because it already
                // exists.
                if (!file.isFile()) {
                    file.mkdir();
                } else {
                    file.delete();
                    file.mkdir();
                }
                // Each visit writes to the same fixed name, so an earlier QR image is overwritten.
                File pngFile = new File(file, "qrPhoto.png");
                try {
                    FileOutputStream fos = new FileOutputStream(pngFile);
                    fos.write(photoBytes, 0, photoBytes.length);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        userName = PreferenceUtils.getStringPreference("username");
        roomDao = RoomDao.getInstance(getApplication());
        accessDevDao = new AccessDevDao(getApplication());
        devKeyDao = new CallManager(getApplication());


        // itemsList (labels), iconMap (label to drawable) and name (platform names) are built in
        // the same order, so the label at each index pairs with the platform name at that index.
        List<String> itemsList = new ArrayList<>();
        final Map<String, Integer> iconMap = new HashMap<>();
        List<String> name = new ArrayList<>();
        // SMS is offered only when there is a password to send, which gives four targets instead
        // of three.
        if (!TextUtils.isEmpty(pwd)) {
            itemsList.add(getString(R.string.wechat_friends));
            itemsList.add("QQ");
            itemsList.add(getString(R.string.message));
            itemsList.add("WhatsApp");
            iconMap.put(getString(R.string.wechat_friends), R.drawable.ssdk_oks_classic_wechat);
            iconMap.put("QQ", R.drawable.ssdk_oks_classic_qq);
            iconMap.put(getString(R.string.message), R.drawable.ssdk_oks_classic_shortmessage);
            iconMap.put("WhatsApp", R.drawable.ssdk_oks_classic_whatsapp);
            name.add(ShareUtils.wechatPlatformName);
            name.add(ShareUtils.qqPlatformName);
            name.add(ShareUtils.smsPlatformName);
            name.add(ShareUtils.whatsAppPlatformName);
        } else {
            itemsList.add(getString(R.string.wechat_friends));
            itemsList.add("QQ");
            itemsList.add("WhatsApp");
            iconMap.put(getString(R.string.wechat_friends), R.drawable.ssdk_oks_classic_wechat);
            iconMap.put("QQ", R.drawable.ssdk_oks_classic_qq);
            iconMap.put("WhatsApp", R.drawable.ssdk_oks_classic_whatsapp);
            name.add(ShareUtils.wechatPlatformName);
            name.add(ShareUtils.qqPlatformName);
            name.add(ShareUtils.whatsAppPlatformName);
        }

        // Every pass detail goes to the adapter, so each share target has the password, serial,
        // dates and QR image available.
        adapter = new ShareItemAdapter(this, itemsList, iconMap, name, link);
        adapter.setTempPassword(pwd);
        adapter.setDeviceSn(authName);
        adapter.setStartTime(start_date);
        adapter.setEndTime(end_date);
        adapter.setQrBitmap(bitmap);
        recyclerView.setAdapter(adapter);
        layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header row spans all 4 columns and each share item takes 1, so four targets
                // fit in a row under a full-width header.
                return adapter.isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;

            case R.id.btn_copy_link:
                copyLink();
                break;
        }
    }

    /**
     * Clears the clipboard first so that the check below only finds the text copied here.
     */
    private void copyLink() {
        ClipboardHelper.getInstance().clearClip();
        ClipboardHelper.getInstance().copyText("link", TextUtils.isEmpty(link) ? pwd : link);
        // The success toast appears only when the clipboard now holds the copied text; otherwise
        // nothing is shown.
        if (ClipboardHelper.getInstance().getClipTexts().contains(TextUtils.isEmpty(link) ? pwd : link)) {
            Toast.makeText(Act_Share.this, getString(R.string.copy_successfully), Toast.LENGTH_SHORT).show();
        }
    }
}
