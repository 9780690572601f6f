/*
 * Single-choice tag picker: setTags builds one TextView per string inside the wrapping
 * StackLayout, and tapping a tag restyles every tag so only the tapped one carries the selected
 * style. All styling goes through applyStyle, which copies background and padding out of a style
 * resource and then applies that style's text appearance. The optional listener is told the tapped
 * position after the restyle.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ef.evc2015.R;

public class SingleTagSelect extends StackLayout {

    private OnItemSelectedListener listener = null;

    public SingleTagSelect(Context context) {
        super(context);
        setBackgroundResource(R.color.whiteColor);
    }

    public SingleTagSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.whiteColor);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * setTextAppearance does not apply background or padding, so those are read here by hand. The
     * background is read as a color and defaults to 0, which is transparent. Each side's padding
     * falls back to the general padding, and that falls back to 0.
     */
    public void applyStyle(TextView textView, Context context, @StyleRes int resId) {
        TypedArray a = textView.getContext().obtainStyledAttributes(resId, new int[]{
                android.R.attr.background,
                android.R.attr.padding,
                android.R.attr.paddingLeft,
                android.R.attr.paddingTop,
                android.R.attr.paddingRight,
                android.R.attr.paddingBottom
        });
        textView.setBackgroundColor(a.getColor(0, 0));
        int padding = a.getDimensionPixelSize(1, 0);
        textView.setPadding(
                a.getDimensionPixelSize(2, padding),
                a.getDimensionPixelSize(3, padding),
                a.getDimensionPixelSize(4, padding),
                a.getDimensionPixelSize(5, padding));
        a.recycle();

        textView.setTextAppearance(context, resId);
    }

    public void setTags(String[] tags) {
        // The old tags are dropped first, so a null or empty array leaves the picker blank.
        this.removeAllViews();
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            TextView textView = new TextView(getContext());
            textView.setText(tag);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            applyStyle(textView, getContext(), R.style.Survey_Tag);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView item = (TextView) v;
                    int selectedIndex = -1;
                    int cnt = getChildCount();
                    // Walks all children, which must all be TextViews made by setTags. For
                    // example, with tags A, B and C, tapping B gives B the selected style, resets
                    // A and C, and reports index 1.
                    for (int i = 0; i < cnt; i++) {
                        TextView c = (TextView) getChildAt(i);
                        if (c == item) {
                            applyStyle(c, getContext(), R.style.Survey_Tag_Selected);
                            selectedIndex = i;
                        } else {
                            applyStyle(c, getContext(), R.style.Survey_Tag);
                        }
                    }
                    if (listener != null) {
                        // The data passed is the view's tag object, not its displayed text.
                        listener.onItemSelected(selectedIndex, item.getTag());
                    }
                }
            });

            this.addView(textView);
        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(int index, Object data);
    }
}
