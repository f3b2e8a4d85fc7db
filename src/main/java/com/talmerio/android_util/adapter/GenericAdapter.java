/*
 * A RecyclerView adapter that leaves holder creation, binding and item count to a callback, and
 * inflates the same layout resource for every item. The setOn helpers wire a linear or grid layout
 * manager, a default item animator and this adapter onto a RecyclerView in one call.
 */
package com.talmerio.android_util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GenericAdapter<T extends GenericViewHolder> extends RecyclerView.Adapter<T> {

    private Context context;
    private int layoutResource;
    /**
     * Held without its type argument, so the cast in onCreateViewHolder relies on the callback
     * building holders of this adapter's type T.
     */
    private InstanceCallback callback;

    public interface InstanceCallback<T extends GenericViewHolder> {

        T onCreateViewHolder(View view);

        void onBindViewHolder(T holder, int pos);

        int getItemCount();

    }

    public GenericAdapter(Context context, int layoutResource, InstanceCallback<T> callback) {
        this.context = context;
        this.layoutResource = layoutResource;
        this.callback = callback;
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. Passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(context).inflate(layoutResource, parent, false);
        return (T) callback.onCreateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        callback.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return callback.getItemCount();
    }

    public void setOn(RecyclerView recyclerView, boolean divider) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider uses the RecyclerView's own context and matches the vertical list set above.
        if(divider) recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(this);
    }

    public void setOnGrid(RecyclerView recyclerView, int columns) {
        // columns is the span count of the grid.
        recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this);
    }

}
