/*
 * Receives each Link that TrailersTwo builds from a search results page.
 */
package com.brarerio.trailerstwo;

import com.brarerio.model.Link;

public interface CallbackTrailersTwo {
    void setLink(Link link);
}
