/*
 * Callback reporting a selection flag, two positions, performance number and HTML.
 */
package com.alvavel.utikiscanner.item;

public interface MyInterface {

    void action(boolean selected, int mainPos, int subPos, String performanceNo, String html_string);

}
