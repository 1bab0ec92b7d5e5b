/*
 * A text view whose text size is set from its height, which also sets the cap maxTextSize. On each
 * setText with a non-wrap layout width, it shrinks or grows the size so the text fills the content
 * width. Any size it picks never exceeds that cap.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

public class ToolTipTextView extends DynamicSolidTextView
{
	float maxTextSize;

	public ToolTipTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ToolTipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTextSizeFromHeight(int height)
	{
		// The cap is 5/9 of the height: a 36 px height gives 20 px text.
		maxTextSize = height * 0.5555556f;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(text, type);

		ViewGroup.LayoutParams p = getLayoutParams();
		if (text != null && p != null && p.width != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			float lastTextSize = getTextSize();
			float cstm = getPaint().measureText(text.toString());
			// Available width is the view width less horizontal padding and a further 2 px.
			float cw = getWidth() - getPaddingLeft() - getPaddingRight() - 2;
			if (cstm > cw)
			{
				// Size scales linearly with measured width: size 20 with text 300 px wide in 240
				// px gives 16.
				float tsNew = (lastTextSize / cstm) * cw;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (tsNew > maxTextSize) ? maxTextSize : tsNew);
			}
			else if (cstm < cw - 5)
			{
				// Growing happens only when the text is more than 5 px short of the width, and the
				// old size is restored if the new one overflows.
				float tsNew = (lastTextSize / cstm) * cw;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (tsNew > maxTextSize) ? maxTextSize : tsNew);
				if (getPaint().measureText(text.toString()) > cw)
					setTextSize(TypedValue.COMPLEX_UNIT_PX, lastTextSize);
			}
		}
	}
}
