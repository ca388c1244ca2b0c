/*
 * Stand-in for the SlidingMenu library (not served here): a small working menu that slides in over the
 * activity's content from the left, with a shadow at its edge, and leaves the behind offset of the
 * content uncovered but faded. A tap there, or showContent(), closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout
{
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnClosedListener
	{
		void onClosed();
	}

	private final View shadow;
	private OnClosedListener onClosedListener = null;

	public SlidingMenu(Activity activity)
	{
		super(activity);
		shadow = new View(activity);
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		setVisibility(View.GONE);
	}

	/* the menu always comes from the left */
	public void setMode(int mode)
	{
	}

	/* the menu opens through showMenu only, not by a swipe */
	public void setTouchModeAbove(int mode)
	{
	}

	public void setShadowWidthRes(int resId)
	{
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId)
	{
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId)
	{
		setPadding(0, 0, getResources().getDimensionPixelSize(resId), 0);
	}

	public void setFadeDegree(float degree)
	{
		setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	/**
	 * slideStyle is ignored: the menu lies over content that stays still, unlike SLIDING_CONTENT
	 * in the real library.
	 */
	public void attachToActivity(Activity activity, int slideStyle)
	{
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int resId)
	{
		addView(LayoutInflater.from(getContext()).inflate(resId, this, false), 0, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setOnClosedListener(OnClosedListener listener)
	{
		onClosedListener = listener;
	}

	public void showMenu(boolean animate)
	{
		setVisibility(View.VISIBLE);
		if (animate)
		{
			setTranslationX(-((View) getParent()).getWidth());
			animate().translationX(0);
		}
	}

	public boolean isMenuShowing()
	{
		return getVisibility() == View.VISIBLE;
	}

	public void showContent()
	{
		if (isMenuShowing())
		{
			// Closes at once, where the real menu slides shut.
			animate().cancel();
			setTranslationX(0);
			setVisibility(View.GONE);
			if (onClosedListener != null)
			{
				onClosedListener.onClosed();
			}
		}
	}

	/* touches that no menu item takes fall on the faded content beside it, and close the menu */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			showContent();
		}
		return true;
	}
}
