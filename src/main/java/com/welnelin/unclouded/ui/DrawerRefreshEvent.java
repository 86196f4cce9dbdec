package com.welnelin.unclouded.ui;

/**
 * Asks the drawer to redraw its rows.
 */
public final class DrawerRefreshEvent {
}
