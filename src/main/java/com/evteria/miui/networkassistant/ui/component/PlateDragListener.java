package com.evteria.miui.networkassistant.ui.component;

/**
 * provide a callback of drag event.
 * 
 */
public interface PlateDragListener {
    /**
     * when the traffic plate start draging.
     * 
     * @param x screen x of the touch point.
     * @param y screen y of the touch point.
     * @param percent the notify percent of traffic plate.
     */
    public void onDragStart(int x, int y, float percent);
    /**
     * when the traffic plate is draging.
     * 
     * @param x screen x of the touch point.
     * @param y screen y of the touch point.
     * @param percent the notify percent of traffic plate.
     */
    public void onDragMove(int x, int y, float percent);
    /**
     * when the traffic plate is draging finish.
     */
    public void onDragEnd();
}
