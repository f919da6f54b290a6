/*
 * Keeps the text size from the layout as its largest size. Whenever the view's size or text
 * changes, it shrinks the font one pixel at a time until the wrapped text fits the available
 * height or reaches the floor. Each fit starts again from the largest size, so shorter text can
 * grow back.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the height it has.
 */
public class AdjustableTextView extends TextView {

    /**
     * A lower bound in pixels, because fitText applies sizes with COMPLEX_UNIT_PX.
     */
    private static final float MIN_TEXT_SIZE = 8f;

    private float maxTextSize;

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize returns pixels, so this is where every fit starts and the largest size it
        // can reach.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout the width and height are zero, so the fit waits for onSizeChanged.
        if (maxTextSize == 0 || width <= 0 || height <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Starting from e.g. 20 px, sizes 20, 19, 18 and so on are measured until the wrapped
        // height fits; text that never fits stops at 8 px.
        while (size > MIN_TEXT_SIZE && textHeight(paint, width) > height) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Lays out the whole text wrapped at the given width with this paint and returns its total
     * height.
     */
    private int textHeight(TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build().getHeight();
    }
}
