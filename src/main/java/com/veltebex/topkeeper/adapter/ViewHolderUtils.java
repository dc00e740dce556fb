package com.veltebex.topkeeper.adapter;

import android.view.View;

public class ViewHolderUtils {

    /**
     * The child of convertView with this id; the plain tag is left to the caller.
     */
    public static View get(View convertView, int id) {
        return convertView.findViewById(id);
    }
}
