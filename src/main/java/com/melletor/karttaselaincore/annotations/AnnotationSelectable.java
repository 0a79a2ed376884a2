/*
 * Lets a host drive and read an annotation list's multi-select state without depending on a
 * concrete fragment class.
 */
package com.melletor.karttaselaincore.annotations;

import com.melletor.karttaselaincore.database.sync.SyncItem;

import java.util.List;

public interface AnnotationSelectable {
    void setAllSelected(boolean selected);
    boolean isSelectionMode();
    List<SyncItem> getSelectedAnnotations();
    boolean isEmpty();
}
