/*
 * Keeps an in-memory registry of album track entries: addItem appends each entry to the shared
 * ITEMS list and indexes it in ITEM_MAP under its track string, so the two collections grow
 * together. Static helpers build placeholder entries and detail text, and the nested class holds
 * one track's nine string fields.
 */
package net.priveren.app.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the albumdetaillist.
 */
public class AlbumDetailListContent {

	/**
	 * A list of list items.
	 */
	public static final List<AlbumDetailListItem> ITEMS = new ArrayList<>();

	/**
	 * A map of sample items, by track.
	 */
	public static final Map<String, AlbumDetailListItem> ITEM_MAP = new HashMap<>();

	/**
	 * Evaluated once at class load, right after ITEMS is created empty, so it holds 0 and does not
	 * follow later additions.
	 */
	private static final int COUNT = ITEMS.size();

	/**
	 * A repeated track string replaces the earlier map entry while the list keeps both, so ITEMS
	 * can grow longer than ITEM_MAP; the item must be non-null because its track is read.
	 */
	public static void addItem(AlbumDetailListItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.track, item);
	}

	private static AlbumDetailListItem createAlbumDetailListItem(int position) {
		// The position becomes the track string and every other field gets a fixed label.
		return new AlbumDetailListItem(String.valueOf(position), "Title", "Artist", "Duration" , "Translation", "Arrangement", "Lyrics", "Vocals", "Station");
	}

	private static String makeDetails(int position) {
		StringBuilder builder = new StringBuilder();
		builder.append("Details about Item: ").append(position);
		// Appends one extra line per unit of position, so position 2 gives the header plus two
		// lines; zero or a negative position yields the header alone.
		for (int i = 0; i < position; i++) {
			builder.append("\nMore details information here.");
		}
		return builder.toString();
	}

	/**
	 * A frag item representing a piece of content.
	 */
	public static class AlbumDetailListItem {
		public final String track;
		public final String title;
		public final String artist;
		public final String duration;
		public final String translation;
		public final String arrangement;
		public final String lyrics;
		public final String vocals;
		public final String station;

		public AlbumDetailListItem(String track, String title, String artist, String duration, String translation, String arrangement, String lyrics, String vocals, String station) {
			this.track = track;
			this.title = title;
			this.artist = artist;
			this.duration = duration;
			this.translation = translation;
			this.arrangement = arrangement;
			this.lyrics = lyrics;
			this.vocals = vocals;
			this.station = station;
		}

		@Override
		public String toString() {
			// The text form is only the title, without the track or any other field.
			return title;
		}
	}
}
