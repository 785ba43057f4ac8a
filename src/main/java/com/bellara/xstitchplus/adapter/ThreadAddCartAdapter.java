/*
 * Binds thread names into reused rows whose check mark shows only for threads held in
 * selectedItems. A row click adds or removes its thread there and calls notifyDataSetChanged, so
 * every visible row redraws its check mark. The item list is the caller's object, and
 * updateNewList refills it in place.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list of threads in which every row can be toggled; the picks are collected in
 * selectedItems.
 */
public class ThreadAddCartAdapter extends BaseAdapter {

    public List<ThreadModel> items;
    /**
     * Starts empty; List.contains and remove match picks by ThreadModel.equals.
     */
    public List<ThreadModel> selectedItems;
    private Context ctx;

    public ThreadAddCartAdapter(List<ThreadModel> items, Context ctx) {
        this.items = items;
        this.ctx = ctx;
        selectedItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the thread.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ThreadModel object = items.get(i);
        String name = object.getName();

        if (view == null) {
            view = View.inflate(ctx, R.layout.adapter_designer_list, null);
        }

        LinearLayout root = view.findViewById(R.id.rootLayout);
        ImageView checkMark = view.findViewById(R.id.checkMark);
        TextView nameView = view.findViewById(R.id.textView);
        nameView.setText(name);

        // A new listener on each bind replaces the one on a recycled row, so a click toggles the
        // thread the row now shows.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedItems.contains(object)) {
                    selectedItems.remove(object);
                }
                else{
                    selectedItems.add(object);
                }
                // Redraws all rows, because the check mark is set only in getView.
                notifyDataSetChanged();
            }
        });

        // Reset to GONE first because a recycled row may still show the previous row's check mark.
        checkMark.setVisibility(View.GONE);
        if(selectedItems.contains(object)) {
            checkMark.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Refills the constructor's list in place; selectedItems is not cleared, so picks carry over
     * to the new list.
     */
    public void updateNewList(List<ThreadModel> newList){
        items.clear();
        items.addAll(newList);
    }
}
