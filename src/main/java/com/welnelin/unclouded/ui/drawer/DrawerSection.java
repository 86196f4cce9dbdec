package com.welnelin.unclouded.ui.drawer;

/**
 * Screens that can be selected from the side drawer.
 *
 */
public enum DrawerSection {
    OVERVIEW,
    FOLDERS,
    CATEGORIES,
    SIZES,
    DUPLICATES,
    SETTINGS,
    LAST_MODIFIED,
    ALL_FILES,
    PREMIUM_DETAILS,
    REPORT_BUG,
    TRASH,
    /**
     * Not a screen; marks the separator row in the menu.
     */
    DIVIDER
}
