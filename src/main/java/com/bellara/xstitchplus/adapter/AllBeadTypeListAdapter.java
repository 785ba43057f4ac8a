/*
 * Feeds a list view with embellishment types, one row per item, showing each type's name and a
 * check mark on the row matching the selected value given at construction. Row taps pass the bound
 * model to the onClick listener, and updateNewList replaces the contents of the held list in
 * place.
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
import com.bellara.xstitchplus.parseclasses.EmbellishmentTypeModel;

import java.util.List;

public class AllBeadTypeListAdapter extends BaseAdapter {
    public List<EmbellishmentTypeModel> items;
    private Context ctx;
    private onClick onItemClickEvent;
    private String mSelectedObjectID = "";

    public AllBeadTypeListAdapter(List<EmbellishmentTypeModel> items, Context ctx, String selectedObjectID, onClick listener) {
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
        // getItem hands back the position rather than the model, and getItemId is 0 for every row,
        // so callers read models from items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EmbellishmentTypeModel object = items.get(position);
        String nameStr = object.getName();

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_designer_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        ImageView checkMark = vi.findViewById(R.id.checkMark);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        // Rows are reused through convertView, so the mark is reset to GONE on each bind before
        // the match test decides whether to show it again.
        checkMark.setVisibility(View.GONE);
        // The selected value is compared with the item's name, not its object id, ignoring case,
        // so a selection of "glass" marks a row named "Glass".
        if (mSelectedObjectID.equalsIgnoreCase(nameStr)) {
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
        void onItemClick(EmbellishmentTypeModel item);
    }

    /**
     * Clears and refills the list object held in items instead of replacing it, so any other
     * holder of that list sees the change. No notifyDataSetChanged is issued here.
     */
    public void updateNewList(List<EmbellishmentTypeModel> list) {
        items.clear();
        items.addAll(list);
    }

}
