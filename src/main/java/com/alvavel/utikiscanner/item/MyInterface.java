package com.alvavel.utikiscanner.item;

/**
 * One callback carrying the positions and performance data together.
 */
public interface MyInterface {

    void action(boolean wakeLock, int mainPos, int event_pos, String performanceNo, String html_string);

}
