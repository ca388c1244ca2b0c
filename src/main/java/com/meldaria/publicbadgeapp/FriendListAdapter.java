/*
 * Backs a ListView with an in-memory list of FriendListItem rows. Add and Remove change the list
 * and call notifyDataSetChanged so the list redraws. getView binds one item's icon, name, id and
 * optional action button into a reused or inflated row layout.
 */
package com.meldaria.publicbadgeapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaria.publicbadge.R;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter
{
	private Context mContext;

	private List<FriendListItem> mListFriends = null;

	public FriendListAdapter(Context c)
	{
		mContext = c;
		mListFriends = new ArrayList<FriendListItem>();
	}

	public boolean Add(FriendListItem c)
	{
		boolean added = mListFriends.add(c);
		notifyDataSetChanged();
		return added;
	}

	/**
	 * pos must be a valid index or the list throws. The method always returns true.
	 */
	public boolean Remove(int pos)
	{
		mListFriends.remove(pos);
		notifyDataSetChanged();
		return true;
	}

	@Override
	public int getCount()
	{
		return this.mListFriends.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.mListFriends.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift after a Remove.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FriendListItem entry = mListFriends.get(position);

		View v = convertView;
		// A recycled row is reused, and only a fresh row is inflated.
		if (v == null)
		{
			LayoutInflater li = LayoutInflater.from(mContext);
			v = li.inflate(R.layout.friendlistitem, null);
		}
		ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
		ImageView ivDel = (ImageView) v.findViewById(R.id.ivDel);
		TextView tvsName = (TextView) v.findViewById(R.id.tvName);
		TextView tvsID = (TextView) v.findViewById(R.id.tvId);

		ivIcon.setImageDrawable(entry.cImage);
		// With a null image the view keeps the drawable it already shows.
		if (entry.cButtonImage != null)
		{
			ivDel.setImageDrawable(entry.cButtonImage);
		}
		tvsName.setText(entry.sName);
		tvsID.setText(entry.sID);

		if (entry.onClickListener != null)
		{
			ivDel.setOnClickListener(entry.onClickListener);
			// The row position goes into the tag so one shared listener can tell which row was
			// tapped, for example to pass it to Remove.
			ivDel.setTag(Integer.valueOf(position));
		}
		return v;
	}
}
