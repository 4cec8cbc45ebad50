/*
 * Holds one anime record as public, nullable fields, read back through camelCase getters, with a
 * one-line text summary for display or logging.
 */
package net.melvono.adm.bean.gson;

public class Anime {
    public String cover_image;
    /**
     * Boxed Integer rather than int, so an absent count stays null instead of becoming 0.
     */
    public Integer episode_count;
    public Integer episode_length;
    /**
     * Airing dates are kept as raw strings; nothing here parses or checks their format.
     */
    public String finished_airing;
    public Integer id;
    public Integer mal_id;
    public String show_type;
    public String started_airing;
    public String title;
    public String url;

    public String getCoverImage() {
        return this.cover_image;
    }

    public Integer getEpisodeCount() {
        return this.episode_count;
    }

    public Integer getEpisodeLength() {
        return this.episode_length;
    }

    public String getFinishedAiring() {
        return this.finished_airing;
    }

    public Integer getId() {
        return this.id;
    }

    public Integer getMalId() {
        return this.mal_id;
    }

    public String getShowType() {
        return this.show_type;
    }

    public String getStartedAiring() {
        return this.started_airing;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Leaves out episode length and both airing dates; a null field is appended as the text
     * "null", e.g. "id: 5 mal_id: null title: …".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("id: ");
        sb.append(this.id);
        sb.append(" mal_id: ");
        sb.append(this.mal_id);
        sb.append(" title: ");
        sb.append(this.title);
        sb.append(" url: ");
        sb.append(this.url);
        sb.append(" cover_image: ");
        sb.append(this.cover_image);
        sb.append(" show_type: ");
        sb.append(this.show_type);
        sb.append(" episode_count: ");
        sb.append(this.episode_count);
        return sb.toString();
    }
}
