/*
 * Describes one drawer menu entry: icon and title resources, the screen it opens, whether it is
 * secondary and whether selecting it keeps the list's check on it. Equality and the hash use only
 * the screen, so a freshly built item matches any list entry for the same screen.
 */
package com.welnelin.unclouded.ui.drawer;

public final class DrawerItem {

    /**
     * Short form for main entries: not secondary and kept checked after selection.
     */
    public DrawerItem(int iconRes, int titleRes, DrawerSection screen) {
        this(iconRes, titleRes, screen, false, true);
    }

    public DrawerItem(int iconRes, int titleRes, DrawerSection screen, boolean isSecondary, boolean keepChecked) {
        super();
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.screen = screen;
        this.isSecondary = isSecondary;
        this.keepChecked = keepChecked;
    }

    public int iconRes, titleRes;
    public DrawerSection screen;
    public boolean isSecondary;
    public boolean keepChecked;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((screen == null) ? 0 : screen.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DrawerItem other = (DrawerItem) obj;
        if (screen != other.screen)
            return false;
        return true;
    }
}
