/*
 * Immutable value object for a share: title, artist, art, url and destination, with field-by-field
 * equals, hashCode and toString.
 */
package unnamed;

public final class ShareRequest {
    public final String title;
    public final String artist;
    public final String art;
    public final String url;
    public final String destination;

    public ShareRequest(String title, String artist, String art, String url, String destination) {
        // Only art and url are checked here; title, artist and destination are stored without a
        // check.
        AppUtil.checkNotNullParameter("art", art);
        AppUtil.checkNotNullParameter("url", url);
        this.title = title;
        this.artist = artist;
        this.art = art;
        this.url = url;
        this.destination = destination;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ShareRequest)) {
            return false;
        }
        ShareRequest other = (ShareRequest)object;
        // Each field pair is compared with AppUtil.areEqual in declaration order, and the first
        // mismatch returns false.
        if (!AppUtil.areEqual(this.title, other.title)) return false;
        if (!AppUtil.areEqual(this.artist, other.artist)) return false;
        if (!AppUtil.areEqual(this.art, other.art)) return false;
        if (!AppUtil.areEqual(this.url, other.url)) return false;
        if (!AppUtil.areEqual(this.destination, other.destination)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the five hashes in field order with multiplier 31, as
        // ((((title*31+artist)*31+art)*31+url)*31+destination), and int overflow wraps around.
        return this.destination.hashCode() + (this.url.hashCode() + (this.art.hashCode() + (this.artist.hashCode() + this.title.hashCode() * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "ShareRequest(title=" + this.title + ", artist=" + this.artist + ", art=" + this.art + ", url=" + this.url + ", destination=" + this.destination + ")";
    }
}
