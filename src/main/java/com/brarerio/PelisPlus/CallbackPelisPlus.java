/*
 * A single-method interface, so a lambda or a method reference such as links::add can serve as the
 * callback.
 */
package com.brarerio.PelisPlus;

import com.brarerio.model.Link;

/**
 * Receives each link PelisPlus finds.
 */
public interface CallbackPelisPlus {
    void setLink(Link link);
}
