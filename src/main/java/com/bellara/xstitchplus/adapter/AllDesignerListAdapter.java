/*
 * Backs a searchable designer list. getView draws the rows currently in items, marks the one whose
 * object id matches the selected id, and sends taps to the listener. getFilter narrows items by a
 * name substring drawn from allItems, and each published result is reported back through
 * onSearchResult, which receives true when no designer matched.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.DesignerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Designer list that can be narrowed by a case-insensitive name search. allItems holds the full
 * set and items holds what is shown.
 */
public class AllDesignerListAdapter extends BaseAdapter implements Filterable {
    public List<DesignerModel> items;
    private Context ctx;
    private onClick onItemClickEvent;
    private String mSelectedObjectID = "";
    public List<DesignerModel> allItems;


    public AllDesignerListAdapter(List<DesignerModel> items, Context ctx, String selectedObjectID, onClick listener) {
        this.items = items;
        // Both fields refer to the same list until a search result is published. After that, items
        // points to the filtered list.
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
        // getItem returns the position itself and getItemId is always 0; the models are reached
        // through items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DesignerModel object = items.get(position);
        String nameStr = object.getName();

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_designer_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        ImageView checkMark = vi.findViewById(R.id.checkMark);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        // Hidden first on every bind because rows are recycled; a case-insensitive match of the
        // selected id against the designer's object id then shows it.
        checkMark.setVisibility(View.GONE);
        if (mSelectedObjectID.equalsIgnoreCase(object.getObjectId())) {
            checkMark.setVisibility(View.VISIBLE);
        }

        root.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onItemClickEvent.onItemClick(object);
            }

        });

        return vi;
    }


    public interface onClick {
        void onItemClick(DesignerModel item);

        void onSearchResult(boolean isEmpty);
    }

    /**
     * Before any search, items and allItems are one list, so the second clear and addAll repeat
     * the first and leave one copy of each entry. After a search has been published, items is a
     * separate list and both are refilled, which also brings back the full list. Nothing here
     * calls notifyDataSetChanged.
     */
    public void updateNewList(List<DesignerModel> list) {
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

                if (results.count == 0) {
                    items = (List<DesignerModel>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(true);
                } else {

                    items = (List<DesignerModel>) results.values;
                    notifyDataSetChanged();
                    onItemClickEvent.onSearchResult(false);
                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null or empty query hands back allItems itself, so after a cleared search
                // items and allItems are once again the same list.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    List<DesignerModel> filteredList = new ArrayList<>();

                    for (DesignerModel temp : allItems) {
                        // Both sides are lower-cased and the test is a substring match anywhere in
                        // the name, so the query "ann" matches both "Joanne" and "ANNA".
                        if (temp.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
