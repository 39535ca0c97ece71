// Stand-in for Etched's TrackData: a track's URL and title.
package gg.moonflower.etched.api.record;

public record TrackData(String url, String title) {
    public String getDisplayName() { return title; }
}
