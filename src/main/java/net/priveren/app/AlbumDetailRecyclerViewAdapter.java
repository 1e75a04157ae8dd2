/*
 * Binds album tracks to rows showing the track number, title, artist and formatted duration. The
 * adapter keeps the list passed to its constructor rather than a copy, so AlbumDetailActivity
 * fills that list and then notifies the adapter. EXTRA_MESSAGE is the intent key that
 * AlbumDetailActivity reads its album data from. Rows have an empty click handler.
 */
package net.priveren.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.priveren.app.dummy.AlbumDetailListContent;

public class AlbumDetailRecyclerViewAdapter extends RecyclerView.Adapter<AlbumDetailRecyclerViewAdapter.ViewHolder> {
    /**
     * This is the caller's list itself. Changes made to it show after notifyDataSetChanged.
     */
    private final List<AlbumDetailListContent.AlbumDetailListItem> mValues;

    public static final String EXTRA_MESSAGE = "net.priveren.app.MESSAGE";

    public AlbumDetailRecyclerViewAdapter(List<AlbumDetailListContent.AlbumDetailListItem> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.album_detail_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem records which track the recycled holder currently shows.
        holder.mItem = mValues.get(position);
        holder.mTrackView.setText(mValues.get(position).track);
        holder.mTitleView.setText(mValues.get(position).title);
        holder.mArtistView.setText(mValues.get(position).artist);
        holder.mDuration.setText(mValues.get(position).duration);

        // A new no-op listener is set on every bind, so tapping a row does nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // tracks have no click action
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTrackView;
        public final TextView mTitleView;
        public final TextView mArtistView;
        public final TextView mDuration;
        public AlbumDetailListContent.AlbumDetailListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTrackView = (TextView) view.findViewById(R.id.track);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mArtistView = (TextView) view.findViewById(R.id.artist);
            mDuration = (TextView) view.findViewById(R.id.duration);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
