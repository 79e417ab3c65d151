/*
 * Keeps the tag strings in a list and mirrors each one as a chip child whose view tag is that
 * string, so removal can find its chip by equals. When append mode is on, the input field is
 * created in the constructor and stays the last child, with every chip inserted before it. User
 * edits run input action or suggestion click, then submitInput, then addTagView, then onAppend; a
 * long press runs removeTagView, then onDelete. onMeasure and onLayout flow the visible children
 * left to right and wrap them with the same rule, so both passes must stay in step.
 */
package com.pelrafen.an.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags shown as chips that flow into lines. A tap on a chip goes to the OnTagClickListener.
 * In append mode (app:tagAppendMode, on by default) a field after the chips takes a new tag,
 * offering the suggestions as the user types, and a long press on a chip deletes it; such changes
 * made by the user are reported to the OnTagChangeListener. Tags set from code are not reported.
 */
public class TagGroup extends ViewGroup {

    public interface OnTagChangeListener {
        void onAppend(TagGroup tagGroup, String tag);

        void onDelete(TagGroup tagGroup, String tag);
    }

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    /**
     * Pixel gap used both between chips on a line and between lines.
     */
    private final int spacing;
    private final int chipPaddingH;
    private final int chipPaddingV;
    private final int accentColor;
    private final boolean appendMode;

    /**
     * Same order as the chips; addTagView keeps it free of empty and duplicate entries.
     */
    private final List<String> tags = new ArrayList<>();
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Null when append mode is off; addTagView and removeTagView check for it.
     */
    private AppCompatAutoCompleteTextView input;
    private OnTagChangeListener onTagChangeListener;
    private OnTagClickListener onTagClickListener;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(4);
        chipPaddingH = dp(12);
        chipPaddingV = dp(4);
        accentColor = ViewUtil.getThemeColorByAttr(context, R.attr.colorPrimary);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagGroup);
        try {
            // The attribute defaults to true, so a TagGroup without it gets an input field.
            appendMode = a.getBoolean(R.styleable.TagGroup_tagAppendMode, true);
        } finally {
            a.recycle();
        }
        if (appendMode) {
            addInput();
        }
    }

    public void setOnTagChangeListener(OnTagChangeListener listener) {
        this.onTagChangeListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    public List<String> getTags() {
        // A copy, so callers cannot change the list behind the chips.
        return new ArrayList<>(tags);
    }

    public void setTags(List<String> newTags) {
        // Iterates a copy because removeTagView removes from tags during the loop; empty or
        // duplicate entries in newTags are skipped by addTagView, and neither listener is called.
        for (String tag : new ArrayList<>(tags)) {
            removeTagView(tag);
        }
        for (String tag : newTags) {
            addTagView(tag);
        }
    }

    /**
     * Adds a tag at the end; an empty or already present tag is ignored.
     */
    public void appendTag(CharSequence tag) {
        // Trims before adding, so "  night " becomes "night"; this path does not call onAppend.
        addTagView(tag == null ? null : tag.toString().trim());
    }

    public void deleteTag(String tag) {
        removeTagView(tag);
    }

    /**
     * Words offered while a new tag is typed.
     */
    public void setSuggestions(List<String> suggestions) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions);
        if (input != null) {
            // A new adapter over the internal list on each call; without an input field the words
            // are only stored.
            input.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, this.suggestions));
        }
    }

    private boolean addTagView(String tag) {
        // Returns false for null, empty and already present tags, which keeps submitInput from
        // reporting them; the match is case sensitive, so "Door" and "door" both stay.
        if (TextUtils.isEmpty(tag) || tags.contains(tag)) {
            return false;
        }
        tags.add(tag);
        TextView chip = new AppCompatTextView(getContext());
        chip.setText(tag);
        chip.setTag(tag);
        chip.setTextColor(accentColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chip.setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV);
        chip.setBackground(makeChipBackground(false));
        chip.setOnClickListener(v -> {
            if (onTagClickListener != null) {
                // The lambda uses the captured tag string, not the chip's current text.
                onTagClickListener.onTagClick(tag);
            }
        });
        if (appendMode) {
            // Deleting by long press exists only in append mode, matching the only place onDelete
            // is reported.
            chip.setOnLongClickListener(v -> {
                removeTagView(tag);
                if (onTagChangeListener != null) {
                    onTagChangeListener.onDelete(this, tag);
                }
                return true;
            });
        }
        // Chips stand before the input field, which stays last.
        addView(chip, input == null ? getChildCount() : getChildCount() - 1);
        // True tells submitInput that a chip was really added, so onAppend fires once per new tag.
        return true;
    }

    private void removeTagView(String tag) {
        // An unknown tag leaves the views untouched.
        if (!tags.remove(tag)) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Skips the input field, whose view tag is not a tag string.
            if (child != input && tag.equals(child.getTag())) {
                removeViewAt(i);
                return;
            }
        }
    }

    private void addInput() {
        input = new AppCompatAutoCompleteTextView(getContext());
        input.setHint(R.string.tag_group_input_hint);
        input.setSingleLine(true);
        input.setMinEms(5);
        // Suggestions appear from the first typed character.
        input.setThreshold(1);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV);
        input.setBackground(makeChipBackground(true));
        input.setOnItemClickListener((parent, view, position, id) -> submitInput());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-down of a hardware Enter counts, so one press adds one tag rather than
            // two.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                submitInput();
                return true;
            }
            return false;
        });
        addView(input);
    }

    private void submitInput() {
        String tag = input.getText().toString().trim();
        // The field is cleared even when the text is rejected as empty or a duplicate.
        input.setText(null);
        if (addTagView(tag) && onTagChangeListener != null) {
            onTagChangeListener.onAppend(this, tag);
        }
    }

    /**
     * Rounded chip: a filled pale tint for tags, a dashed outline for the input field.
     */
    private GradientDrawable makeChipBackground(boolean dashed) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(16));
        if (dashed) {
            drawable.setColor(Color.TRANSPARENT);
            // Dashed outline: 1dp wide with 4dp dashes and 2dp gaps.
            drawable.setStroke(dp(1), accentColor, dp(4), dp(2));
        } else {
            // Alpha 40 of 255 gives the pale tint of the accent colour behind tag text.
            drawable.setColor(Color.argb(40, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
            drawable.setStroke(dp(1), accentColor);
        }
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit nothing wraps and all children stay on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A child may be as wide as a whole line; its height is left free.
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (lineWidth > 0 && lineWidth + spacing + w > maxWidth) {
                totalHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Adds the last line, which the loop never closes; with no visible children the height
        // stays 0.
        totalHeight += lineHeight;

        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are in this view's own coordinates, hence r - l.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The same test as in onMeasure: x already holds the spacing after the previous chip,
            // so x + w > maxRight equals lineWidth + spacing + w > maxWidth.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    private int dp(int value) {
        // Converts dp to whole pixels, e.g. dp(4) at density 3.0 gives 12.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
