/*
 * A LinearLayout holding one single-line EditText created in code, whose text changes are
 * forwarded to an optional OnTextChangeListener; the other TextWatcher callbacks are ignored.
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veltebex.topkeeper.R;

/**
 * 搜索框：输入变化转给 OnTextChangeListener
 */
public class SearchView extends LinearLayout {

    /**
     * Gets the same arguments as TextWatcher.onTextChanged: the new text, where the change starts,
     * how many characters were replaced and how many were inserted.
     */
    public interface OnTextChangeListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    private OnTextChangeListener listener;

    /**
     * Only the XML constructor exists, so the view is made by layout inflation.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EditText editText = new EditText(context);
        editText.setHint(R.string.search);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is read on each change, so it can be set or swapped at any time;
                // while it is null, changes are dropped.
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Passing null stops forwarding.
     */
    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }
}
