package com.welnelin.unclouded.ui.drawer;

/**
 * Interface implemented by activities using the side drawer have to implement in order to respond
 * to screen selections.
 */
public interface DrawerSelectionListener {
    /**
     * Called when a screen is selected by the user.
     *
     * @param screen The screen that was selected.
     */
    void onScreenSelected(DrawerSection screen);
}
