/*
 * A GridLayoutManager that, once attached to a RecyclerView, may raise the span count so each
 * column's width stays close to a reference width divided by the default count. If the view has no
 * width yet, the calculation waits for a one-shot global-layout listener. The RecyclerView is held
 * weakly and dropped on detach.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  /** The constructor's default; each recomputation starts from it, not from the count in use. */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Tries counts from defaultSpanCount upward, at most nine of them, and stops as soon as the gap
   * from the target grows. Example: reference width 1080 and default 2 give a target of 540; a
   * 1600-pixel view gives 800 (gap 260), 533 (gap 7), then 400 (gap 140), so 3 is returned.
   */
  protected final int computeSpanCount(int defaultSpanCount)
  {
    RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null)
      return defaultSpanCount;
    if (recyclerView.getWidth() == 0)
    {
      // Width is not known yet; recompute once the view has been laid out.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return defaultSpanCount;
    }
    Context context = recyclerView.getContext();
    // When ScreenUtils reports no adjustment is wanted, the default count is kept whatever the
    // width.
    if (ScreenUtils.shouldAdjustColumns(context))
    {
      int width = recyclerView.getWidth();
      int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
      int bestDifference = Integer.MAX_VALUE;
      int bestSpanCount = defaultSpanCount;
      int previousDifference = Integer.MAX_VALUE;
      // Pick the span count whose column width is closest to the target width.
      for (int offset = 0; offset < 9; offset++)
      {
        int candidate = defaultSpanCount + offset;
        int difference = Math.abs(width / candidate - targetColumnWidth);
        if (difference < bestDifference)
        {
          bestSpanCount = candidate;
          bestDifference = difference;
        }
        else if (difference > previousDifference)
        {
          return bestSpanCount;
        }
        previousDifference = difference;
      }
      return bestSpanCount;
    }
    return defaultSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    // Set before computeSpanCount, which reads the view through this reference.
    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Holds the view strongly, but only until its first layout callback removes it.
   */
  protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // Removes itself first so it runs only once; the older method name is used below API level
      // 16, where the newer one does not exist.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
    }
  }
}
