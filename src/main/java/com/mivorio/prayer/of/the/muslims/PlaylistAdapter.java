/*
 * Binds each playlist entry to an inflated row and forwards taps and long presses, as adapter
 * positions, to the two listeners given at construction. The adapter keeps the playlist and asks
 * it for its size, its items, which index is current and its playback state. setPlaylist swaps the
 * playlist and redraws every row. A null playlist counts as an empty list, so rows are bound only
 * for indices the playlist reports.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track marked with its play state. A tap
 * plays a row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up its three views once per inflated row and registers itself for clicks and context
     * menus, so a recycled row keeps its listeners and only rebinding changes its text.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects the data as it is now, not the position at bind time;
            // RecyclerView gives NO_POSITION (-1) when the row has no current position, and that
            // value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu; the holder adds no items of its own.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which getItemCount and getItem treat
     * as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, because the new playlist may differ from the old one in
        // length, order and current track.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // Null when there is no playlist or when isValidIndex rejects the position, so callers
        // must check the result rather than expect an exception.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself; the parent is passed only so
        // that the layout's params resolve against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed: getItemCount is 0 without a playlist, so RecyclerView binds
        // only positions below size().
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track shows a state: the play symbol while it plays, pause while paused.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.state : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.playState.setImageResource(android.R.drawable.ic_media_play);
            holder.playState.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.playState.setImageResource(android.R.drawable.ic_media_pause);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles line up whether or not a row is current;
            // this branch also clears a symbol left on a recycled row.
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }
}
