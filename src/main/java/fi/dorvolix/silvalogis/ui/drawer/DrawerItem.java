/*
 * Holds the data for one drawer row: a title, an optional subtitle, info text, an icon given as a
 * Drawable or a resource id, a selected flag and an optional checked state. Each constructor fills
 * a different subset of fields, and DrawerAdapter decides what to show from which fields are set.
 */
package fi.dorvolix.silvalogis.ui.drawer;

import android.graphics.drawable.Drawable;

public class DrawerItem {

	private String title;
	private String subtitle;
	private String info;
	private Drawable icon;
    /**
     * Boxed so that null can mean the item has no switch; only the Boolean constructor or
     * setChecked gives it a value.
     */
    private Boolean checked;
	private boolean selected;
	private int id;
	private int iconResId;


	public DrawerItem(int id, Drawable icon, String title) {
		this.id = id;
		this.icon = icon;
		this.title = title;
	}

    public DrawerItem(int id, int iconResId, String title) {
        this.id = id;
        this.iconResId = iconResId;
        this.title = title;
    }

    public DrawerItem(int id, String title, String subtitle, String info) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.info = info;
    }

    public DrawerItem(int id, String title, String info, Boolean checked) {
        this.id = id;
        this.checked = checked;
        this.title = title;
        this.info = info;
    }

	public int getId() {
		return id;
	}

	/**
	 * Nothing here clears the flag, so once selected the item stays a title-only heading in the
	 * adapter.
	 */
	public void select() {
		this.selected = true;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		return this.title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getInfo() {
		return info;
	}

	public Drawable getIcon() {
		return icon;
	}

    public int getIconResId() {
        return iconResId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // Only items created with a checked value show a switch
    public boolean hasCheckedState() {
        return checked != null;
    }

    /**
     * Unboxes checked, so call this only when hasCheckedState() is true, as DrawerAdapter does.
     */
    public boolean isChecked() {
        return checked;
    }
}
