/*
 * Searchable list of inventory threads, each linked to a ThreadModel that supplies its number,
 * maker and fiber. items is what the list shows and allItems the full set. getFilter's filter
 * keeps entries whose name contains the query, ignoring case, and publishResults shows that result
 * and tells the callback whether it was empty. Row clicks report the inventory entry.
 * updateNewList replaces both lists with fresh copies of the new data.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import java.util.ArrayList;
import java.util.List;

public class ThreadListAdapter extends BaseAdapter implements Filterable {

    public List<ThreadInventoryModel> items;
    public List<ThreadInventoryModel> allItems;
    private Context ctx;
    /**
     * Receives row clicks and the empty-or-not outcome of each search.
     */
    private onClick onItemClickEvent;

    public ThreadListAdapter(List<ThreadInventoryModel> items, Context ctx, onClick event) {
        this.items = items;
        // Both fields start as the same list object. After a search, items holds the result list,
        // and an empty query makes it allItems again.
        this.allItems = items;
        this.ctx = ctx;
        this.onItemClickEvent = event;
    }

    public interface onClick {
        void onItemClick(ThreadInventoryModel item);
        /**
         * Called with true when a search finds no names and false otherwise.
         */
        void onSearchResult(boolean isEmpty);
    }

    @Override
    public int getCount() {
        // Counts the shown list, so after a search this is the number of matches.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ThreadInventoryModel object = items.get(i);
        if(view == null) {
            view = View.inflate(ctx, R.layout.adapter_thread_list, null);
        }

        LinearLayout root = view.findViewById(R.id.rootLayout);
        TextView nameView = view.findViewById(R.id.textView1);
        TextView makerView = view.findViewById(R.id.textView2);
        TextView countView = view.findViewById(R.id.textView3);
        TextView notesView = view.findViewById(R.id.textView4);
        String name = object.getName();
        ThreadModel thread = object.getThread();
        // Each entry must have a linked thread, or this call throws NullPointerException.
        String threadNumber = thread.getThreadNumber();
        // Example: name "Red", number "321" gives "Red (321)"; with no number, a null name shows
        // "Unknown".
        nameView.setText(threadNumber != null ? name + " (" +threadNumber+")" : (name != null ? name : "Unknown") );
        String maker = thread.getMaker();
        String fiber = thread.getFiber();
        // When the linked thread has a number, the second line joins its maker and fiber with a
        // space; otherwise it is the maker alone, or "Unknown" if that is null.
        makerView.setText(threadNumber != null ? maker+" "+fiber : (maker != null ? maker : "Unknown") );
        // Appending "" makes a String, so setText takes the text overload rather than
        // setText(int), which looks up a string resource id.
        countView.setText(object.getCount() + "");
        String notes = object.getString("notes");
        if(notes != null) {
            notesView.setText(notes);
        }
        else{
            // Cleared, not skipped, so a recycled row does not keep the previous row's note.
            notesView.setText("");
        }
        // A new listener on each bind replaces the recycled row's, so a click reports the entry
        // now shown.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                onItemClickEvent.onItemClick(object);
            }
        });
        return view;
    }

    /**
     * Fills two new lists rather than refilling the old ones in place, so a search still running
     * on the background thread goes on over the old list, unchanged under it.
     */
    public void updateNewList(List<ThreadInventoryModel> newList){
        items = new ArrayList<>();
        items.addAll(newList);
        allItems = new ArrayList<>();
        allItems.addAll(newList);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query returns allItems itself, not a copy, so publishing it
                // makes items and allItems the same list again.
                if(constraint == null || constraint.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else{
                    List<ThreadInventoryModel> filterList = new ArrayList<>();
                    for(ThreadInventoryModel itemModel : allItems) {
                        // Matches the inventory entry's own name, not the linked thread's; both
                        // sides are lowercased, so "blu" matches "Light Blue".
                        if(itemModel.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(itemModel);
                        }
                    }
                    filterResults.values = filterList;
                    filterResults.count = filterList.size();
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches set items to the result list and redraw; they differ only in the
                // flag given to onSearchResult, which is true when the count is 0.
                if(results.count == 0) {
                    //no result
                    items = (List<ThreadInventoryModel>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(true);
                }else {
                    items = (List<ThreadInventoryModel>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(false);
                }
            }
        };
        return filter;
    }
}
