/*
 * Pushes a list of card numbers to one access device in batches, then reports to a server and asks
 * it for the next list, repeating until the server sends none. The launching intent's "data"
 * bundle supplies the cards, the device serial, the command status and a timestamp, and the device
 * record is loaded from the local DAO by user name and serial. syncBatch hands up to 59 cards to
 * the SDK, and each result becomes a Handler message, so handleMessage chooses the next step: the
 * next batch, a retry, the server report or an error. A fetched list replaces cardList, lastTime
 * and cmdStatus, and startSync runs a new round.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.CardApi;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that SDK and HTTP callbacks reach the UI only through messages
 * handled in handleMessage.
 */
public class SerialCardManageActivity extends BaseActivity implements Handler.Callback {

    private String userName;
    private ListView cardListView = null;
    private AccessDevBean accessDev = null;

    /**
     * Timestamp and status sent with the server report; fetchServerCardList replaces both with the
     * values from the latest fetch.
     */
    private String lastTime = null;
    private String cmdStatus = null;
    private String devSn = null;

    private Button syncButton = null;
    private TextView syncStateText = null;
    private ProgressBar syncProgressBar = null;

    /**
     * Cards of the current round; every batch is a subList view into it, and a fetch swaps in a
     * new list rather than changing this one.
     */
    private ArrayList<String> cardList = null;

    //synchronize complete
    private static final int SYNCH_COMPLETE = 0;
    private static final int SYNCH_ERROR = 1;
    private static final int GET_CARD_FINISHED=2;
    private static final int UPDATE_SERVER_CARDLIST=3;
    private static final int START_SYNC=4;
    /**
     * Static, so consecutive code-48 results are counted across instances; the callback sets it
     * back to 0 on every outcome except a retry.
     */
    private static int retryCount=0;

    /**
     * Built during construction, so messages run on the looper of the thread that creates the
     * activity, the same thread that owns the views.
     */
    private  Handler handler=new Handler(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_card_serial_manager);
        initTitleBar();
        initViews();
    }

    private void initTitleBar() {


        ImageButton back=(ImageButton)findViewById(R.id.ib_frag_back_img);
        TextView title= (TextView) findViewById(R.id.ib_frag_title);
        ImageButton add =(ImageButton)findViewById(R.id.ib_activity_scan_add);
        title.setText(R.string.card_manage_batch_manage);
        back.setVisibility(View.VISIBLE);
        add.setVisibility(View.INVISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void initViews(){
        cardListView=(ListView)findViewById(R.id.list_card_view);
        syncProgressBar=(ProgressBar)findViewById(R.id.sync_proBar);
        syncStateText=(TextView)findViewById(R.id.tv_sync_state);
        syncButton=(Button)findViewById(R.id.bt_serial_start);

        Intent fromIntent=getIntent();
        // The extras must hold a "data" bundle: getString is called on it with no null check.
        Bundle bundle=fromIntent.getBundleExtra("data");
        lastTime=bundle.getString("last_time");
        cmdStatus=bundle.getString("cmd_status");
        cardList=bundle.getStringArrayList("cardData");
        devSn=bundle.getString("devSn");

        AccessDevDao dao=new AccessDevDao(this);
        userName= PreferenceUtils.getStringPreference("username");
        accessDev=dao.findDevice(userName, devSn);

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.serialcard_list,
                R.id.serialcard_textView, cardList);
        cardListView.setAdapter(adapter);
        // The progress bar's maximum is the card count, so updateProgress can pass card indexes to
        // it directly.
        if(cardList!=null && cardList.size()>0)
        {
            syncProgressBar.setMax(cardList.size());
            updateProgress(0);
        }

    }

    public void syncDataStart(View view){
        // An empty list has nothing to sync: only the toast shows.
        if(cardList.size()<=0){
            Toast.makeText(this,R.string.card_manage_batch_sync_finished,Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> firstCardList;

        // Batches hold at most 59 cards; 59 is also the step that the success path adds to the
        // start index.
        if(cardList.size()>59){
            firstCardList=cardList.subList(0,59);
        }else {
            firstCardList=cardList.subList(0,cardList.size());
        }

        syncButton.setText(R.string.card_manage_batch_synchronizing);
        syncButton.setClickable(false);

        syncBatch(0,firstCardList);
    }

    // Sends one batch of up to 59 cards; result code 48 retries the same batch up to 10 times
    public  void syncBatch(final int startIndex,List<String>  batch){

        // Results come back through messages, with the next start index or the error code in
        // msg.obj.
        DeviceCommander.CommandCallback callback=new DeviceCommander.CommandCallback() {
            @Override
            public void onResult(int resultCode, Bundle bundle) {
                if (resultCode==0){
                    Message msg=new Message();
                    msg.what=SYNCH_COMPLETE;
                    // Success moves on by a full batch even if the last batch was shorter;
                    // handleMessage treats any index at or past the list size as finished.
                    msg.obj=(startIndex+59);
                    handler.sendMessage(msg);

                }else if(resultCode==48){
                    // Code 48 sends the same start index again, so the same batch is resent; a
                    // tenth 48 in a row is reported as an error.
                    retryCount++;
                    if(retryCount<10) {
                        Message msg = new Message();
                        msg.what = SYNCH_COMPLETE;
                        msg.obj =startIndex;
                        handler.sendMessage(msg);
                        return;
                    }else{
                        Message msg=new Message();
                        msg.what=SYNCH_ERROR;
                        msg.obj=resultCode;
                        handler.sendMessage(msg);
                    }
                }else{
                    Message msg=new Message();
                    msg.what=SYNCH_ERROR;
                    msg.obj=resultCode;
                    handler.sendMessage(msg);
                    LogUtils.logInfo(" SerialCardManager Result"+resultCode);
                }
                // Skipped by the retry return, so the count grows only across consecutive 48
                // results.
                retryCount=0;
            }
        };

        // The "add" status uses the sendCards overload with the extra true argument; any other
        // status uses the four-argument one.
        if(cmdStatus.equals("add")){
            KeyConfigRequest.sendCards(this, AccessDevConverter.toSdkDevice(accessDev),batch, callback, true);

        }else {
            KeyConfigRequest.sendCards(this, AccessDevConverter.toSdkDevice(accessDev),batch, callback);
        }

    }

    @Override
    public boolean handleMessage(Message msg ) {
        switch (msg.what){
            case SYNCH_COMPLETE:
                // For 130 cards, successes give 59, 118 and then 177, which is at least 130, so
                // the third success ends the round.
                int  next=(int)msg.obj;
                if(next>=cardList.size()){
                    syncButton.setText(R.string.card_manage_batch_sync_finished);
                    updateProgress(cardList.size());
                    updateServerCardList();
                }else{
                    updateProgress(next);
                    LogUtils.logInfo("********************next:*********"+next+"cardSize:"+cardList.size());
                    List<String> newCards;
                    // From 118 with 130 cards, 177 exceeds 130, so the final batch is subList(118,
                    // 130), 12 cards.
                    if((next+59)<=cardList.size()){
                        newCards=cardList.subList(next,(next+59));
                    }else {
                        newCards=cardList.subList(next,cardList.size());
                    }
                    syncBatch(next,newCards);
                }
                break;
            case SYNCH_ERROR:
                int  resultCode=(int)msg.obj;
                syncButton.setText(R.string.card_manage_batch_sync_finished);
                // Only errors make the button clickable here; after a full round it stays disabled
                // while the server exchange runs.
                syncButton.setClickable(true);
                ToastUtils.showErrorCodeToast(resultCode);
                break;
            // Sent when the server's reply lacks "data" or a "card_list", which ends the loop.
            case GET_CARD_FINISHED:
                Toast.makeText(this,R.string.card_manage_batch_sync_finished,Toast.LENGTH_SHORT).show();
                break;
            case UPDATE_SERVER_CARDLIST:
                fetchServerCardList(cmdStatus);
                break;
            // The list has already been replaced by fetchServerCardList, so the adapter and
            // progress bar are rebuilt before sending.
            case START_SYNC:
                refreshCardList();
                startSync();
                break;
            default:
                break;
        }
        // With false returned, the Handler's own handleMessage also runs after this one.
        return false;
    }

    /**
     * Same batching as syncDataStart, but it is reached from the fetch loop instead of the button.
     */
    public void startSync(){
        if(cardList.size()<=0){
            Toast.makeText(this,R.string.card_manage_batch_synchronizing,Toast.LENGTH_SHORT).show();
        }

        List<String> firstCardList;

        if(cardList.size()>59){
            firstCardList=cardList.subList(0,59);
        }else {
            firstCardList=cardList.subList(0,cardList.size());
        }

        syncButton.setText(getResources().getString(R.string.activity_device_synchronizeing));
        syncButton.setClickable(false);

        syncBatch(0,firstCardList);
    }

    private  void   refreshCardList(){
        // Uses the platform's simple_expandable_list_item_1 row layout, not the serialcard_list
        // layout that initViews uses.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1, cardList);
        cardListView.setAdapter(adapter);
        if(cardList!=null && cardList.size()>0)
        {
            syncProgressBar.setMax(cardList.size());
            updateProgress(0);
        }
    }

    /**
     * Runs once all batches are sent and reports the round using devSn, lastTime and cmdStatus.
     */
    private  void  updateServerCardList(){
        try {
            // Only a reply with ret 0 goes on to fetch the next list. Any other reply, a parse
            // failure or an error ends the cycle here; an error shows the network toast and lets
            // the button start the sync again.
            CardApi.updateServerCards(devSn, lastTime, cmdStatus, new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(SerialCardManageActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                    syncButton.setClickable(true);
                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        if (!res.isNull("ret")) {
                            int ret = res.getInt("ret");
                            if (ret == 0) {
                                LogUtils.logInfo("更新卡完成");
                                handler.sendEmptyMessage(UPDATE_SERVER_CARDLIST);
                            } else {
                                LogUtils.logInfo("update sever card list failed" + res.toString());
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (JSONException e) {
            LogUtils.logInfo("error:"+e.getMessage());
        }
    }

     public void fetchServerCardList(final String status){
         try {
             // Asks the server for the cards of the given status; the reply must have ret 0 and a
             // non-null data.card_list to start another round.
             CardApi.fetchCards(accessDev.getDevSn(), status, new StringCallback() {
                 @Override
                 public void onResponse(String response) {
                     try {
                         JSONObject res = new JSONObject(response);
                         if (!res.isNull("ret")){
                             int ret= res.getInt("ret");
                             if(ret==0){
                                 LogUtils.logInfo(res.toString());
                                 // The data object's "last_time" value is read with getString, so
                                 // a reply that has card_list but lacks last_time throws and is
                                 // only printed.
                                 if(!res.isNull("data")&&(!res.getJSONObject("data").isNull("card_list"))){
                                     JSONObject data=res.getJSONObject("data");
                                     String lastTime=data.getString("last_time");
                                     JSONArray cardArray=data.getJSONArray("card_list");
                                     ArrayList<String> stringArrayList = new ArrayList<String>();
                                     for(int j=0;j<cardArray.length();j++){
                                         stringArrayList.add(cardArray.getString(j));
                                     }

                                     // The fields change before START_SYNC is posted, so the next
                                     // round and its server report use the new list, time and
                                     // status.
                                     SerialCardManageActivity.this.lastTime=lastTime;
                                     SerialCardManageActivity.this.cmdStatus=status;
                                     SerialCardManageActivity.this.cardList= stringArrayList;

                                     Message msg=new Message();
                                     msg.what=START_SYNC;
                                     handler.sendMessage(msg);

                                 }else{
                                     // A ret other than 0, or no "ret" at all, sends no message
                                     // and the loop stops without feedback.
                                     handler.sendEmptyMessage(GET_CARD_FINISHED);
                                 }
                             }
                         }
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                 }
                 @Override
                 public void onError(Call call, Exception e) {
                     Toast.makeText(SerialCardManageActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                     syncButton.setClickable(true);
                 }
             });
         } catch (JSONException e) {
             e.printStackTrace();
         }

     }

    /**
     * Shows the count as text, such as "59/130", and moves the bar to the same index.
     */
    private void updateProgress(int startIndex){

        String state=startIndex+"/"+cardList.size();
        syncStateText.setText(state);

        syncProgressBar.setProgress(startIndex);
    }
}
