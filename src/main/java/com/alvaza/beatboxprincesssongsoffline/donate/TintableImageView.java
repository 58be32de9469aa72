/*
 * Image view that tints its drawable with a color state list, read from a styled attribute at
 * construction or set later through setImageTintList. The list and blend mode are kept in fields,
 * and whenever the drawable state changes, the color that matches the new state is applied again
 * as a color filter.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
	    super(context, attrs, defStyleAttr);
	    loadTintAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint()
	{
	    if(tintList != null)
	    {
	        // A state with no entry in the list resolves to 0, which is fully transparent black.
	        int colorForCurrentState = tintList.getColorForState(getDrawableState(), 0);
	        setColorFilter(colorForCurrentState, tintMode);
	    }
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int styleAttr)
	{
	    if(context != null)
	    {
	        try
	        {
	            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, styleAttr, 0);
	            // The tint is first read as a resource id, so color-list resources resolve through
	            // AppCompatResources. Otherwise the inline value is used, which may be null.
	            int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
	            if(tintResId != 0)
	                this.tintList = AppCompatResources.getColorStateList(context, tintResId);
	            else this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
	            a.recycle();
	            // Applied at once so the first draw already shows the tint; a missing resource is
	            // caught below and leaves the view untinted.
	            applyTint();
	        }
	        catch(Resources.NotFoundException e)	{}
	    }
	}

	public final void setImageTintList(ColorStateList list, PorterDuff.Mode mode)
	{
	    this.tintList = list;
	    this.tintMode = mode;

	    // A null list clears any current filter instead of leaving the previous tint in place.
	    if(list != null)
	    {
	        int colorForCurrentState = list.getColorForState(getDrawableState(), 0);
	        super.setColorFilter(colorForCurrentState, mode);
	        invalidate();
	    }
	    else super.clearColorFilter();
	}

	@Override
	protected void drawableStateChanged()
	{
	    super.drawableStateChanged();
	    // Only stateful lists are checked again, since a list that is not stateful gives the same
	    // color in every state.
	    if(tintList != null && tintList.isStateful()) applyTint();
	}
}
