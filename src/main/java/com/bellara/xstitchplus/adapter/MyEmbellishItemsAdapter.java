/*
 * Lists the user's embellishment records with a number-and-name line, a maker-and-type line, notes
 * and a thumbnail, and hands the tapped record to the onClick callback. items is what the list
 * shows, and allItems is what the name filter searches. performFiltering builds a result from
 * allItems, and publishResults puts that result into items and redraws. updateNewList refills both
 * lists in place.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.bellara.xstitchplus.R;

import java.util.ArrayList;
import java.util.List;

public class MyEmbellishItemsAdapter extends BaseAdapter implements Filterable
{
    /**
     * getView calls this without a null check, so it must be set before any row is tapped.
     */
    private onClick onItemClickEvent;

    public List<ParseObject> items;
    /**
     * The full list the filter searches. The constructor makes it the same list object as items,
     * and the two diverge only after a filter publishes a new list.
     */
    public List<ParseObject> allItems;


    private Context ctx;

    /**
     * Keeps the caller's list itself, so updateNewList and the filter both work on that same list
     * object until a filter result replaces items.
     */
    public MyEmbellishItemsAdapter(List<ParseObject> items, Context ctx, onClick onItemClickEvent)
    {
        this.items = items;
        this.ctx = ctx;
        allItems = items;
        this.onItemClickEvent = onItemClickEvent;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position rather than the record; the record reaches callers through the
        // onClick callback.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so ids shift whenever the filter changes items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        // position indexes items, the currently shown and possibly filtered list, not allItems.
        final ParseObject object = items.get(position);

        if (view == null)
        {
            // A recycled view is reused as it is; every text and the image are set again below, so
            // nothing from its previous row stays.
            view = View.inflate(ctx, R.layout.adapter_my_journal, null);
        }

        //
        //  Item
        //
        RelativeLayout rootLayout = view.findViewById(R.id.rootLayout);
        TextView txtName = view.findViewById(R.id.text1);
        TextView txtMaker = view.findViewById(R.id.text2);
        TextView txtNotes = view.findViewById(R.id.text3);
        ImageView imageView = view.findViewById(R.id.imageView1);


        //
        //  Item Name
        //
        String itemName;
        if (object.getString("name") == null)
            itemName = "Unknown";
        else
            itemName = object.getString("name");

        //
        //  Item Number
        //
        String item_number;
        if (object.getString("itemNumber") == null)
            item_number = "";
        else
            item_number = object.getString("itemNumber");

        //
        //  Maker
        //
        String maker;
        // A missing maker shows as "Unknown", but only when a type exists, because the maker line
        // is built only then.
        if (object.getString("maker") == null)
            maker = "Unknown";
        else
            maker = object.getString("maker");

        //
        // Description ( Maker  Type)
        //
        String type;
        if (object.getString("type") == null)
            type = "";
        else
            type = object.getString("type");

        String strMaker_Type;
        // The maker line depends on the type. Maker null with type "Charm" gives "Unknown Charm",
        // and a missing type leaves the line empty even when a maker is set.
        if (object.getString("type") == null)
            strMaker_Type = "";
        else
            strMaker_Type = maker + " " +type;

        //
        //  Notes
        //
        String notes;
        if (object.getString("notes") == null)
        {
            notes = "";
        }
        else
        {
            notes = object.getString("notes");
        }

        //
        // Set Item ( ItemNumber  ItemName)
        //
        // Item number "12" with name "Heart" gives "12 Heart"; an empty number gives "Heart".
        if (item_number.equalsIgnoreCase(""))
            txtName.setText(itemName);
        else
            txtName.setText(item_number + " " + itemName);



        //
        //  Set Maker_Type
        //
        txtMaker.setText(strMaker_Type);

        // Set Notes
        txtNotes.setText(notes);

        //
        // Set Thumbnail
        //
        ParseFile file = (ParseFile) object.get("thumbnail");
        if (file != null)
        {
            String thumbnailUrl = file.getUrl();

            // The placeholder shows while loading, and the whole cache strategy keeps both the
            // downloaded and the resized image on disk.
            RequestOptions opts = new RequestOptions();
            opts.placeholder(R.drawable.placeholder_thumb);
            opts.diskCacheStrategy(DiskCacheStrategy.ALL);
            // The single-argument override uses the view's current height as both the width and
            // the height of the loaded image.
            opts.override(imageView.getHeight());

            Glide.with(ctx)
                    .load(thumbnailUrl)
                    .apply(opts)
                    .into(imageView);
        }
        else
        {
            // A record without a thumbnail shows the placeholder drawable.
            imageView.setImageResource(R.drawable.placeholder_thumb);
        }

        //
        // Event
        //
        rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reports the object captured for this binding, so a recycled row reports the
                // record it now shows.
                onItemClickEvent.onItemClick(object);
            }
        });

        return view;
    }

    /**
     * This replaces the contents of the lists, not the references, and it does not call
     * notifyDataSetChanged itself.
     */
    public void updateNewList(List<ParseObject> newList)
    {
        // newList must be a different list from items, because items is emptied first.
        items.clear();
        items.addAll(newList);

        // While allItems is still the same list as items, this leaves it holding newList
        // once, not twice.
        allItems.clear();
        allItems.addAll(newList);
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Either way, items becomes the published list, which is empty when nothing
                // matched, and the list redraws.
                if (results.count == 0)
                {
                    items = (List<ParseObject>) results.values;
                    notifyDataSetChanged();
                }
                else
                {
                    items = (List<ParseObject>) results.values;
                    notifyDataSetChanged();
                }

            }

            // Filter runs this on a worker thread and publishResults on the UI thread, so this
            // method only reads allItems and never touches items.
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {

                FilterResults filterResults = new FilterResults();

                if (constraint == null || constraint.length() == 0)
                {
                    // An empty query hands back allItems itself, so items and allItems
                    // become one list again.
                    filterResults.values = allItems;
                    filterResults.count  = allItems.size();

                }
                else
                {
                    List<ParseObject> filteredList = new ArrayList();

                    for (ParseObject object :allItems)
                    {
                        // Case-insensitive substring match on name. An object without a name
                        // does not match.
                        if (object.getString("name") != null && object.getString("name").toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            filteredList.add(object);
                        }

                    }
                    // The count is read only by publishResults.
                    filterResults.values = filteredList;
                    filterResults.count  = filteredList.size();
                }

                return filterResults;
            }

        };
    }

    /**
     * Receives the ParseObject of the tapped row, as taken from items when the row was bound.
     */
    public interface onClick
    {
        void onItemClick(ParseObject object);
    }
}
