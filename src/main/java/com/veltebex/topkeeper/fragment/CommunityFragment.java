/*
 * Builds the community home screen: an ad banner, a grid of eight feature shortcuts and a box for
 * dialling a SIP number. onCreateView inflates the layout, binds views, fills the default banner
 * bitmaps and grid titles, wires the call button, and then requests ad data for the stored client
 * id. The reply either switches the banner to remote image URLs or falls back to the four bundled
 * bitmaps on a failed request, a non-ok reply, empty data, malformed JSON or no image links. Grid
 * titles, icons and click targets are matched to each other by position.
 */
package com.veltebex.topkeeper.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.Act_DoorList;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.activity.Act_Notice;
import com.veltebex.topkeeper.activity.Act_OpenRecord;
import com.veltebex.topkeeper.activity.Act_Setting;
import com.veltebex.topkeeper.activity.Act_VisitorPass;
import com.veltebex.topkeeper.activity.ContactsActivity;
import com.veltebex.topkeeper.activity.DmCallOutgoingActivity;
import com.veltebex.topkeeper.adapter.BaseListAdapter;
import com.veltebex.topkeeper.adapter.CommonViewHolder;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.ViewPagerBarnner;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;

public class CommunityFragment extends BaseFragment {

    /**
     * Tag passed to every sequence log call in this fragment.
     */
    private String logTag = "CommunityFragment";

    private GridView gridView;
    private ViewPagerBarnner banner;

    private EditText callSipInput;
    private Button callButton;

    /**
     * Bundled fallback images decoded in initData; set to null once the banner is driven by remote
     * URLs.
     */
    private List<Bitmap> bannerBitmaps;
    /**
     * Ad image URLs gathered from the reply in reply order; the banner switches to URLs only when
     * this list is not empty.
     */
    private List<String> bannerUrls;

    /**
     * Grid labels: created empty in bindViews and filled in initData, so bindViews has to run
     * first.
     */
    private ArrayList<String> titles;
    /**
     * Must keep the same length and order as titles built in initData. bindViewHolder indexes both arrays
     * by position, and onItemClick maps the same positions, so all three change together.
     */
    private int[] iconIds = {
            R.drawable.main_pwd_open_door, R.drawable.main_notice,
            R.drawable.main_contact_property, R.drawable.main_door_voice,
            R.drawable.main_open_record,
            R.drawable.main_record, R.drawable.yoho_setting,
            R.drawable.main_more};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited rootView field, which is also what this method returns.
        rootView = inflater.inflate(R.layout.frag_community, container, false);
        // Order matters: bindViews finds the views and creates titles, which initData and
        // initCallButton use, and initData creates bannerBitmaps and bannerUrls, which the HTTP
        // callbacks read.
        bindViews(rootView);
        initData();
        initCallButton();

        // The stored client id is sent with the ad request and logged first.
        String clientId = PreferenceUtils.getStringPreferenceInContext("client_id", getActivity());
        LogUtils.logSequence(logTag, "clientId=" + clientId);

        HttpUtils.fetchPlayInfo(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                LogUtils.logSequence(logTag, "获取数据失败，e=" + e);
                // A failed request leaves the banner on the bundled bitmaps.
                banner.setBitmaps(CommunityFragment.this.bannerBitmaps);
            }

            @Override
            public void onResponse(String result) {
                try {
                    LogUtils.logSequence(logTag, "result=" + result);

                    JSONObject reply = new JSONObject(result);
                    String msg = reply.optString("msg");
                    // Any msg other than ok, a missing msg included, means no ads and keeps the
                    // default images.
                    if (!msg.equals("ok")) {
                        // 获取广告数据失败，使用默认图片
                        banner.setBitmaps(bannerBitmaps);
                    } else {
                        JSONObject data = reply.optJSONObject("data");
                        // A missing data object and an empty one are both treated as no ads.
                        if (data == null || data.length() == 0) {
                            banner.setBitmaps(bannerBitmaps);
                        } else {
                            // getJSONArray throws when advertisement_list is absent, which lands
                            // in the catch below and shows the defaults.
                            JSONArray adList = data.getJSONArray("advertisement_list");
                            for (int i = 0; i < adList.length(); i++) {
                                // An ad can carry several links; an ad with no image_link_list or
                                // an empty one adds nothing. For two ads with links [a, b] and [],
                                // the URL list becomes [a, b].
                                JSONArray imageLinks = adList.getJSONObject(i).optJSONArray("image_link_list");
                                if (imageLinks == null || imageLinks.length() == 0) {
                                    continue;
                                }

                                for (int index = 0; index < imageLinks.length(); index++) {
                                    String imageUrl = imageLinks.getString(index);
                                    bannerUrls.add(imageUrl);
                                    LogUtils.logSequence(logTag, "image_link_list=" + imageUrl);
                                }
                            }
                            // Ads can exist while all their link lists are empty, so the number of
                            // collected URLs, not the number of ads, decides which source the
                            // banner uses.
                            if (bannerUrls.size() == 0) {
                                banner.setBitmaps(bannerBitmaps);
                            } else {
                                // Drops the bundled bitmaps once the banner switches to URLs.
                                bannerBitmaps = null;
                                banner.setImageUrls(bannerUrls);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a required key missing, falls back to the bundled images.
                    banner.setBitmaps(bannerBitmaps);
                    e.printStackTrace();
                }
            }

        }, clientId);
        return rootView;
    }


    /**
     * Looks up the call input, call button, banner and grid in the inflated layout and creates the
     * empty titles list.
     */
    private void bindViews(View v) {
        callSipInput = (EditText) v.findViewById(R.id.et_callsip);
        callButton = (Button) v.findViewById(R.id.bt_callout);

        banner = (ViewPagerBarnner) v.findViewById(R.id.vpb);
        gridView = (GridView) v.findViewById(R.id.gv_main);
        titles = new ArrayList<String>();
    }


    /**
     * Decodes four bundled banner images as defaults, adds eight localized titles in grid order,
     * then attaches the adapter and the click handler, which both depend on that order.
     */
    private void initData() {
        bannerBitmaps = new ArrayList<Bitmap>();
        bannerUrls = new ArrayList<String>();
        bannerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.banner1));
        bannerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.banner2));
        bannerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.banner3));
        bannerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.banner4));

        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.authorize_visitor));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.community_message));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.contact_tenement));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.door_video));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.open_record));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.system_messages));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.setting));
        titles.add(AppConfig.getString(getActivity().getApplicationContext(), R.string.community_more));

        BaseListAdapter<String> adapter = new BaseListAdapter<String>(getActivity(), titles, R.layout.item_gridview_main) {
            @Override
            public void bindViewHolder(CommonViewHolder holder, String item,
                          int position) {
                // The label comes from titles and the icon from iconIds at the same position, so
                // position 0 shows the visitor entry with the password-door icon.
                holder.setText(R.id.tv_item, titles.get(position));
                holder.setBackgroundResource(R.id.iv_item, iconIds[position]);
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow the order in which titles were added: position 3 is the door
                // video entry and opens the door list, while positions 2 and 7 only show a toast
                // and open nothing.
                switch (position) {
                    case 0:
                        openActivity(Act_VisitorPass.class);
                        break;
                    case 1:
                        openActivity(Act_Notice.class);
                        break;
                    case 2:
                        ToastUtils.showToastResource(getContext(), R.string.no_property_info);
                        break;
                    case 3:
                        openActivity(Act_DoorList.class);
                        break;
                    case 4:
                        openActivity(Act_OpenRecord.class);
                        break;
                    case 5:
                        openActivity(ContactsActivity.class);
                        break;
                    case 6:
                        openActivity(Act_Setting.class);
                        break;
                    case 7:
                        ToastUtils.showToastResource(getContext(), R.string.open_yet);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    private void initCallButton() {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sipNumber = callSipInput.getText().toString().trim();
                // Builds a SIP URI from the trimmed input and the configured server: input 1001
                // with host h and port 5060 gives sip:1001@h:5060.
                String callTargetAddr = "sip:" + sipNumber + "@" + ApiUrls.serverIp + ":" + ApiUrls.serverPort;
                // The outgoing-call screen opens only when LinphoneManager returns a call object;
                // a null result keeps the user on this screen. The stored username is passed as
                // the second argument.
                if (LinphoneManager.getInstance().newOutgoingCall(callTargetAddr, PreferenceUtils.getStringPreference("username")) != null) {
                    openActivity(DmCallOutgoingActivity.class);
                }
            }
        });

    }

}
