/*
 * Binds a Playlist to a RecyclerView: the adapter asks the playlist for its size and items, and
 * each row inflated from rowLayoutRes is bound to one AudioItem's title and description. Each
 * ViewHolder is the click and context-menu listener of its own row and forwards events, with its
 * current adapter position, to the two listeners given to the constructor. setPlaylist swaps the
 * data and forces a full rebind, since the adapter keeps no per-row change information.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a track list: each row shows its track's title and description. A tap reports the
 * row's position, and a long press opens a context menu that the screen fills in.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and null means no rows.
     */
    private Playlist playlist;

    /** Receives the position of a tapped row. */
    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    /** Fills in the context menu of a long-pressed row. */
    public interface ItemContextMenuListener {
        void populateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The playlist may be null (no rows). rowLayoutRes holds the TextViews R.id.row_title and
     * R.id.row_description.
     */
    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none) and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, because nothing records which rows
        // differ between the old and new playlist.
        this.notifyDataSetChanged();
    }

    /** The AudioItem at this position, or null when there is no row there. */
    public Object getItem(int position) {
        // Declared as Object, so onBindViewHolder casts the result to AudioItem.
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row's layout params be read.
        return new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind((AudioItem) this.getItem(position));
    }

    /**
     * One row. It forwards taps and context-menu requests with its current adapter position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        private final TextView titleView;
        private final TextView descriptionView;

        ViewHolder(View row) {
            super(row);
            // Either view may be missing from the row layout, and bind checks each one for null.
            this.titleView = (TextView) row.findViewById(R.id.row_title);
            this.descriptionView = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // A long press then shows the context menu; its selection reaches the activity's
            // onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
            row.setLongClickable(true);
        }

        void bind(AudioItem item) {
            // A null item clears both texts.
            final String title = item == null ? null : item.title;
            final String description = item == null ? null : item.description;
            if (this.titleView != null) {
                this.titleView.setText(title);
            }
            if (this.descriptionView != null) {
                this.descriptionView.setText(description);
                // An empty description hides its view so the row keeps no blank line; the title
                // view's visibility is left as it is.
                this.descriptionView.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // The position is read when the event happens rather than stored at bind time, so the
            // right track is reported after rows move; NO_POSITION can occur while a data change
            // is pending.
            final int position = this.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && AudioListAdapter.this.clickListener != null) {
                AudioListAdapter.this.clickListener.onTrackClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; with no position or no listener, nothing is added to
            // the menu.
            final int position = this.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && AudioListAdapter.this.contextMenuListener != null) {
                AudioListAdapter.this.contextMenuListener.populateTrackContextMenu(menu, position);
            }
        }
    }
}
