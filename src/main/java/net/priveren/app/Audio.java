package net.priveren.app;

/**
 * One playable entry: the stream or file URL and the song fields shown with it.
 */
public class Audio {

    private final String data;
    private final String title;
    private final String artist;
    private final String album;

    public Audio(String data, String title, String artist, String album) {
        this.data = data;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
