/*
 * Backs an image slider of Parse photo records whose list ends with an "add photo" placeholder, a
 * record that has a non-null "emptyPhoto" string. renewItems adopts the caller's list as it is.
 * addNewItem puts a new photo in place of the last entry and re-adds that entry only while fewer
 * than four items remain. deleteItem appends a fresh placeholder when none is left.
 * onBindViewHolder shows the addphoto drawable for the placeholder and for records with no file
 * URL, loads the "photo" file URL through Glide otherwise, and reports each page click with its
 * record and position.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.bellara.xstitchplus.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {
    /**
     * Starts empty, so getCount is 0 until renewItems or addItem is called.
     */
    private List<ParseObject> mSliderItems = new ArrayList<>();

    private Context context;
    private onClick onItemClickEvent;

    public SliderAdapter(Context context, onClick event) {
        this.context = context;
        this.onItemClickEvent = event;
    }

    public void renewItems(List<ParseObject> sliderItems) {
        // Keeps the caller's list object, so addItem, deleteItem and addNewItem also change the
        // list the caller holds.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // position must be in range, or List.remove throws. The loop then checks every remaining
        // item for the placeholder marker.
        this.mSliderItems.remove(position);
        boolean isContainEmptyItem = false;
        for(ParseObject item : mSliderItems) {
            if(item.getString("emptyPhoto") != null) {
                isContainEmptyItem = true;
            }
        }
        // keep an "add photo" placeholder item in the list
        if(isContainEmptyItem == false) {
            // The placeholder is a new record of class "photos_chart" whose only field is the
            // "emptyPhoto" marker.
            ParseObject placeholder = new ParseObject("photos_chart");
            placeholder.put("emptyPhoto", "emptyPhoto");
            addItem(placeholder);
        }
        else{
            notifyDataSetChanged();
        }
    }

    public void addItem(ParseObject parseObject) {
        this.mSliderItems.add(parseObject);
        notifyDataSetChanged();
    }

    public ParseObject getItemAtPosition(int position){
        // Returns the live record; position must be between 0 and getCount() - 1.
        return this.mSliderItems.get(position);
    }

    public void addNewItem(ParseObject parseObject) {
        // Needs a non-empty list whose last entry is the entry to keep. Example: [p1, placeholder]
        // plus p2 becomes [p1, p2], size 2 is under 4, so the placeholder returns: [p1, p2,
        // placeholder]. From [p1, p2, p3, placeholder], adding p4 leaves four photos and drops the
        // placeholder.
        ParseObject lastItem = this.mSliderItems.get(this.mSliderItems.size() - 1);
        this.mSliderItems.remove(this.mSliderItems.size() - 1);
        this.mSliderItems.add(parseObject);

        if(this.mSliderItems.size() < 4) {
            this.mSliderItems.add(lastItem);
        }
    }

    public List<ParseObject> getItemList() {
        // Returns the live list, not a copy.
        return this.mSliderItems;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image_slider, null);
        return new SliderAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {
        final ParseObject sliderItem = mSliderItems.get(position);
        // Cancels a load still pending for a recycled holder, so it cannot cover this item's image.
        Glide.with(viewHolder.itemView).clear(viewHolder.imageViewBackground);

        if(sliderItem.getString("emptyPhoto") != null) {
            viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
        }
        else{
            // The addphoto drawable is set first, so it shows until Glide swaps in the placeholder
            // or photo, and stays when the record has no file or URL.
            viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
            ParseFile file = (ParseFile) sliderItem.get("photo");
            if(file != null) {
                String imagePath = file.getUrl();
                if (imagePath != null) {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.placeholder2);
                    // DiskCacheStrategy.ALL keeps both the downloaded original and the resized
                    // result in Glide's disk cache.
                    options.diskCacheStrategy(DiskCacheStrategy.ALL);
                    // The single-value override asks Glide for an image whose width and height
                    // both equal the view's current height.
                    options.override(viewHolder.imageViewBackground.getHeight());
                    Glide.with(viewHolder.itemView)
                            .load(imagePath)
                            .apply(options)
                            .fitCenter()
                            .into(viewHolder.imageViewBackground);
                } else {
                    viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
                }
            }
            else{
                viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
            }
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the record and the position this page was bound with.
                onItemClickEvent.onItemClick(sliderItem, position);
            }
        });

    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        /**
         * Kept here so binds reach the page view and its image without looking them up again.
         */
        View itemView;
        ImageView imageViewBackground;
        ImageView imageGifContainer;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            this.itemView = itemView;
        }
    }

    /**
     * Receives the tapped record and its slider position.
     */
    public interface onClick {
        void onItemClick(ParseObject item, int position);
    }
}
