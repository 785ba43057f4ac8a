/*
 * Provides a searchable list for any ParseObject type, with each row showing the object's "name"
 * string. getFilter builds a name-substring subset of allItems on a worker thread, publishes it
 * into items, and tells the listener through onSearchResult whether anything matched. Row taps
 * pass the object to onItemClick.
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

import com.parse.ParseObject;
import com.bellara.xstitchplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable list of any ParseObject that has a "name" field. allItems holds the full set and
 * items holds the shown subset.
 */
public class CommonSearchListAdapter extends BaseAdapter implements Filterable {
    public List<ParseObject> items;
    private Context ctx;
    private onClick onItemClickEvent;
    private String mSelectedObjectID = "";
    public List<ParseObject> allItems;


    public CommonSearchListAdapter(List<ParseObject> items, Context ctx, String selectedObjectID, onClick listener) {
        this.items = items;
        // Both fields start as the same list. A published search result replaces items with a
        // separate list.
        this.allItems = items;
        this.ctx = ctx;
        this.mSelectedObjectID = selectedObjectID;
        onItemClickEvent = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem hands back the position and getItemId is 0 for every row, so callers use items
        // to reach the object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ParseObject object = items.get(position);
        // getString gives null when "name" is absent or not a string, and the row then shows empty
        // text.
        String nameStr = object.getString("name");

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        root.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onItemClickEvent.onItemClick(object);
            }
        });
        return vi;
    }

    public interface onClick {
        void onItemClick(ParseObject item);
        void onSearchResult(boolean isEmpty);
    }

    /**
     * Before any search, items and allItems are the same list, so the second clear and addAll
     * leave exactly one copy of list. Once a search result has been published, both lists are
     * refilled separately and the full set is shown again. No notifyDataSetChanged is issued here.
     */
    public void updateNewList(List<ParseObject> list) {
        items.clear();
        items.addAll(list);
        allItems.clear();
        allItems.addAll(list);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {

                // Both branches replace items with the result and refresh; only the onSearchResult
                // flag differs, true when the count is 0.
                if (results.count == 0) {
                    items = (List<ParseObject>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(true);
                } else {
                    items = (List<ParseObject>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(false);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null or empty query returns allItems itself, so a cleared search makes items
                // and allItems one list again.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    List<ParseObject> filteredList = new ArrayList<>();

                    for (ParseObject temp : allItems) {
                        // The comparison lower-cases both the name and the query, so the query
                        // "ann" matches "Joanne" and "ANNA" alike.
                        if (temp.getString("name").toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(temp);
                        }
                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();

                }
                return filterResults;
            }
        };
    }
}
