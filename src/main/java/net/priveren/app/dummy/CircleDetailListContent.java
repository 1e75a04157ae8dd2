/*
 * Keeps an in-memory registry of a circle's album entries: addItem appends each entry to the
 * shared ITEMS list and indexes it in ITEM_MAP by id. Static helpers build placeholder entries
 * with generated details text, and the nested class holds seven string fields per entry, counts
 * and ratings included as text.
 */
package net.priveren.app.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the circledetaillist.
 */
public class CircleDetailListContent {

	/**
	 * A list of list items.
	 */
	public static final List<CircleDetailListItem> ITEMS = new ArrayList<>();

	/**
	 * A map of sample items, by ID.
	 */
	public static final Map<String, CircleDetailListItem> ITEM_MAP = new HashMap<>();

	/**
	 * Fixed at 0, since ITEMS is empty when this initializer runs.
	 */
	private static final int COUNT = ITEMS.size();

	/**
	 * Duplicate ids overwrite in the map but both stay in the list.
	 */
	public static void addItem(CircleDetailListItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	private static CircleDetailListItem createCircleDetailListItem(int position) {
		// By argument order the generated details text goes into the year field, with fixed labels
		// for the art, counts and rating.
		return new CircleDetailListItem(String.valueOf(position), "Item " + position, makeDetails(position), "Album Art", "NumTracks", "Rating", "NumRatings");
	}

	private static String makeDetails(int position) {
		StringBuilder builder = new StringBuilder();
		builder.append("Details about Item: ").append(position);
		// One extra line per unit of position, so position 1 yields two lines in total.
		for (int i = 0; i < position; i++) {
			builder.append("\nMore details information here.");
		}
		return builder.toString();
	}

	/**
	 * A frag item representing a piece of content.
	 */
	public static class CircleDetailListItem {
		public final String id;
		public final String name;
		public final String year;
		public final String albumArt;
		/**
		 * Counts and ratings are kept as strings, so any arithmetic needs parsing first.
		 */
		public final String numTracks;
		public final String albumRating;
		public final String numRatings;

		public CircleDetailListItem(String id, String name, String year, String albumArt, String numTracks, String albumRating, String numRatings) {
			this.id = id;
			this.name = name;
			this.year = year;
			this.albumArt = albumArt;
			this.numTracks = numTracks;
			this.albumRating = albumRating;
			this.numRatings = numRatings;
		}

		@Override
		public String toString() {
			// Shows only the name.
			return name;
		}
	}
}
