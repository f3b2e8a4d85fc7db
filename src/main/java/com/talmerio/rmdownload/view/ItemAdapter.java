/*
 * Adapts a list of AudioSource entries to RecyclerView rows built from search_item_layout. The
 * adapter only inflates rows and counts items; all binding is left to an OnBindViewHolderListener
 * set from outside. With no listener, rows keep their layout defaults. The list is kept by
 * reference, so changes the caller makes to it show after the usual notify calls.
 */
package com.talmerio.rmdownload.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioSource;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private List<AudioSource> items;
    private Context context;
    private OnBindViewHolderListener onBindViewHolderListener;

    public ItemAdapter(Context mContext, List<AudioSource> mList) {
        context = mContext;
        items = mList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.search_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Without a listener this is a no-op, so rows keep the content they were inflated with, or
        // from their last bind if recycled.
        if(onBindViewHolderListener != null)
            onBindViewHolderListener.onBindViewHolder(holder, position);
    }

    /**
     * The interface is package-private, so only classes in this package can supply the binding
     * logic.
     */
    interface OnBindViewHolderListener {
        void onBindViewHolder(ViewHolder holder, int position);
    }

    public OnBindViewHolderListener getOnBindViewHolderListener() {
        return onBindViewHolderListener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's views once per inflation. It holds both the item controls and the load-more
     * views, and the bind listener decides which ones a row uses.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        Button btnPlay, btnDownload;
        TextView txtLoadMore;
        LinearLayout layLoadMore, layItem;

        public ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txtName);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnDownload = itemView.findViewById(R.id.btnDownload);
            txtLoadMore = itemView.findViewById(R.id.txtLoadMore);
            layLoadMore = itemView.findViewById(R.id.layLoadMore);
            layItem = itemView.findViewById(R.id.layItem);
        }
    }

}
