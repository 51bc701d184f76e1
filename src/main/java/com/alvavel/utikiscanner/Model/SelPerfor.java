/*
 * Plain holder for a chosen performance number, its HTML text and two positions.
 */
package com.alvavel.utikiscanner.Model;

public class SelPerfor {
    public String performance_no = "";
    public String html_string = "";
    public int mainPos;
    public int subPos;
}
