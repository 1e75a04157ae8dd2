/*
 * Shows one row per album with its name, its circle name decoded from HTML and its cover art
 * loaded by Glide from the album_200_link resource followed by the item's art path. Tapping a row
 * tells the listener, if there is one, and then starts AlbumDetailActivity. The activity gets a
 * four-string array under EXTRA_MESSAGE and a scene transition that shares the art, name and
 * gradient views. The adapter keeps the list it is given rather than a copy, so whoever fills that
 * list must call notifyDataSetChanged for new rows to show.
 */
package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

import net.priveren.app.dummy.AlbumListContent;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AlbumListContent.AlbumListItem} and makes a call to the
 * specified {@link AlbumListFragment.OnListFragmentInteractionListener}.
 */
public class AlbumRecyclerViewAdapter extends RecyclerView.Adapter<AlbumRecyclerViewAdapter.ViewHolder> {

    /**
     * Key for the string array put into the Intent; CircleDetailActivity reads its own extra
     * through this same constant.
     */
    public static final String EXTRA_MESSAGE = "net.priveren.app.MESSAGE";

    /**
     * Assigned, not copied: items added to or cleared from the caller's list appear here, and
     * getItemCount reports its current size.
     */
    private final List<AlbumListContent.AlbumListItem> mValues;
    /**
     * May be null when the hosting context does not implement the listener, so onClick checks it
     * before the call.
     */
    private final AlbumListFragment.OnListFragmentInteractionListener mListener;

    public AlbumRecyclerViewAdapter(List<AlbumListContent.AlbumListItem> items, AlbumListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * attachToRoot is false because RecyclerView adds the row view to the parent itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Kept on the holder so the click listener can pass the exact bound item to the listener.
        holder.mItem = mValues.get(position);
        holder.mAlbumView.setText(mValues.get(position).name);

        final String html_circleName = mValues.get(position).circleName; // raw from API
        // circleName comes from the API as HTML. fromHtml decodes entities such as "&amp;" to "&",
        // and toString drops the spans so only plain text is shown.
        holder.mCircleView.setText(Html.fromHtml(html_circleName).toString()); // decoded spanned HTML

        // With cross-fade enabled, the placeholder fades out while the loaded image fades in,
        // instead of the image being drawn over it.
        final DrawableCrossFadeFactory factory =
                new DrawableCrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build();

        // A transparent pixel serves as both placeholder and error image, so a recycled row shows
        // nothing rather than an earlier album's art while loading or after a failure.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.transparent_pixel)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.transparent_pixel);

        String albumArtImgURL = mValues.get(position).albumArt;

        // The URL is the resource base plus the raw path: a path of "x.jpg" gives base + "x.jpg".
        Glide.with(holder.mArtView.getContext())
                .load(holder.mView.getResources().getString(R.string.album_200_link) + albumArtImgURL)
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .apply(requestOptions)
                .into(holder.mArtView);

        Log.d("ARTSRC", "Request URL: " + mValues.get(position).albumArt);
        Log.d("ARTSRC", "Holder: " + holder.mArtView);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }

                // Index order is the contract with the receiving activity: album id, album name,
                // raw art path, circle name. Index 3 is decoded the same way as the row text.
                String[] message = new String[4];
                message[0] = mValues.get(position).id; // album ID
                message[1] = mValues.get(position).name; // album name
                message[2] = mValues.get(position).albumArt; // album art
                message[3] = Html.fromHtml(mValues.get(position).circleName).toString(); // decoded circle string

                Context thisContext = v.getContext();

                Intent intent = new Intent(thisContext, AlbumDetailActivity.class);
                intent.putExtra(EXTRA_MESSAGE, message);

                ImageView artView = holder.mArtView;
                TextView albumNameTextView = holder.mAlbumView;
                // The gradient is looked up inside this row at click time, so it belongs to the
                // tapped row.
                View blackGradientView = holder.mView.findViewById(R.id.gradient_black);

                // The cast requires the row's context to be MainActivity. Each pair ties a row
                // view to a transition-name string, and the destination matches shared elements by
                // those names.
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation((MainActivity) v.getContext(),
                                Pair.create(artView, thisContext.getString(R.string.activity_image_trans)),
                                Pair.create(albumNameTextView, thisContext.getString(R.string.activity_album_name_trans)),
                                Pair.create(blackGradientView, thisContext.getString(R.string.activity_gradient_trans)));

                // The options bundle carries the scene transition into startActivity.
                thisContext.startActivity(intent, options.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not search the tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAlbumView;
        public final TextView mCircleView;
        public final ImageView mArtView;
        /**
         * Not final because every bind replaces it with the item at the new position.
         */
        public AlbumListContent.AlbumListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mArtView = (ImageView) view.findViewById(R.id.album_art);
            mAlbumView = (TextView) view.findViewById(R.id.item_number);
            mCircleView = (TextView) view.findViewById(R.id.content);
        }

        /**
         * Exposes the art view on its own.
         */
        public ImageView getImage() {
            return mArtView;
        }

        @Override
        public String toString() {
            // Adds the shown album name to the default holder text for logging.
            return super.toString() + " '" + mAlbumView.getText() + "'";
        }
    }
}
