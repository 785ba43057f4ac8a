/*
 * Shows linen makers as named rows using the designer row layout, with a check mark on the maker
 * whose object id matches the selected id passed at construction. Taps hand the bound model to the
 * listener, and updateNewList swaps the list contents in place.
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
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;

import java.util.List;

public class AllMakerListAdapter extends BaseAdapter {
    public List<LinenMakerModel> items;
    private Context ctx;
    private onClick onItemClickEvent;
    private String mSelectedObjectID = "";

    public AllMakerListAdapter(List<LinenMakerModel> items, Context ctx, String selectedObjectID, onClick listener) {
        this.items = items;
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
        // getItem gives back the position rather than the maker, and getItemId is 0 for every row,
        // so callers read makers from items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinenMakerModel object = items.get(position);
        String nameStr = object.getName();

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_designer_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        ImageView checkMark = vi.findViewById(R.id.checkMark);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        // The mark is hidden first on every bind because rows are recycled through convertView; a
        // case-insensitive object id match then shows it.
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
        void onItemClick(LinenMakerModel item);
    }

    /**
     * Empties and refills the list object in items without replacing it. The view changes only
     * once the adapter is notified elsewhere.
     */
    public void updateNewList(List<LinenMakerModel> list) {
        items.clear();
        items.addAll(list);
    }

}
