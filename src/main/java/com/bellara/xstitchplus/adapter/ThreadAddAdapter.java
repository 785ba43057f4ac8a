/*
 * Multi-select list of threads in which only threads whose names are absent from the given
 * inventory array can be picked. getView sets each row's name and checks it against the inventory
 * names, ignoring case. A match is greyed out with no click listener. Any other row toggles its
 * thread in selectedItems on a click and calls notifyDataSetChanged, so every visible check mark
 * is redrawn from selectedItems. A null inventory array leaves every row selectable.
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
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import java.util.ArrayList;
import java.util.List;

public class ThreadAddAdapter extends BaseAdapter {

    public List<ThreadModel> items;
    /**
     * Starts empty and holds the picked threads themselves; List.contains and remove match them by
     * ThreadModel.equals.
     */
    public List<ThreadModel> selectedItems;
    private Context ctx;
    /**
     * May be null, which the check in getView treats as an empty inventory.
     */
    private ThreadInventoryModel[] mThreadInventoryModels;

    public ThreadAddAdapter(List<ThreadModel> items, ThreadInventoryModel[] mThreadInventoryModels, Context ctx) {
        this.items = items;
        this.ctx = ctx;
        this.mThreadInventoryModels = mThreadInventoryModels;
        selectedItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the thread; callers read the thread from items.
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

        // threads already in the inventory are greyed out and not selectable
        if(mThreadInventoryModels == null || !isContainName(object.getName())) {
            // The colour is set on every bind because a recycled row may still carry the grey of
            // an earlier inventory row.
            nameView.setTextColor(ctx.getResources().getColor(R.color.colorBlack));
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(selectedItems.contains(object)) {
                        selectedItems.remove(object);
                    }
                    else{
                        selectedItems.add(object);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        else{
            nameView.setTextColor(ctx.getResources().getColor(R.color.colorGrey));
            // Clears any listener left by a recycled selectable row, so a greyed row ignores
            // clicks.
            root.setOnClickListener(null);
        }

        // Reset to GONE first because a recycled row may still show the last row's check mark.
        checkMark.setVisibility(View.GONE);
        if(selectedItems.contains(object)) {
            checkMark.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Refills the constructor's list in place; selectedItems is kept, and nothing here calls
     * notifyDataSetChanged.
     */
    public void updateNewList(List<ThreadModel> newList){
        items.clear();
        items.addAll(newList);
    }

    private boolean isContainName(String name) {
        // Linear scan per row. For example, an inventory name "Ecru" matches a thread named
        // "ECRU". A null thread name never matches, since equalsIgnoreCase(null) is false.
        for(ThreadInventoryModel model : mThreadInventoryModels) {
            if(model.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
