/*
 * The adapter reads everything from the Playlist it holds, which setPlaylist can swap or set to
 * null. While it is null the list is empty and getItem returns null. Each RowHolder keeps its
 * row's two text views and the title colour the layout gave it, so a recycled row can drop the
 * current-track highlight. Clicks and long presses look up the row's adapter position only when
 * they happen, then ask the adapter for the item.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track, in the section's row layout (title in R.id.row_title, the
 * description in R.id.row_detail). The current track's title is shown bold in the primary colour. A
 * tap on a row goes to the ItemClickListener; a long press builds the row's context menu: first the
 * screen's items (ContextMenuListener), then the player and download items, each with the row's
 * index as item id and the action as group id (11 download and play, 12 download, 13 cancel
 * download, 14 play, 15 play from here, 16 pause, 17 stop, 18 restart, 19 remove download).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The index is the row's adapter position at the moment of the tap, which RecyclerView reports
     * as NO_POSITION (-1) when the row has none.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called before the adapter adds its own items, so the screen's items come first in the menu,
     * even for a row whose item is null.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Resolved once from the theme's colorPrimary; 0 when the theme gives none.
     */
    private final int currentColor;
    /**
     * May be null; getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        this.currentColor = ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because there is no per-row comparison of the old and new
        // playlists.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or an index the playlist rejects, so callers must check.
     */
    public AudioItem getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return null;
        }
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Positions bound here are below getItemCount, which is 0 when the playlist is null, so
        // the playlist is non-null at this point.
        boolean current = playlist.isCurrent(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
            // Both branches set the style, so a recycled row that was the current track goes back
            // to normal.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // titleColor restores the layout's own colour rather than a fixed one.
            holder.title.setTextColor(current ? currentColor : holder.titleColor);
        }
        if (holder.detail != null) {
            String description = item != null ? item.description : null;
            holder.detail.setText(description);
            // A null or empty description hides the view, so the row collapses to the title alone.
            holder.detail.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView detail;
        /**
         * Captured before any binding changes the colour, so it stays the layout's colour; 0 when
         * the row has no title view.
         */
        final int titleColor;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            detail = (TextView) row.findViewById(R.id.row_detail);
            titleColor = title != null ? title.getCurrentTextColor() : 0;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read at the moment of the long press, so the index matches the item even after the
            // list has moved.
            int index = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, index);
            AudioItem item = getItem(index);
            if (item == null) {
                return;
            }
            boolean downloadable = item.isDownloadable();
            if (downloadable) {
                // Every entry uses order 0, so the menu keeps insertion order. For example, a
                // downloadable current track gets groups 11 to 19, nine entries, while a track
                // that is neither downloadable nor current gets only 14, 15 and 18.
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(15, index, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop are offered only on the row of the current track.
            if (playlist.isCurrent(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
            if (downloadable) {
                menu.add(19, index, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }
}
