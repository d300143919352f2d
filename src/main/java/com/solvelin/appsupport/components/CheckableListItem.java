/*
 * List row that lazily builds an optional icon, text and check box as children and keeps them in
 * sync with its state. Each setter (text, icon, enabled, checked, inverted theme) stores the value
 * and calls update(). update() creates a child the first time it is needed and afterwards only
 * toggles its visibility and content. Horizontal padding comes from the theme's spinnerItemStyle
 * and the background from activatedBackgroundIndicator. While checked, the row is drawn pressed
 * and the text color uses the opposite theme.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

public class CheckableListItem
        extends LinearLayoutCompat
{
    Context context;
    Drawable icon;
    CharSequence text;
    int textAppearance;
    /**
     * When true, the text uses the inverse primary color; being checked flips this again.
     */
    boolean invertedTheme;

    private ImageView mIconView;
    private TextView mTextView;
    private CheckBox mCheckBox;

    public CheckableListItem(Context context)
    {
        super(context, null);
        init(context, null, null);
    }

    public CheckableListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, null);
    }

    public CheckableListItem(Context context, String title)
    {
        super(context, null);
        init(context, null, title);
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        update();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // A checked row forces the pressed state before each draw, so the background is drawn in
        // its pressed state.
        if (isChecked())
            setPressed(true);
        super.draw(canvas);
    }

    private void init(Context context, AttributeSet attrs, String name)
    {
        this.context = context;
        this.text = name;

        // Horizontal padding and text appearance come from the theme's spinnerItemStyle; top and
        // bottom padding keep their current values.
        int spinnerItemStyle = AH.getResIdFromThemeAttr(context, android.R.attr.spinnerItemStyle);
        this.textAppearance = AH.getResIdFromStyleAttr(context, spinnerItemStyle, android.R.attr.textAppearance);

        int paddingLeft = AH.getPxFromStyleAttr(context, spinnerItemStyle, android.R.attr.paddingLeft);
        int paddingRight = AH.getPxFromStyleAttr(context, spinnerItemStyle, android.R.attr.paddingRight);

        setBackgroundResource(AH.getResIdFromThemeAttr(context, R.attr.activatedBackgroundIndicator));
        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

        setGravity(Gravity.CENTER_VERTICAL);
        // With a null title and no icon or check, this creates no children yet.
        update();
    }

    public void setInvertedTheme(boolean invertedTheme)
    {
        this.invertedTheme = invertedTheme;
        update();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        update();
    }

    public CharSequence getText()
    {
        return text;
    }

    public void setText(CharSequence text)
    {
        this.text = text;
        update();
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
        update();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void update()
    {
        // XOR with the checked state: invertedTheme false and checked gives true, so the inverse
        // text color is chosen; invertedTheme true and checked gives false.
        boolean invertedTheme = this.invertedTheme ^ isChecked();   // reset/toggle the theme if checked
        // IF selected
        if (isChecked())
        {
            if (mCheckBox == null)
            {
                // Created only on the first check and appended after the children present at that
                // time.
                mCheckBox = new CheckBox(getContext());
                mCheckBox.setFocusable(false);              // don't steal focus
                mCheckBox.setFocusableInTouchMode(false);   // don't steal focus
                mCheckBox.setClickable(false);              // don't steal focus
                addView(mCheckBox);
            }
            mCheckBox.setChecked(true);     // is always true
            mCheckBox.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mCheckBox != null)
            {
                // Kept in the hierarchy but hidden, so a later check reuses it.
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
            }
        }

        // IF Icon
        if (icon != null)
        {
            if (mIconView == null)
            {
                // Index 0 keeps the icon first even if the text or check box were created before
                // any icon was set.
                ImageView iconView = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                iconView.setLayoutParams(params);
                addView(iconView, 0);    // before the other children
                mIconView = iconView;
            }

            // The color filter is set on the drawable object passed to setIcon: cleared when
            // enabled, LTGRAY SRC_IN when disabled.
            if (isEnabled())
                icon.setColorFilter(null);
            else // disabled
                icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

            mIconView.setImageDrawable(icon);
            mIconView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mIconView != null)
            {
                mIconView.setVisibility(View.GONE);
                mIconView.setImageDrawable(null);
            }
        }

        // IF Text
        if (text != null)
        {
            if (mTextView == null)
            {
                // When the hosting Activity has an inflater factory, the TextView is created
                // through it; if that returns null, a plain TextView is used.
                if (getContext() instanceof Activity && ((Activity) getContext()).getLayoutInflater().getFactory() != null)
                    mTextView = (TextView) ((Activity) getContext()).getLayoutInflater().getFactory().onCreateView("TextView", getContext(), null);
                if (mTextView == null)
                    mTextView = new TextView(getContext());
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                addView(mTextView);
            }

            if (isEnabled())
            {
                // Uses the effective theme computed above: textColorPrimaryInverse when inverted,
                // textColorPrimary otherwise.
                mTextView.setTextColor(AH.getColorFromThemeAttr(context,
                        invertedTheme ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary));
            }
            else // disabled
                mTextView.setTextColor(Color.LTGRAY);
            // toString() drops any spans in the CharSequence before it reaches the TextView.
            mTextView.setText(text.toString());
            mTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mTextView != null)
            {
                mTextView.setVisibility(View.GONE);
                mTextView.setText(null);
            }
        }

        // IF both Icon and Text
        if (mIconView != null)
            mIconView.setContentDescription(text);

        // With an icon present the text gets a left padding of AH.px(context, 8.0f); its layout
        // params are replaced on every update.
        if (mTextView != null)
        {
            if (icon != null)
                mTextView.setPadding(AH.px(context, 8.0f), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(     // text fills the remaining width
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            mTextView.setLayoutParams(params);
        }
    }
}
