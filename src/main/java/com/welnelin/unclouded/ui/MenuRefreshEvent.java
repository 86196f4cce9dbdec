package com.welnelin.unclouded.ui;

/**
 * Asks the drawer to redraw its menu rows.
 */
public final class MenuRefreshEvent {
}
