/* Stand-in for the switch backport library's Switch (not served here): hands on to the framework's Switch. */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch
{
	public Switch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
