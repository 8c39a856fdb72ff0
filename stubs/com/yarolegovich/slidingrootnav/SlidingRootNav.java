/*
 * Stand-in for the sliding menu library (com.yarolegovich.slidingrootnav), which no reachable
 * registry serves: the activity's content slides aside to show a menu view behind it.
 */
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {
    boolean isMenuClosed();

    boolean isMenuOpened();

    void openMenu(boolean animated);

    void closeMenu(boolean animated);

    void setMenuLocked(boolean locked);
}
