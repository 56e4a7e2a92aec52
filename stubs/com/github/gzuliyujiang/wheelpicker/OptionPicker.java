// Stand-in for AndroidPicker's OptionPicker (com.github.gzu-liyujiang.AndroidPicker is served only
// from JitPack, not from Maven Central): a single-choice dialog over the data's toString() texts;
// the confirm button reports the checked position and its item to the OnOptionPickedListener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionPicker {
    private final Activity activity;
    private final List<Object> data = new ArrayList<>();
    private CharSequence title;
    private int position;
    private OnOptionPickedListener onOptionPickedListener;
    private AlertDialog dialog;

    public OptionPicker(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<?> data) {
        this.data.clear();
        if (data != null) this.data.addAll(data);
    }

    public void setData(Object... data) {
        setData(Arrays.asList(data));
    }

    public void setDefaultPosition(int position) {
        this.position = position;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.onOptionPickedListener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        CharSequence[] items = new CharSequence[data.size()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(data.get(i));
        if (position < 0 || position >= items.length) position = 0;
        // This stub shows a plain AlertDialog list rather than AndroidPicker's scrolling wheel in
        // a bottom dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, position, (d, which) -> position = which)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (onOptionPickedListener != null && position < data.size()) {
                        onOptionPickedListener.onOptionPicked(position, data.get(position));
                    }
                });
        if (title != null) builder.setTitle(title);
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
