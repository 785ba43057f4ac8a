/*
 * Lists thread makers by name using the plain row layout, with no selection state. Taps pass the
 * bound maker to the listener, and updateNewList empties and refills the same list object.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.ThreadMakerModel;

import java.util.List;

public class CommonListAdapter extends BaseAdapter {
    public List<ThreadMakerModel> items;
    private Context ctx;
    private onClick onItemClickEvent;

    public CommonListAdapter(List<ThreadMakerModel> items, Context ctx, onClick listener) {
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
        // getItem returns the position and getItemId is always 0; the maker itself comes from
        // items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ThreadMakerModel object = items.get(position);
        String nameStr = object.getName();

        View vi = convertView;
        if (vi == null) {
            vi = View.inflate(ctx, R.layout.adapter_list, null);
        }

        LinearLayout root = vi.findViewById(R.id.rootLayout);
        TextView tvText = vi.findViewById(R.id.textView);
        tvText.setText(nameStr);

        // Rebound on each call, so a recycled row always reports the maker now at its position.
        root.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onItemClickEvent.onItemClick(object);
            }

        });

        return vi;
    }


    public interface onClick {
        void onItemClick(ThreadMakerModel item);
    }

    /**
     * Replaces the contents of items in place without any notify call.
     */
    public void updateNewList(List<ThreadMakerModel> list) {
        items.clear();
        items.addAll(list);
    }

}
