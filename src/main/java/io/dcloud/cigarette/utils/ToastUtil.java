/*
 * Shows short on-screen messages in a custom toast_hud layout, centred vertically. Two static
 * overloads each build a fresh Toast: one takes literal text, the other a string resource ID.
 */
package io.dcloud.cigarette.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ecsc.client.R;

public class ToastUtil extends Toast {
    /**
     * Only passes the context to Toast; the static helpers below never use an instance of this
     * class.
     */
    public ToastUtil(Context context) {
        super(context);
    }

    //添加显示Toast方法
    public static void showToast(Context context, String content) {
        // A new Toast and a newly inflated layout are created on every call, so nothing is shared
        // between calls. Inflating with a null parent means the layout's root layout_* attributes
        // are not applied.
        Toast mToast = new Toast(context);
        // 自定义的toast提示窗布局
        View layout = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.toast_hud, null);
        // 将Toast内的布局关联旧旧控件  TextView
        TextView text = layout.findViewById(R.id.message);
        // 设置 内容标题样式
        text.setText(content);
        // The custom view replaces Toast's default view, so the text must be set on R.id.message
        // inside it before show().
        mToast.setView(layout);
        // 设置 Toast显示的位置，在application界面居中
        mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // 设置 Toast显示时长
        mToast.setDuration(Toast.LENGTH_SHORT);
        // 开始显示 toast
        mToast.show();
    }

    /**
     * Same as the String overload, except that info is treated by TextView.setText(int) as a
     * string resource ID, not as a number to print.
     */
    public static void showToast(Context context, int info) {
        Toast mToast = new Toast(context);
        // 自定义的toast提示窗布局
        View layout = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.toast_hud, null);
        // 将Toast内的布局关联旧旧控件  TextView
        TextView text = layout.findViewById(R.id.message);
        // 设置 内容标题样式
        text.setText(info);
        mToast.setView(layout);
        // 设置 Toast显示的位置，在application界面居中
        mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // 设置 Toast显示时长
        mToast.setDuration(Toast.LENGTH_SHORT);
        // 开始显示 toast
        mToast.show();
    }
}
