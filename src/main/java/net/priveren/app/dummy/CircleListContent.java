/*
 * Keeps an in-memory registry of circles: addItem appends each entry to the shared ITEMS list and
 * indexes it in ITEM_MAP by id, so lookups by id and ordered iteration use the same objects.
 * Static helpers build placeholder entries and details text, and the nested class holds six string
 * fields per circle.
 */
package net.priveren.app.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the circlelist.
 */
public class CircleListContent {

	/**
	 * A list of list items.
	 */
	public static final List<CircleListItem> ITEMS = new ArrayList<>();

	/**
	 * A map of sample items, by ID.
	 */
	public static final Map<String, CircleListItem> ITEM_MAP = new HashMap<>();

	/**
	 * Initialized while ITEMS is empty, so it is 0.
	 */
	private static final int COUNT = ITEMS.size();

	/**
	 * Adding a second item with an existing id leaves two list entries but one map entry, the
	 * newer.
	 */
	public static void addItem(CircleListItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	private static CircleListItem createCircleListItem(int position) {
		// The arguments follow constructor order, with the position as id and fixed labels for the
		// rest.
		return new CircleListItem(String.valueOf(position), "Circle Name", "CirclePrint", "CircleArt", "AlbumArt", "NumAlbums");
	}

	private static String makeDetails(int position) {
		StringBuilder builder = new StringBuilder();
		builder.append("Details about Item: ").append(position);
		// Position 2 adds two lines after the header; zero or less adds none.
		for (int i = 0; i < position; i++) {
			builder.append("\nMore details information here.");
		}
		return builder.toString();
	}

	/**
	 * A frag item representing a piece of content.
	 */
	public static class CircleListItem {
		public final String id;
		public final String circleName;
		public final String circlePrint;
		public final String circleArt;
		public final String albumArt;
		/**
		 * The album count is stored as a string.
		 */
		public final String numAlbums;

		public CircleListItem(String id, String circleName, String circlePrint, String circleArt, String albumArt, String numAlbums) {
			this.id = id;
			this.circleName = circleName;
			this.circlePrint = circlePrint;
			this.circleArt = circleArt;
			this.albumArt = albumArt;
			this.numAlbums = numAlbums;
		}

		@Override
		public String toString() {
			// Shows only the circle name.
			return circleName;
		}
	}
}
