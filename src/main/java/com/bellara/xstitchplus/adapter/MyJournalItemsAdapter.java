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

/**
 * Lists journal objects with name, status, notes and thumbnail, and filters them by name.
 */
public class MyJournalItemsAdapter extends BaseAdapter implements Filterable
{
    private onClick onItemClickEvent;

    public List<ParseObject> items;
    /**
     * The full list the filter searches. The constructor makes it the same list object as items,
     * and the two diverge only after a filter publishes a new list.
     */
    public List<ParseObject> allItems;


    private Context ctx;




    public MyJournalItemsAdapter(List<ParseObject> items, Context ctx, onClick onItemClickEvent)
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
        // Returns the position itself, not the object.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        final ParseObject object = items.get(position);

        if (view == null)
        {
            view = View.inflate(ctx, R.layout.adapter_my_journal, null);
        }

        //
        // text1
        //
        String name = object.getString("name");

        // A missing name shows as "Unknown" and missing notes as empty text.
        if (name == null)
            name = "Unknown";

        //
        //  notes
        //
        String notes = object.getString("notes");
        if (notes == null)
        {
            notes = "";
        }

        //
        // status
        //
        ParseObject objectStatus = object.getParseObject("status");
        // The status must be already fetched. Its "status" field is the text shown, and an entry
        // without one shows none.
        String status = objectStatus != null ? objectStatus.getString("status") : "";

        RelativeLayout rootLayout = view.findViewById(R.id.rootLayout);
        TextView txtName = view.findViewById(R.id.text1);
        TextView txtStatus = view.findViewById(R.id.text2);
        TextView txtNotes = view.findViewById(R.id.text3);
        ImageView imageView = view.findViewById(R.id.imageView1);

        txtName.setText(name);
        txtStatus.setText(status);
        txtNotes.setText(notes);

        //
        // Thumbnail
        //
        ParseFile file = (ParseFile) object.get("thumbnail");
        if (file != null)
        {
            String thumbnailUrl = file.getUrl();

            RequestOptions opts = new RequestOptions();
            opts.placeholder(R.drawable.placeholder_thumb);
            opts.diskCacheStrategy(DiskCacheStrategy.ALL);
            // One value sets both width and height, taken from the view's current height. A view
            // not yet laid out reports 0.
            opts.override(imageView.getHeight());

            Glide.with(ctx)
                    .load(thumbnailUrl)
                    .apply(opts)
                    .into(imageView);
        }
        else
        {
            // Set explicitly, with any load still pending for a recycled row cancelled, so the row
            // does not keep or later get the previous entry's image.
            Glide.with(ctx).clear(imageView);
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
                // object is captured on every bind, so a recycled row reports the entry it now
                // shows.
                onItemClickEvent.onItemClick(object);
            }
        });

        return view;
    }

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
                // Both branches make the result the visible list. An empty result leaves no rows.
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

            // Runs off the UI thread; publishResults then runs on the UI thread.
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
                        // never matches.
                        String name = object.getString("name");
                        if (name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            filteredList.add(object);
                        }

                    }
                    filterResults.values = filteredList;
                    filterResults.count  = filteredList.size();
                }

                return filterResults;
            }

        };
    }





    public interface onClick
    {
        void onItemClick(ParseObject object);
    }

}
