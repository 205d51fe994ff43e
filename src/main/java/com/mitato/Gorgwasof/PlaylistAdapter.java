/*
 * Shows a Playlist as RecyclerView rows and passes taps and context-menu requests on a row to the
 * two listeners by row position. Each row is inflated from the layout given to the constructor and
 * is bound from the playlist item at its position, with the current track's title in bold.
 * setPlaylist swaps the list and redraws every row, and with no playlist the adapter reports zero
 * rows.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Inflated for every row; it must contain R.id.row_title and R.id.row_description, because
	 * RowHolder looks both of them up.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist p, int rowLayoutRes)
	{
		context = c;
		clickListener = click;
		menuListener = menu;
		playlist = p;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist p)
	{
		playlist = p;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// Zero rows while the playlist is null, so onBindViewHolder, which dereferences the item,
		// is never reached then.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder h, final int position)
	{
		AudioItem item = getItem(position);
		boolean hasTitle = item.title != null && item.title.length() > 0;
		h.title.setText(hasTitle ? item.title : context.getString(R.string.track_has_no_title));
		// Recycled holders keep their old style, so NORMAL is set explicitly; otherwise a row that
		// was once current would stay bold.
		h.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		h.description.setText(item.description);
		// The text is set even when it is empty, so a recycled row cannot show a stale
		// description; GONE then collapses the line.
		h.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// The listener is made on each bind and carries the position this row was bound with.
		h.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.onItemClick(position);
			}
		});
		h.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
			{
				menuListener.onCreateItemContextMenu(menu, position);
			}
		});
	}

	public static class RowHolder extends RecyclerView.ViewHolder
	{
		public TextView title, description;

		public RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}
}
