/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist held
 * in one field, which setPlaylist swaps before redrawing every row. Each RowHolder inflates the
 * given row layout and finds its three text views once. It sends clicks and context-menu creation
 * to the two listeners, with its adapter position. Only the current track's row shows a state
 * mark, taken from the playlist's playerState, so a change of state shows only after a rebind.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist, in playlist order (a row's position is the track's index):
 * title and description, and on the current track a mark of the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu; its selections reach the activity's onContextItemSelected. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null means an empty list, which getItemCount and
     * getItem both handle.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the row count, the titles and the current-track mark may
        // all differ.
        notifyDataSetChanged();
    }

    /** The item at the position, null without a playlist or out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here, since getItemCount returns 0 without one and no row is then
        // bound.
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the track_has_no_title string instead of a blank row.
        holder.title.setText(item.title == null || item.title.isEmpty()
            ? inflater.getContext().getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        // Other rows get an empty string, so a recycled holder drops a mark it showed for another
        // position.
        holder.state.setText(playlist.isCurrentIndex(position) ? stateMark(playlist.playerState) : "");
    }

    /**
     * Playing, Paused and Preparing each get their own mark, and any other state gets the default
     * one. A null state throws NullPointerException, as a switch on an enum does.
     */
    private static String stateMark(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u2016";
            case Preparing:
                return "\u2026";
            default:
                return "\u2022";
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title, description, state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or an update is pending; the listener gets it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The listener fills the menu; the row's view and the menu info are not passed on.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
