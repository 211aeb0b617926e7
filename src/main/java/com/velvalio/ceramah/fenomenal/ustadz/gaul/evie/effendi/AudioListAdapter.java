/*
 * Everything comes from the Playlist passed in: its size gives the row count, getItem the texts,
 * and isCurrentIndex with playerState the marker of the current row. Holders are made from the
 * single row layout and wired to both listeners once, when created. Swapping the playlist through
 * setPlaylist redraws every row.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a section's playlist. Each row shows the track's title and, where the row layout has
 * one, its description; the playlist's current track is marked, with an icon while it plays or is
 * paused. A tap is passed to the ItemClickListener and a long press opens the context menu that
 * the ItemContextListener fills, both with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since nothing tells which rows differ.
		this.notifyDataSetChanged();
	}

	/**
	 * The item at position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		// What happens for a position out of range is up to Playlist.getItem.
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Zero without a playlist, so no rows are bound until one is set.
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The same layout serves every row; viewType is not used.
		return new ViewHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = this.getItem(position);
		holder.titleView.setText(item != null ? item.title : null);
		// Null when the row layout has no row_description view.
		if(holder.descriptionView != null) {
			String description = item != null ? item.description : null;
			holder.descriptionView.setText(description);
			// GONE for a null or empty description, so the row keeps no space for it.
			holder.descriptionView.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		}

		// The playlist is not null here, because rows are bound only while getItemCount is above
		// zero.
		boolean current = this.playlist.isCurrentIndex(position);
		// Set on every bind, because a recycled holder still carries the state of the row it
		// showed before.
		holder.itemView.setActivated(current);
		AudioService.PlayerState state = this.playlist.playerState;
		if(current && state == AudioService.PlayerState.Paused) {
			holder.stateView.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.stateView.setVisibility(View.VISIBLE);
		} else if(current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
			holder.stateView.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.stateView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			holder.stateView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An inner class, so it reaches the adapter's listeners; its views are looked up once, when
	 * the holder is made.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;
		final ImageView stateView;

		ViewHolder(View itemView) {
			super(itemView);
			this.titleView = itemView.findViewById(R.id.row_title);
			this.descriptionView = itemView.findViewById(R.id.row_description);
			this.stateView = itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed; it
			// is passed on as it is.
			clickListener.onItemClick(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Gets its position the same way as onClick.
			contextListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
		}
	}
}
