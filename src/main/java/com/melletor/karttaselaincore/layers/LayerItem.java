/*
 * Row model for the layer list: either a map layer row or a section title. The constructor used
 * fixes the type, and the other payload field stays null.
 */
package com.melletor.karttaselaincore.layers;

import com.melletor.karttaselaincore.settings.MapLayer;

public class LayerItem {
    public MapLayer map;
    public String title;
    public ItemType type;

    public LayerItem(MapLayer map) {
        this.type = ItemType.Map;
        this.map = map;
    }

    public LayerItem(String title) {
        this.type = ItemType.SectionTitle;
        this.title = title;
    }

    public enum ItemType {
        Map, SectionTitle
    }
}
