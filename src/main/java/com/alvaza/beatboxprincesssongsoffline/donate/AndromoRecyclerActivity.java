/*
 * Subclasses build on onCreate, which inflates the layout, wires the list to one adapter and posts
 * onDelayedAdLoad to the list so that it runs after the first layout pass. Rows arrive later, when
 * a subclass calls swapCursor, which hands the cursor to the adapter and redraws the list.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base screen: a RecyclerView under ColumnGridLayoutManager whose rows show the title, date and
 * description of the cursor's items, above the ad layout. onDelayedAdLoad runs once the screen
 * has been laid out.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity
{
	private final CursorAdapter adapter = new CursorAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		RecyclerView list = (RecyclerView)findViewById(R.id.list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);
		list.post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	public void swapCursor(Cursor cursor)
	{
		// notifyDataSetChanged makes every visible row bind again from the new cursor; a null
		// cursor empties the list through getItemCount.
		adapter.cursor = cursor;
		adapter.notifyDataSetChanged();
	}

	/**
	 * A hook that does nothing unless a subclass overrides it.
	 */
	public void onDelayedAdLoad()
	{
	}

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView date;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			date = (TextView)view.findViewById(R.id.date);
			description = (TextView)view.findViewById(R.id.description);
		}
	}

	static final class CursorAdapter extends RecyclerView.Adapter<RowHolder>
	{
		Cursor cursor;

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RowHolder holder, int position)
		{
			// Each bind moves the cursor to the row's position, so the cursor must have title,
			// pubdate and description columns or getColumnIndexOrThrow throws
			// IllegalArgumentException.
			cursor.moveToPosition(position);
			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
			holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
		}

		@Override
		public int getItemCount()
		{
			return cursor == null ? 0 : cursor.getCount();
		}
	}
}
