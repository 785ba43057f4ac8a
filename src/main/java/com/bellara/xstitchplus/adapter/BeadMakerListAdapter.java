/*
 * Lists embellishment makers by name using the plain list row layout, with no selection mark. Each
 * row tap passes the bound maker to the onClick listener, and updateNewList refills the existing
 * list in place.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.EmbellishmentMakerModel;

import java.util.List;

public class BeadMakerListAdapter extends BaseAdapter {
    public List<EmbellishmentMakerModel> items;
    private Context ctx;
    private onClick onItemClickEvent;

    public BeadMakerListAdapter(List<EmbellishmentMakerModel> items, Context ctx, onClick listener) {
        this.items = items;
        this.ctx = ctx;
        onItemClickEvent = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the maker; the maker is read from items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EmbellishmentMakerModel object = items.get(position);
        String nameStr = object.getName();

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        // The listener is set again on every bind, so a recycled row reports the model at its
        // current position rather than the one it was first created for.
        root.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onItemClickEvent.onItemClick(object);
            }

        });

        return vi;
    }


    public interface onClick {
        void onItemClick(EmbellishmentMakerModel item);
    }

    /**
     * Replaces the contents of items without notifying the view. An empty list leaves zero rows
     * once the view redraws.
     */
    public void updateNewList(List<EmbellishmentMakerModel> list) {
        items.clear();
        items.addAll(list);
    }

}
