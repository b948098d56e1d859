/*
 * RecyclerView adapter that reads its rows straight from a Playlist. The row count and the items
 * come from the playlist, the row at the current index is set in bold, and an empty description
 * hides its view. Each TrackHolder passes taps and context-menu requests to the listeners with its
 * adapter position, and the owning screen decides what to do. setPlaylist swaps the source and
 * redraws every row.
 */
package com.weldalix.nadaderingmobillegends;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Lists the tracks of a playlist, the current one in bold; a tap plays, a long press opens the
// track's menu.
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
    interface ItemClickListener
    {
        void onTrackClicked(int position);
    }

    interface ContextMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout inflated for each row; it must contain views with the ids title and description.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
        Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    Object getItem(int position)
    {
        // With a null playlist this returns null and getItemCount returns zero, so no rows are
        // bound.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description shrinks to the height of its
        // title.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the tap happens, so it reflects moves made since binding;
            // it can be RecyclerView.NO_POSITION while an update is pending.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
