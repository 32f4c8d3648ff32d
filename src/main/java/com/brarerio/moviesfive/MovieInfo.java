/*
 * A mutable search request passed to each provider's constructor. The tests and ProviderExample
 * fill it through the setters before a search starts.
 */
package com.brarerio.moviesfive;

/**
 * The title the app searches links for. mType is "movie" or a series type; season and episode
 * count only for a series.
 */
public class MovieInfo {
    private String title;
    private String year;
    private String mType;
    /**
     * Defaults to 0. Fsapi2Test expects the tv page path to be built from the imdb id, season and
     * episode: tt0944947 with 2 and 5 gives fsapi.xyz/tv-imdb/tt0944947-2-5.
     */
    private int season;
    private int episode;
    /**
     * Fsapi2Test expects an empty id to stop Fsapi2 from requesting anything at all.
     */
    private String imdbId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public int getEpisode() {
        return episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }
}
