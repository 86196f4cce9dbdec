/*
 * Carries the screen that DrawerFragment should mark as checked in its menu.
 */
package com.welnelin.unclouded.ui.drawer;

public final class ScreenSelectedEvent {

    public DrawerSection screen;
}
