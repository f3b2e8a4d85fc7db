/*
 * RecyclerView adapter that inflates file_item_layout rows and caches their views in ViewHolder,
 * and hands binding and item count to a caller-supplied AdapterInterface. setOn gives a
 * RecyclerView a vertical list layout, the default animator and an optional divider, then attaches
 * this adapter. Until an interface is set, the list shows no rows.
 */
package com.talmerio.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmerio.filemanager.R;

public class FileItemAdapter extends RecyclerView.Adapter<FileItemAdapter.ViewHolder> {

    private Context context;
    private AdapterInterface adapterInterface;

    public FileItemAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.file_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(adapterInterface != null) {
            adapterInterface.onBindViewHolder(holder, position);
        }
    }

    public void setOn(RecyclerView recyclerView, boolean dividerDecoration) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(dividerDecoration) {
            // Each call with true adds another divider decoration to the same RecyclerView.
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        if(adapterInterface != null) {
            return adapterInterface.getItemCount();
        }
        return 0;
    }

    public void setAdapterInterface(AdapterInterface adapterInterface) {
        // Replacing it does not notify the RecyclerView, so the caller must call
        // notifyDataSetChanged for the rows to refresh.
        this.adapterInterface = adapterInterface;
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter; findViewById
     * runs once per inflated row, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName;
        public TextView txtSize;
        public TextView txtDate;
        public TextView txtIcon;
        public ImageView imgThumb;
        public CheckBox chbSelected;

        public ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtSize = view.findViewById(R.id.txtSize);
            txtDate = view.findViewById(R.id.txtDate);
            txtIcon = view.findViewById(R.id.txtIcon);
            imgThumb = view.findViewById(R.id.imgThumb);
            chbSelected = view.findViewById(R.id.chbSelected);
        }
    }

    public interface AdapterInterface {
        void onBindViewHolder(ViewHolder holder, int position);
        int getItemCount();
    }
}
