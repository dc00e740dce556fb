/*
 * Shows toasts through one shared Toast that is reused across calls, and maps door-operation
 * result codes to message strings. The post methods start a short-lived thread that posts to a
 * main-looper Handler, where the shared toast is updated or created under toastLock and shown. The
 * global methods change the same toast on the calling thread without the lock, so they need to run
 * on the main thread. showErrorCodeToast looks up a code in a static table and goes through the
 * posting path.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * @des:在主线程中根据需求创建Toast
 */
public class ToastUtils {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread called.
     */
    private static Handler mainHandler=new Handler(Looper.getMainLooper());
    /**
     * Created with the context of the first caller, then only its text and duration change, so
     * later context arguments are not used.
     */
    private static Toast toast = null;
    private static final Object toastLock = new Object();

    /**
     * 根据提供的字符串创建并显示Toast
     * @param context
     * @param text 要显示的文本
     */
    public static void showToastMessage(final Context context,final String text) {
        postToastMessage(context,text,Toast.LENGTH_SHORT);
    }

    public static void showToastResource(final Context context,final int resourceId) {
        postToastResource(context, resourceId, Toast.LENGTH_SHORT);
    }

    /**
     * 根据提供的字符串ID创建并显示Toast
     * @param resourceId 字符串资源ID
     */
    private static void postToastResource(final Context context,final int resourceId,final int duration) {
        // The thread only posts to mainHandler; the toast itself is always touched on the main
        // thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock keeps the null check and creation as one step among posted
                        // runnables.
                        synchronized (toastLock) {
                            if (toast != null) {
                                toast.setText(resourceId);  //刷新已有的Toast
                                toast.setDuration(duration);
                            } else {
                                toast = Toast.makeText(context, resourceId, duration); //生成一个新的Toast
                            }
                            toast.show();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 根据提供的文本创建并显示Toast
     * @param text 要显示的文本
     */
    public static void postToastMessage(final Context context,final String text,final int duration) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        synchronized (toastLock) {
                            if (toast != null) {
                                toast.setText(text);
                                toast.setDuration(duration);
                            } else {
                                toast = Toast.makeText(context, text, duration);
                            }
                            toast.show();
                        }
                    }
                });
            }

        });
        thread.start();
    }

    /**
     * 定义应用程序全局的Toast
     * @param tip 要显示的文本
     */
    public static void showGlobalToast(final String tip) {
        // Runs on the caller's thread and keeps the previous duration when it reuses an existing
        // toast.
        if(toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(),tip,Toast.LENGTH_SHORT);
        } else {
            toast.setText(tip);
        }
        toast.show();
    }

    /**
     * 定义应用程序全局的Toast
     * @param resourceId 字符串ID
     */
    public static void showGlobalToastResource(final int resourceId) {
        // Resolves the resource to text first, so it can reuse the toast just like
        // showGlobalToast.
        String text =BaseApplication.getInstance().getResources().getString(resourceId);

        if(toast == null) {
            toast = Toast.makeText(BaseApplication.getInstance(),text,Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Keyed by result code, with a string resource ID as the value; filled once in the static
     * block below.
     */
    private static Map<Integer, Integer> codeToResourceMap = new HashMap<>();

    static {
        // Each row is {code, string resource}; 256+8 stores the key 264. The negative codes are
        // listed under the table's own custom section.
        int[][] errorCodeTable = {
            {0,  R.string.open_succeed},
            {1,  R.string.result_callback_error_crc},
            {2,  R.string.result_callback_error_format},
            {3,  R.string.result_callback_error_passwd},
            {4,  R.string.result_callback_error_power},
            {5,  R.string.result_callback_error_db},
            {6,  R.string.result_callback_error_use_not_reg},
            {7,  R.string.result_callback_error_rand_check},
            {8,  R.string.result_callback_error_get_rand},
            {9,  R.string.result_callback_error_length},
            {10, R.string.result_callback_error_mode},
            {11, R.string.result_callback_error_key_check},
            {12, R.string.result_callback_error_unsupport},
            {13, R.string.result_callback_error_max_count},

            {48, R.string.result_error_timer_out},    //0X30
            {49, R.string.result_error_bleservice},
            {50, R.string.result_error_data_len},
            {51, R.string.result_error_data_null},
            {52, R.string.result_error_l1_cmd},
            {53, R.string.result_error_rand_not_get},//0X35
            {54, R.string.result_error_para_cfg_cmd},
            {55, R.string.result_error_data_manager_cmd},//0X37

            {256+8, R.string.operationing},

            //自定义
            {-100, R.string.ble_not_supported},
            {-101, R.string.ble_not_open}  ,
            {-102, R.string.sn_not_exist}  ,
            {-103, R.string.ble_return_null},
            {-104, R.string.open_fail},
            {-105, R.string.device_not_reaction},
            {-106, R.string.device_not_near},
            {-107, R.string.device_operationing},
            {-108, R.string.time_unit_error},
            {-109, R.string.scan_time_beyond},
            {-110, R.string.super_admin_exist},
            {-111, R.string.device_mac_error},

            {-1, R.string.cardno_null},
            {-2, R.string.sn_null},
            {-3, R.string.mac_null},
            {-4, R.string.eKey_null},
            {-5, R.string.type_null},
            {-6, R.string.privilege_null},
            {-7, R.string.open_way_error}
        };

        // Uses put, so if a code appeared twice, its last row would win.
        for (int i = 0; i < errorCodeTable.length; i++) {
            codeToResourceMap.put(errorCodeTable[i][0], errorCodeTable[i][1]);
        }
    }

    /**
     * 显示错误码信息
     * @param errorCode 错误码
     */
    public static void showErrorCodeToast(int errorCode) {
        // errorCode is boxed for the lookup; a code missing from the table returns null.
        Integer stringId = codeToResourceMap.get(errorCode);
        if (stringId != null) {
            ToastUtils.showToastResource(BaseApplication.getContext(), stringId);
        } else {
            String unknownError = BaseApplication.getContext().getResources().getString(R.string.unknown_error);
            // Unknown codes show the unknown_error text with the number appended; for example,
            // code 99 shows that text followed by "99".
            ToastUtils.showToastMessage(BaseApplication.getContext(), unknownError + errorCode);
        }
    }
}
