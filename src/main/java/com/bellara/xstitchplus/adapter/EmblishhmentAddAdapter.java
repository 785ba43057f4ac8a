/*
 * Shows embellishment templates as rows of item number and name, and lets the user tick several of
 * them. A template whose name and maker both appear in the given embellishment array, ignoring
 * case, is drawn grey and ignores taps. Tapping any other row adds the template to selectedItems
 * or removes it, then redraws the list. getView shows the check mark only for templates in
 * selectedItems.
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
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTemplateModel;

import java.util.ArrayList;
import java.util.List;

public class EmblishhmentAddAdapter extends BaseAdapter
{
    public List<EmbellishmentTemplateModel> items;
    /**
     * Templates the user has ticked, kept in tap order and matched through the templates' equals.
     * It starts empty, and updateNewList leaves it as it is.
     */
    public List<EmbellishmentTemplateModel> selectedItems;
    private Context ctx;
    /**
     * When this is null, no row is greyed out, because getView checks for null before calling
     * isContainName.
     */
    private EmbellishmentModel[] mEmbellishmentModels;

    public EmblishhmentAddAdapter(List<EmbellishmentTemplateModel> items, EmbellishmentModel[] mEmbellishmentModels, Context ctx)
    {
        this.items = items;
        this.ctx = ctx;
        this.mEmbellishmentModels = mEmbellishmentModels;

        selectedItems = new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        final EmbellishmentTemplateModel template = items.get(position);

        String itemNumber = String.valueOf(template.getItemNumber());
        String name = template.getName();

        // Item number 12 with name "Heart" gives "12 Heart".
        String strTitle = itemNumber + " " + name;

        if (view == null)
        {
            view = View.inflate(ctx, R.layout.adapter_designer_list, null);
        }

        LinearLayout rootLayout = view.findViewById(R.id.rootLayout);
        ImageView checkMark = view.findViewById(R.id.checkMark);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(strTitle);

        // A greyed row has its click listener removed, so a recycled view that was clickable for
        // another template stops toggling.
        if (mEmbellishmentModels != null && isContainName(template.getName(), template.getMaker()))
        {
            rootLayout.setOnClickListener(null);
            textView.setTextColor(ctx.getResources().getColor(R.color.colorGrey));
        }
        else
        {
            textView.setTextColor(ctx.getResources().getColor(R.color.colorBlack));
            rootLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (selectedItems.contains(template))
                    {
                        selectedItems.remove(template);
                    }
                    else
                    {
                        selectedItems.add(template);
                    }

                    // Redrawing rebinds each visible row, which is how the check mark below
                    // follows the toggle.
                    notifyDataSetChanged();
                }
            });
        }

        //
        // check mark
        //
        checkMark.setVisibility(View.GONE);

        // The mark is hidden first and shown only for selected templates, so a recycled row does
        // not keep another template's mark.
        if (selectedItems.contains(template))
            checkMark.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Refills the existing list object, so the list passed to the constructor changes too. newList
     * must be a different list, because items is emptied first.
     */
    public void updateNewList(List<EmbellishmentTemplateModel> newList)
    {
        items.clear();
        items.addAll(newList);
    }

    /**
     * Stops at the first model whose name and maker both match ignoring case, e.g. "Heart"/"Maker
     * A" matches "heart"/"MAKER A". Callers must ensure mEmbellishmentModels is not null.
     */
    private boolean isContainName(String strName, String strMaker)
    {
        boolean isContainName = false;

        for (EmbellishmentModel model : mEmbellishmentModels)
        {
            if (model.getName().equalsIgnoreCase(strName) && model.getMaker().equalsIgnoreCase(strMaker))
            {
                isContainName = true;
                break;
            }
        }

        return isContainName;
    }
}
