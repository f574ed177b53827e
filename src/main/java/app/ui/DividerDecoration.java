/*
 * RecyclerView decoration that draws white bars 1 dp high between rows. getItemOffsets reserves
 * the space under each item. onDraw fills that space with the paint built once in the constructor,
 * spanning the list's width inside its left and right padding.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    Paint paint;

    public DividerDecoration() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    /**
     * Converts dp to pixels with the display density, truncating toward zero. For example, 1 dp at
     * density 2.0 gives 2 px, and at 0.75 it gives 0 px. Only negative results are raised to 1.
     */
    public static int dpToPx(float dp, Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px < 0 ? 1 : px;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves 1 dp under every item, including the last, so onDraw has room to draw.
        outRect.bottom = dpToPx(1, parent.getContext());
    }

    // Draws a divider line below every child except the last one
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerHeight = dpToPx(1, parent.getContext());
        int left = parent.getPaddingLeft();
        // Stops short of the right padding, so dividers line up with the content area and not the
        // full view width.
        int right = parent.getWidth() - parent.getPaddingRight();

        // Subtracting one skips the last attached child; with no children the count is -1 and the
        // loop does not run.
        int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The bar starts below the child's bottom margin and is as tall as the reserved
            // offset.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;

            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
