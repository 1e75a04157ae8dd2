/*
 * Keeps an in-memory registry of albums: addItem appends each entry to the shared ITEMS list and
 * indexes it in ITEM_MAP by id. Static helpers build placeholder entries whose details text grows
 * with position, and the nested class holds one album's five string fields.
 */
package net.priveren.app.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the albumlist.
 */
public class AlbumListContent {

	/**
	 * A list of list items.
	 */
	public static final List<AlbumListItem> ITEMS = new ArrayList<>();

	/**
	 * A map of sample items, by ID.
	 */
	public static final Map<String, AlbumListItem> ITEM_MAP = new HashMap<>();

	/**
	 * Read at class load while ITEMS is still empty, so it is 0 and stays 0.
	 */
	private static final int COUNT = ITEMS.size();

	/**
	 * A repeated id replaces the map entry but the list keeps both, so the list can outgrow the
	 * map.
	 */
	public static void addItem(AlbumListItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	private static AlbumListItem createAlbumListItem(int position) {
		// By argument order the generated details text lands in circleName and the label "Circle
		// Name" in circlePrint.
		return new AlbumListItem(String.valueOf(position), "Item " + position, makeDetails(position), "Circle Name", "AlbumArt");
	}

	private static String makeDetails(int position) {
		StringBuilder builder = new StringBuilder();
		builder.append("Details about Item: ").append(position);
		// Position 3 gives the header plus three extra lines; zero or less gives the header only.
		for (int i = 0; i < position; i++) {
			builder.append("\nMore details information here.");
		}
		return builder.toString();
	}

	/**
	 * A frag item representing a piece of content.
	 */
	public static class AlbumListItem {
		public final String id;
		public final String name;
		public final String circleName;
		public final String circlePrint;
		public final String albumArt;

		public AlbumListItem(String id, String name, String circleName, String circlePrint, String albumArt) {
			this.id = id;
			this.name = name;
			this.circleName = circleName;
			this.circlePrint = circlePrint;
			this.albumArt = albumArt;
		}

		@Override
		public String toString() {
			// Shows only the name.
			return name;
		}
	}
}
