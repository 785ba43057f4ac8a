/*
 * Backs an image slider of SliderImageModel items whose list ends with an "add photo" placeholder,
 * a model built with the name "emptyPhoto". renewItems adopts the caller's list. addNewItem puts a
 * new image in place of the last entry and re-adds that entry only while fewer than four items
 * remain. deleteItem appends a placeholder after a removal when the check finds none left.
 * onBindViewHolder shows the addphoto drawable for the placeholder and for a null path, loads the
 * model's image path through Glide otherwise, and reports page clicks with the model and position.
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
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.parseclasses.SliderImageModel;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderLocalAdapter extends SliderViewAdapter<SliderLocalAdapter.SliderLocalAdapterVH> {
    /**
     * Starts empty, so getCount is 0 until renewItems or addItem is called.
     */
    private List<SliderImageModel> mSliderItems = new ArrayList<>();

    private Context context;
    private onClick onItemClickEvent;

    public SliderLocalAdapter(Context context, onClick event) {
        this.context = context;
        this.onItemClickEvent = event;
    }

    public void renewItems(List<SliderImageModel> sliderItems) {
        // Keeps the caller's list object, so later adds and deletes here also change the caller's
        // list.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // position must be in range, or List.remove throws; the loop then checks the remaining
        // items for the placeholder name.
        this.mSliderItems.remove(position);
        boolean isContainEmptyItem = false;
        for(SliderImageModel item : mSliderItems) {
            if(item.getImageName() == "emptyPhoto") {
                isContainEmptyItem = true;
            }
        }
        // keep an "add photo" placeholder item in the list
        if(isContainEmptyItem == false) {
            // Builds a placeholder with the "emptyPhoto" marker and appends it through addItem,
            // which also notifies the slider.
            SliderImageModel placeholder = new SliderImageModel("emptyPhoto", "");
            addItem(placeholder);
        }
        else{
            notifyDataSetChanged();
        }
    }

    public void addItem(SliderImageModel sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    public void addNewItem(SliderImageModel sliderItem) {
        // Needs a non-empty list; on an empty one get(-1) throws. Example: [a, placeholder] plus b
        // becomes [a, b], size 2 is under 4, so the placeholder returns: [a, b, placeholder]. From
        // [a, b, c, placeholder], adding d leaves four images and drops the placeholder.
        SliderImageModel lastItem = this.mSliderItems.get(this.mSliderItems.size() - 1);
        this.mSliderItems.remove(this.mSliderItems.size() - 1);
        this.mSliderItems.add(sliderItem);

        if(this.mSliderItems.size() < 4) {
            this.mSliderItems.add(lastItem);
        }

        // Notifies once, after both the removal and the additions, so the slider redraws with the
        // final list.
        notifyDataSetChanged();
    }

    public List<SliderImageModel> getItemList() {
        // Returns the live list, not a copy.
        return this.mSliderItems;
    }

    @Override
    public SliderLocalAdapterVH onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image_slider, null);
        return new SliderLocalAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(SliderLocalAdapterVH viewHolder, final int position) {
        final SliderImageModel sliderItem = mSliderItems.get(position);
        // Cancels a load still pending for a recycled holder, so it cannot cover this item's image.
        Glide.with(viewHolder.itemView).clear(viewHolder.imageViewBackground);

        if(sliderItem.getImageName() == "emptyPhoto") {
            viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
        }
        else{
            // The addphoto drawable is set first, so it shows until Glide swaps in the placeholder
            // or image, and stays when the path is null.
            viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
            String imagePath = sliderItem.getImagePath();
            if(imagePath != null) {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.placeholder2);
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                // The single-value override asks Glide for an image whose width and height both
                // equal the view's current height.
                options.override(viewHolder.imageViewBackground.getHeight());
                Glide.with(viewHolder.itemView)
                        .load(imagePath)
                        .apply(options)
                        .fitCenter()
                        .into(viewHolder.imageViewBackground);
            } else{
                viewHolder.imageViewBackground.setImageResource(R.drawable.addphoto);
            }
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the model and the position this page was bound with.
                onItemClickEvent.onItemClick(sliderItem, position);
            }
        });

    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderLocalAdapterVH extends SliderViewAdapter.ViewHolder {

        /**
         * Kept here so binds reach the page view and its image without looking them up again.
         */
        View itemView;
        ImageView imageViewBackground;
        ImageView imageGifContainer;

        public SliderLocalAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            this.itemView = itemView;
        }
    }

    /**
     * Receives the tapped model and its slider position.
     */
    public interface onClick {
        void onItemClick(SliderImageModel item, int position);
    }
}
