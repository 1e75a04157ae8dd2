/*
 * Shows the albums of one circle, each with its name, year, a rating line, a track count and its
 * cover art. The rating and track strings are built from the raw API text, which chooses singular
 * or plural forms and substitutes fallbacks when the rating is "N/A" or empty or the art path is
 * empty. Tapping a row opens AlbumDetailActivity with a four-string array and shares only the art
 * view. The circle name in that array comes from the static CircleDetailActivity.circleName, not
 * from the item.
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

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

import net.priveren.app.dummy.CircleDetailListContent;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CircleDetailListContent.CircleDetailListItem}.
 */
public class CircleDetailRecyclerViewAdapter extends RecyclerView.Adapter<CircleDetailRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the same string as AlbumRecyclerViewAdapter.EXTRA_MESSAGE, so both adapters put their
     * array under one key.
     */
    public static final String EXTRA_MESSAGE = "net.priveren.app.MESSAGE";

    /**
     * The list passed in by CircleDetailActivity is CircleDetailListContent.ITEMS, which its
     * response handler fills before calling notifyDataSetChanged.
     */
    private final List<CircleDetailListContent.CircleDetailListItem> mValues;

    public CircleDetailRecyclerViewAdapter(List<CircleDetailListContent.CircleDetailListItem> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_detail_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // The icing on the cake: Stars

        String starSymbol = holder.mView.getResources().getString(R.string.symbol_star);

        // The count and the rating are both kept as strings and compared as text, never parsed as
        // numbers.
        String albumRatingCount = mValues.get(position).numRatings;
        String albumRating = mValues.get(position).albumRating;

        String albumRatingString = "";

        // An "N/A" or empty rating shows only the not_applicable string, with no star and no
        // count.
        if (albumRating.equals("N/A")||albumRating.isEmpty()) {
            albumRatingString = holder.mView.getResources().getString(R.string.not_applicable); // - for N/A
        } else {
            // Singular or plural is chosen by the count being exactly "1". For example, rating
            // "4.5" with count "12" gives "<star> 4.5 (12 <rating_plural>)".
            if (albumRatingCount.equals("1")) // 1
                albumRatingString = starSymbol + " " + albumRating + " (" + albumRatingCount + " " + holder.mView.getResources().getString(R.string.rating_singular) + ")";
            else albumRatingString = starSymbol + " " + albumRating + " (" + albumRatingCount + " " + holder.mView.getResources().getString(R.string.rating_plural) + ")";
        }

        // Name and year are shown exactly as the API sent them.
        holder.mAlbumView.setText(mValues.get(position).name);
        holder.mYearView.setText(mValues.get(position).year);
        holder.mRatingView.setText(albumRatingString);

        String albumArt = mValues.get(position).albumArt;
        String albumArtLink = "";
        // An empty path uses no_album_art_link as the whole URL. Any other path is appended to the
        // 200-pixel base, so "a.png" gives base + "a.png".
        if (mValues.get(position).albumArt.isEmpty()) {
            albumArtLink = holder.mView.getResources().getString(R.string.no_album_art_link);
        } else  {
            albumArtLink = holder.mView.getResources().getString(R.string.album_200_link) + albumArt; // 200x200 sized albumart
        }

        String numberTracks = mValues.get(position).numTracks;

        String trackString = "";

        // Only the exact text "1" takes the singular form. "12" gives "12 <track_plural>", and
        // "01" also takes the plural.
        if (numberTracks.equals("1")) // 1
            trackString = numberTracks + " " + holder.mView.getResources().getString(R.string.track_singular);
        else trackString = numberTracks + " " + holder.mView.getResources().getString(R.string.track_plural);

        holder.mTracksView.setText(trackString);

        // The transparent placeholder and error image keep a recycled row from showing the
        // previous album's art.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.transparent_pixel)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.transparent_pixel);

        DrawableCrossFadeFactory factory =
                new DrawableCrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build();

        Glide.with(holder.mView.getContext())
                .load(albumArtLink)
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .apply(requestOptions)
                .into(holder.mArtView);

            // The listener reads the list at the position captured during this bind.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), AlbumDetailActivity.class);
                    // Index 2 is the raw art path, not the resolved link, so an empty path is
                    // passed on as empty.
                    String[] message = new String[4];
                    message[0] = mValues.get(position).id; // album ID
                    message[1] = mValues.get(position).name; // album name
                    message[2] = mValues.get(position).albumArt; // album art
                    // This name is whatever the most recently created CircleDetailActivity stored,
                    // decoded from HTML to plain text.
                    message[3] = Html.fromHtml(CircleDetailActivity.circleName).toString(); // decoded circle string

                    intent.putExtra(EXTRA_MESSAGE, message);

                    Context thisContext = v.getContext();

                    ImageView artView = holder.mArtView;

                    // The cast requires the host to be CircleDetailActivity. Only the art view
                    // takes part in the shared transition.
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation((CircleDetailActivity) v.getContext(),
                                    Pair.create(artView, thisContext.getString(R.string.activity_image_trans)));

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
        public final TextView mYearView;
        public final ImageView mArtView;
        public final TextView mRatingView;
        public final TextView mTracksView;

        /**
         * Not final because every bind replaces it.
         */
        public CircleDetailListContent.CircleDetailListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAlbumView = (TextView) view.findViewById(R.id.album_name);
            mYearView = (TextView) view.findViewById(R.id.year);
            mArtView = (ImageView) view.findViewById(R.id.album_art);
            mTracksView = (TextView) view.findViewById(R.id.num_tracks);
            mRatingView = (TextView) view.findViewById(R.id.album_rating);
        }

        /**
         * Adds the shown album name to the default holder text for logging.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mAlbumView.getText() + "'";
        }
    }
}
