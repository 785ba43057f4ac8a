/*
 * Shows a list of Parse records as one-line rows, each giving its record to the onClick callback
 * passed to the constructor. getView reuses a recycled row view when one is passed in and sets the
 * name again on every call. The name is struck through only when the record's "active" field is
 * present and false. The adapter keeps the caller's list object, and updateNewList refills that
 * same list in place.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.bellara.xstitchplus.R;

import java.util.List;

public class ShopingAdapter extends BaseAdapter {

    public List<ParseObject> items;
    private Context ctx;
    private onClick onItemClickEvent;

    public ShopingAdapter(List<ParseObject> items, Context ctx, onClick event) {
        this.items = items;
        this.ctx = ctx;
        this.onItemClickEvent = event;
    }

    public interface onClick {
        void onItemClick(ParseObject item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null rather than the record, so callers read the record from items or get it
        // through the click callback.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The "name" field is cast to String, so a field holding another type throws
        // ClassCastException during binding.
        final ParseObject object = items.get(i);
        String name = (String) object.get("name");

        if (view == null) {
            view = View.inflate(ctx, R.layout.adapter_shopping, null);
        }

        TextView nameView = view.findViewById(R.id.textView1);
        // inactive items are shown struck through
        if(object.get("active") != null && object.getBoolean("active") == false) {
            String htmlString="<strike>" + name + "</strike>";
            nameView.setText(Html.fromHtml(htmlString));
        }else{
            nameView.setText(name);
        }

        RelativeLayout root = view.findViewById(R.id.rootLayout);
        // A new listener is set on each bind, replacing the one left on a recycled row, so a click
        // reports the record this row now shows.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickEvent.onItemClick(object);
            }
        });

        return view;
    }

    /**
     * Empties and refills the list given to the constructor, so the caller's list changes too;
     * nothing here calls notifyDataSetChanged.
     */
    public void updateNewList(List<ParseObject> newList){
        items.clear();
        items.addAll(newList);
    }
}
