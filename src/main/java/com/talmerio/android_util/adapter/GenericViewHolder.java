/*
 * A ViewHolder that only wraps the item view, giving GenericAdapter its base holder type.
 */
package com.talmerio.android_util.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder extends RecyclerView.ViewHolder {
    public GenericViewHolder(View view) {
        super(view);
    }
}
