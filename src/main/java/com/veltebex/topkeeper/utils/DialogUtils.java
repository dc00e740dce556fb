package com.veltebex.topkeeper.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltebex.topkeeper.R;

/**
 * Description: 对话框的工具类
 */

public class DialogUtils {
    /**
     * 显示AlertDialog
     * @param title             标题 - 可为空以不显示
     * @param message           主体信息 - 可为空以不显示
     * @param positiveText      确定按钮文字 - 可为空以不显示
     * @param positiveListener  确定按钮事件 - 可为空以不显示
     * @param neutralText       中立按钮文字 - 可为空以不显示
     * @param neutralListener   中立按钮事件 - 可为空以不显示
     * @param negativeText      取消按钮文字 - 可为空以不显示
     * @param negativeListener  取消按钮事件 - 可为空以不显示
     * @param cancelable        是否设置取消事件监听
     * @param cancelListener    取消事件监听
     * @param showListener      对话框显示事件监听  - 可为空以不监听
     * @param dismissListener   对话框消失事件监听 - 可为空以不监听
     * @return 返回AlertDialog
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message,
                                              String positiveText,  DialogInterface.OnClickListener positiveListener,
                                              String neutralText, DialogInterface.OnClickListener neutralListener,
                                              String negativeText, DialogInterface.OnClickListener negativeListener,
                                              DialogInterface.OnShowListener showListener,
                                              boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                              DialogInterface.OnDismissListener dismissListener){
        // Any text argument left null hides that part, even if a listener is given for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if(title != null)
            builder.setTitle(title);
        if(message != null)
            builder.setMessage(message);
        if(positiveText != null)
            builder.setPositiveButton(positiveText, positiveListener);
        if(neutralText != null)
            builder.setNeutralButton(neutralText, neutralListener);
        if(negativeText != null)
            builder.setNegativeButton(negativeText, negativeListener);
        // Always cancelable; the cancelable flag only decides whether cancelListener is attached.
        builder.setCancelable(true);
        if(cancelable)
            builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        // Show and dismiss listeners go on the built dialog, which is shown before it is returned.
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnShowListener(showListener);
        dialog.show();
        return dialog;
    }

    /**
     * 显示简单的AlertDialog
     * @param title             标题 - 可为空以不显示
     * @param message           主体信息 - 可为空以不显示
     * @param positiveText      确定按钮文字 - 可为空以不显示
     * @param positiveListener  确定按钮事件 - 可为空以不显示
     * @param negativeText      取消按钮文字 - 可为空以不显示
     * @param negativeListener  取消按钮事件 - 可为空以不显示
     * @return 返回AlertDialog
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message,
                                              String positiveText,  DialogInterface.OnClickListener positiveListener,
                                              String negativeText, DialogInterface.OnClickListener negativeListener){
        // No neutral button or show/dismiss listeners; cancelable is true with a null cancel
        // listener.
        return showAlertDialog(activity, title, message,
                positiveText, positiveListener,
                null, null,
                negativeText, negativeListener,
                null, true, null, null);
    }

    /**
     * 创建一个进度对话框
     * @param context 上下文
     * @param info 显示信息
     * @return 对话框对象
     */
    public static Dialog createLoadingDialog(Context context, String info){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; only the dialog_view layout inside it becomes the dialog
        // content.
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(info);// 设置加载信息
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(true); //点击屏幕其它地方,dialog消失
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        // Returned without being shown; the caller must call show(). The back key and outside
        // touches dismiss it.
        return loadingDialog;
    }

}
