package com.mivorio.dev872461.app1019666;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, marks the current one with the player state, and passes row
 * taps and row context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Receives row taps.
     */
    public interface ItemClickListener
    {
        /**
         * Called only with a position the adapter still holds; taps on a row being removed never
         * reach it.
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface ItemContextMenuListener
    {
        /**
         * Called before the adapter adds its own row actions of groups 11-19, with the same
         * position.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the playlist and redraws the rows.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at a position, or null when there is none.
     */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are read.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A missing item clears both texts instead of throwing.
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        // Activated state and state text are set on every bind, so a recycled row never keeps the
        // current-track look of an earlier row.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (current)
        {
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the row actions of groups 11-19 that can apply to the row (item id = position): cache
     * actions for downloadable tracks that are not live, play or play stream, pause and stop for
     * the current track while the player has it, reset position for that track or a cacheable one.
     */
    private void addRowActions(ContextMenu menu, int position)
    {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;

        boolean liveStream = item.trackType.isLiveStream();
        boolean cacheable = item.isDownloadable() && !liveStream;
        // the current track while the player has it (playing, paused or preparing)
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;

        if (cacheable)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of play or play stream is always added.
        if (!liveStream)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        else
            menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
        if (current)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // && binds first: the rule is cacheable, or (current and not live).
        if (cacheable || current && !liveStream)
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        if (cacheable)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
    }

    /**
     * One row: title, description and the player state of the current track.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition is NO_POSITION while the row is being removed or its position is
            // not yet laid out.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // The item id is the position, so the screen maps a chosen action back to its row.
            addRowActions(menu, position);
        }
    }
}
