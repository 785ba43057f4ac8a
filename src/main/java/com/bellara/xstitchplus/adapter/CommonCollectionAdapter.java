/*
 * Shows collection entries as thumbnail tiles. Each ParseObject's "thumbnail" file is loaded by
 * URL through Glide, with a placeholder and full disk caching. Taps send the whole ParseObject to
 * the listener, and updateNewList refills the held list in place.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.bellara.xstitchplus.R;

import java.util.List;

public class CommonCollectionAdapter extends BaseAdapter {

    private Context ctx;
    public List<ParseObject> items;
    private onClick onItemClickEvent;

    public CommonCollectionAdapter(List<ParseObject> items, Context ctx, onClick listener) {
        this.items = items;
        this.ctx = ctx;
        this.onItemClickEvent = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // getItemId returns the position here, while getItem returns the same position boxed as an
        // Object.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ParseObject object = items.get(position);

        View vi = convertView;
        if (vi == null) {

            vi = View.inflate(ctx, R.layout.adapter_my_journal_collection, null);
        }
        RelativeLayout root = vi.findViewById(R.id.rootLayout);
        ImageView ivThumbnail = vi.findViewById(R.id.imageView1);
        // A missing field gives null and takes the else branch; a value of a type other than
        // ParseFile would throw ClassCastException.
        ParseFile thumbnail = (ParseFile) object.get("thumbnail");
        // Without a thumbnail any load still pending for a recycled view is cancelled and the
        // placeholder set directly. The view would otherwise keep or later get the previous
        // item's image.
        if (thumbnail != null) {
            String thumbnailUrl = thumbnail.getUrl();
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.placeholder_thumb);
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            int height = ivThumbnail.getHeight();
            // override(int) uses the view's current height as both target width and height, so a
            // view 200 pixels high requests a 200 x 200 image. A view not yet laid out reports a
            // height of 0.
            options.override(height);
            Glide.with(ctx).load(thumbnailUrl).apply(options).into(ivThumbnail);

        } else {
            Glide.with(ctx).clear(ivThumbnail);
            ivThumbnail.setImageResource(R.drawable.placeholder_thumb);
        }



        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickEvent.onItemClick(object);
            }

        });

        return vi;
    }

    public interface onClick {
        void onItemClick(ParseObject item);
    }

    /**
     * Clears and refills the list object in items; the grid changes only after the adapter is
     * notified elsewhere.
     */
    public void updateNewList(List<ParseObject> list) {
        items.clear();
        items.addAll(list);
    }

}
