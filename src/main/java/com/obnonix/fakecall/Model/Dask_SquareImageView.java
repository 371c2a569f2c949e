/*
 * An ImageView that measures normally and then sets its height to its measured width. For example,
 * a measured size of 300×120 becomes 300×300.
 */
package com.obnonix.fakecall.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Dask_SquareImageView extends ImageView {

    public Dask_SquareImageView(Context context) {
        super(context);
    }

    public Dask_SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Dask_SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure must run first so that getMeasuredWidth reflects the width spec from
        // the parent.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        setMeasuredDimension(width, width); // force square view by setting height = width
    } }
