/*
 * Caches the row view and gives typed lookups by id; setText and setImage do nothing when the id
 * is not found or the view is not a TextView or ImageView.
 */
package com.syronix.android.moji.view.recycler;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder
{
    private View view;

    public RecyclerViewHolder(View itemView)
    {
        super(itemView);
        view = itemView;
    }

    public View getView()
    {
        return view;
    }

    public <V extends View> V findView(int viewId)
    {
        if (this.view == null)
            return null;
        // The cast to V is unchecked, so a wrong type shows up as a ClassCastException where the
        // caller assigns the result.
        return (V) view.findViewById(viewId);
    }

    public void setText(int viewId, CharSequence text)
    {
        View view = findView(viewId);
        if (view != null && view instanceof TextView)
        {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
    }

    public void setImage(int viewId, Drawable drawable)
    {
        View view = findView(viewId);
        if (view != null && view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(drawable);
        }
    }
}
