/*
 * Lists project status records as single-line rows, each showing the record's status field. The
 * row whose objectId equals the id given at construction, ignoring case, gets a check mark. Taps
 * are reported through the onClick callback. No method here changes the selected id, so tapping
 * reports a record without moving the mark.
 */
package com.bellara.xstitchplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.bellara.xstitchplus.R;

import java.util.List;

public class ProjectStatusAdapter extends BaseAdapter
{
    public List<ParseObject> items;
    private Context ctx;
    private onClick onItemClickEvent;

    /**
     * getView calls equalsIgnoreCase on this for every row, so it must not be null.
     */
    private String mSelectedObjectID;

    public ProjectStatusAdapter(List<ParseObject> items, Context ctx, String mSelectedObjectID, onClick onItemClickEvent)
    {
        this.items = items;
        this.ctx = ctx;
        this.onItemClickEvent = onItemClickEvent;

        this.mSelectedObjectID = mSelectedObjectID;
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        final ParseObject object = items.get(position);

        String status = object.getString("status");
        if (view == null)
        {
            view = View.inflate(ctx, R.layout.adapter_project_status, null);
        }

        LinearLayout rootLayout = view.findViewById(R.id.rootLayout);
        ImageView checkMark = view.findViewById(R.id.checkMark);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(status);

        //
        // check mark
        //
        checkMark.setVisibility(View.GONE);

        // The mark is hidden first and shown only on a match, so a recycled row does not keep
        // another record's mark.
        if (mSelectedObjectID.equalsIgnoreCase(object.getObjectId()))
            checkMark.setVisibility(View.VISIBLE);

        rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reports the record only; the check mark stays where mSelectedObjectID puts it.
                onItemClickEvent.onItemClick(object);
            }
        });

        return view;
    }

    /**
     * Refills the list in place without a redraw. newList must be a different list, because items
     * is emptied first.
     */
    public void updateNewList(List<ParseObject> newList)
    {
        items.clear();
        items.addAll(newList);
    }

    public interface onClick
    {
        void onItemClick(ParseObject object);
    }
}
