/*
 * Adapts a Playlist held by reference for a RecyclerView: row count and contents come straight
 * from it, and a row is activated when its position is the current index. Click and context-menu
 * listeners are attached once per holder and read the holder's position when the event happens, so
 * recycled rows report their present position. A null playlist shows no rows.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the screen's row layout: the track's title and description,
 * with the current track marked. Taps and long presses go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Row> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            // The row layout must contain TextViews with the ids text1 and text2 from
            // android.R.id.
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means no rows; getItemCount then returns zero, so onBindViewHolder is never reached
     * without a playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track mark.
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION, -1, while the row is being
                // removed, and is passed on as it is.
                clickListener.onTrackClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // The mark is set only at bind time, so a change of current index shows once rows are
        // rebound.
        row.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
