/*
 * Shrinks a single line of text to fit the view's width. The text size found at construction is
 * the upper bound. Each text change, width change or measure pass restarts from that bound and
 * steps down one pixel at a time until the text fits between the paddings or the lower bound is
 * reached.
 */
package com.norbevia.engsaying;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    private float minTextSize, maxTextSize;

    public CustomTextView(Context context) {
        super(context);
        init();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs after the superclass constructor, so the text size set from XML attributes becomes the
     * ceiling. The floor is 1dp, e.g. 1*2.0+0.5=2.5, truncated to 2px at density 2.0.
     */
    private void init() {
        maxTextSize = getTextSize();
        minTextSize = convertToPx(1);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3dp at density 1.5 gives
     * 4.5+0.5=5.0, so 5px.
     */
    public int convertToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A width of 0 (before layout, or from an unspecified measure) leaves the size untouched.
     * Example: with a 40px ceiling, 200px available and text measuring 230px at 40px, the sizes
     * 39, 38 and so on are tried until the measurement is at most 200px.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
            float trySize = maxTextSize;

            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
            while ((trySize > minTextSize) && (getPaint().measureText(text) > availableWidth)) {
                trySize -= 1;

                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }

                setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int totalStart, final int before, final int after) {
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

    /**
     * Fits against the width the parent offers before the superclass measures, so the measured
     * height follows the shrunk size.
     */
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        refitText(this.getText().toString(), parentWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
}
