package com.melletor.karttaselaincore.annotations;

/**
 * Callback for changes to annotations.
 */
public interface AnnotationsListener {

    /**
     * Called after annotations have changed.
     */
    void onAnnotationsChanged();

}
