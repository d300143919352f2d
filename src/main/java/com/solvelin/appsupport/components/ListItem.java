/*
 * Lays out an optional icon and an optional text either as a row (Linear) or as a full-width
 * column with a translucent strip behind the text (Hover). init reads the horizontal padding from
 * a style and the background from a theme attribute. After that, each setter stores its value and
 * re-runs update, which creates the child views lazily, hides those whose value is null, greys
 * them while disabled and reapplies the style's layout. Selection is mirrored into the pressed
 * state so the background shows it.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * A list item that allows two main styles: linear or hover.
 */
public class ListItem extends LinearLayout {
	public static enum Style {
		Linear, Hover
	}
	
	CharSequence text;
	Drawable icon;
	Context context;
	protected Style style = Style.Linear;
	private TextView mTextView;
	private ImageView mIconView;
	/**
	 * The filter the icon had before it was greyed; it is put back when the item is enabled again.
	 */
	ColorFilter iconEnabledFilter;
	/**
	 * Non-null only while the text is greyed. It holds the colors to restore, and it also marks
	 * that grey is already applied, so repeated disabled updates never overwrite the saved colors
	 * with grey.
	 */
	ColorStateList textEnabledColors;
	/**
	 * Horizontal padding read from the resolved style; in Linear style with an icon, paddingLeft
	 * is reused as the text's left inset.
	 */
	int paddingLeft, paddingRight;
	
	public ListItem(Context context) {
		super(context, null);
		init(context, null, null);
	}
	
	public ListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}
	
	public ListItem(Context context, String text) {
		super(context, null);
		init(context, null, text);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// A selected item is also set pressed so the background drawable shows its pressed state.
		setPressed(selected);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Set state before drawing the item, just like ListView does
		if (isSelected())
			setPressed(true);
		super.draw(canvas);
	}
	
	private void init(Context context, AttributeSet attrs, String text) {
		this.context = context;
		this.text = text;
		final int defStyle = R.attr.listItemStyle;
		// The AttributeSet's style attribute is used when it is positive, otherwise listItemStyle.
		// Either one goes through getResIdFromThemeAttr to get the style whose paddings are read
		// below.
		final int styleResid = AH.getResIdFromThemeAttr(context, attrs != null				&& attrs.getStyleAttribute() > 0 ? attrs.getStyleAttribute()
				: defStyle);
		paddingLeft = AH.getPxFromStyleAttr(context, styleResid, android.R.attr.paddingLeft);
		paddingRight = AH.getPxFromStyleAttr(context, styleResid, android.R.attr.paddingRight);
		setBackgroundResource(AH
				.getResIdFromThemeAttr(context, R.attr.activatedBackgroundIndicator));
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Only left and right padding come from the style; top and bottom keep their current
		// values.
		setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
		
		update();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		update();
	}
	
	public CharSequence getText() {
		return text;
	}
	
	public void setText(CharSequence text) {
		this.text = text;
		update();
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
		update();
	}
	
	public TextView getTextView() {
		return mTextView;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setStyle(Style style) {
		this.style = style;
		update();
	}
	
	public void update() {
		if (this.icon != null) {
			if (mIconView == null) {
				mIconView = new ImageView(getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				mIconView.setLayoutParams(lp);
				// Index 0 keeps the icon before the text, even when the text view was created
				// first.
				this.addView(mIconView, 0);
			}
			// The filter saved while disabled is restored on re-enable, even when it was none.
			ColorFilter grey = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			// Example: disabling an icon with filter F stores F and applies grey; a second
			// disabled update finds grey already set and leaves F alone; enabling finds grey and
			// puts F back.
			if (isEnabled()) {
				if (grey.equals(icon.getColorFilter()))
					icon.setColorFilter(iconEnabledFilter);
			} else if (!grey.equals(icon.getColorFilter())) {
				iconEnabledFilter = icon.getColorFilter();
				icon.setColorFilter(grey);
			}
			mIconView.setImageDrawable(icon);
			mIconView.setVisibility(VISIBLE);
		} else {
			if (mIconView != null) {
				mIconView.setVisibility(GONE);
				mIconView.setImageDrawable(null);
			}
		}
		if (text != null) {
			if (mTextView == null) {
				// Built with listItemStyle as its default style attribute and ellipsized at the
				// end, so a long label is cut short with an ellipsis.
				mTextView = new TextViewExt(getContext(), null, R.attr.listItemStyle);
				mTextView.setEllipsize(TextUtils.TruncateAt.END);
				this.addView(mTextView);
			}
			// The text colors saved while disabled are restored on re-enable.
			if (isEnabled()) {
				if (textEnabledColors != null)
					mTextView.setTextColor(textEnabledColors);
				textEnabledColors = null;
			} else if (textEnabledColors == null) {
				textEnabledColors = mTextView.getTextColors();
				mTextView.setTextColor(Color.LTGRAY);
			}
			mTextView.setText(text.toString());
			mTextView.setVisibility(VISIBLE);
		} else {
			if (mTextView != null) {
				mTextView.setVisibility(GONE);
				mTextView.setText(null);
			}
		}
		if (mIconView != null)
			mIconView.setContentDescription(text);
		
		setGravity(Gravity.CENTER); // changes after adding icon
		
		if (style == Style.Hover) {
			// Hover stacks icon over text in a full-width column with AH.px(context, 1) of
			// vertical padding and no horizontal padding. Linear wraps its width and fills the
			// parent's height.
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			int pady = AH.px(context, 1);
			setPadding(0, pady, 0, pady);
			setOrientation(LinearLayout.VERTICAL);
		} else
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		if (mTextView != null) {
			// In Hover the text gets a translucent grey background (ARGB 0x88888888) and a left
			// inset of AH.px(context, 2). In Linear with an icon, its left padding is set to
			// paddingLeft to space it from the icon.
			if (style == Style.Hover)
				mTextView.setBackgroundColor(0x88888888);
			else if (icon != null)
				mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(),
						mTextView.getPaddingRight(), mTextView.getPaddingBottom());
			LayoutParams lp;
			if (style == Style.Hover) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int padLeft = AH.px(context, 2);
				mTextView.setPadding(padLeft, 0, 0, 0);
			} else
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mTextView.setLayoutParams(lp);
		}
	}
}
