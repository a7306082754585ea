/*
 * TextView that, on its first draw, fixes its line count to as many whole lines as fit in its
 * measured height, at least one, and then draws as usual; any exception thrown while drawing is
 * swallowed.
 */
package net.vallara.common.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class AcbAutoLinesTextView extends TextView
{
	private boolean autoLinesApplied = false;
	
	public AcbAutoLinesTextView(Context context)
	{
		super(context);
	}
	
	public AcbAutoLinesTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public AcbAutoLinesTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			if (!autoLinesApplied)
			{
				// Integer division drops a partial line: a 100px view with 30px lines gets 3
				// lines, and a view shorter than one line gets 0, raised to 1.
				int lines = getMeasuredHeight() / getLineHeight();
				setLines(lines == 0 ? 1 : lines);
				autoLinesApplied = true;
			}
			super.onDraw(canvas);
		}
		catch (Exception ignored)
		{
		}
	}
}
