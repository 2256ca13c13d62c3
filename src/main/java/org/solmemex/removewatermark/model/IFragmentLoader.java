/*
 * Callback notified with a string naming which fragment finished loading.
 */
package org.solmemex.removewatermark.model;

public interface IFragmentLoader {
    void onFragmentLoaded(String fragmentType);
}
