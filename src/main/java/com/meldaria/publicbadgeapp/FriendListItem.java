/*
 * Public holder for one row drawn by FriendListAdapter: icon, optional button image and click
 * listener, id and name.
 */
package com.meldaria.publicbadgeapp;

import android.graphics.drawable.Drawable;
import android.view.View;

public class FriendListItem
{
	public Drawable cImage;
	public Drawable cButtonImage;
	
	public View.OnClickListener onClickListener = null;
	public String sID;
	public String sName;
}
