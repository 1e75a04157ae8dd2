/*
 * Binds circle rows from a list held by reference. Each row gets its HTML-decoded name and art
 * that Glide loads from a link built out of string resources. A tap first tells the optional
 * listener, then starts CircleDetailActivity with a two-string message holding the circle's id and
 * decoded name. The constructor keeps the caller's list rather than a copy, so the caller's later
 * changes are what count and bind read.
 */
package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.priveren.app.dummy.CircleListContent;

/**
 * {@link RecyclerView.Adapter} that shows a {@link CircleListContent.CircleListItem} per row, tells
 * the {@link CircleListFragment.OnListFragmentInteractionListener} of a tap and opens the circle.
 */
public class CircleRecyclerViewAdapter extends RecyclerView.Adapter<CircleRecyclerViewAdapter.ViewHolder> {

    /**
     * Read on every count and bind, so changes the caller makes reach the rows once the adapter is
     * notified.
     */
    private final List<CircleListContent.CircleListItem> mValues;
    /**
     * May be null; the click handler checks it, and the detail screen opens either way.
     */
    private final CircleListFragment.OnListFragmentInteractionListener mListener;

    public CircleRecyclerViewAdapter(List<CircleListContent.CircleListItem> items, CircleListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its item, so the click handler made in this bind reads the row's
        // current circle.
        holder.mItem = mValues.get(position);
        // The name comes from the API as HTML, as the album list's circle does.
        final String circleName = Html.fromHtml(holder.mItem.circleName).toString();
        holder.mNameView.setText(circleName);

        // The circle's random album art, or the no-art image when it has none.
        String albumArt = holder.mItem.albumArt;
        // An empty art value means the circle has none and gets the no-art link; otherwise the
        // value is appended to the 200-size album link, so art "x.png" gives album_200_link
        // followed by x.png.
        String artLink = albumArt.isEmpty()
                ? holder.mView.getResources().getString(R.string.no_album_art_link)
                : holder.mView.getResources().getString(R.string.album_200_link) + albumArt;

        // A transparent pixel as both placeholder and error image keeps a reused row from showing
        // the previous circle's art while loading or after a failed load.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.transparent_pixel)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.transparent_pixel);

        // Loading into the view lets Glide cancel the earlier request on a reused holder before
        // starting this one.
        Glide.with(holder.mArtView.getContext())
                .load(artLink)
                .apply(requestOptions)
                .into(holder.mArtView);

        // A new listener per bind captures this bind's decoded name together with the holder.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }

                // CircleDetailActivity reads [0] circle id and [1] circle name.
                String[] message = new String[2];
                message[0] = holder.mItem.id;
                message[1] = circleName;

                Context context = v.getContext();
                Intent intent = new Intent(context, CircleDetailActivity.class);
                // The album adapter's key is used, which both detail activities read.
                intent.putExtra(AlbumRecyclerViewAdapter.EXTRA_MESSAGE, message);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once, so a bind only sets them and never searches the tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final ImageView mArtView;
        /**
         * Null until the first bind, then replaced on every bind.
         */
        public CircleListContent.CircleListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.circle_name);
            mArtView = (ImageView) view.findViewById(R.id.circle_art);
        }
    }
}
