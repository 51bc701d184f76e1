/*
 * Holds one performance record as strings plus a list of selectable sub-items, with KEY_ constants
 * naming each field. getStartDate and getEndDate take characters 0–3, 5–6 and 8–9 of the time
 * strings, so a value shaped YYYY-MM-DD… becomes the integer YYYYMMDD. checkTodayInDate compares a
 * caller-supplied integer in that same form against those values. Because YYYYMMDD has a fixed
 * width, comparing the integers orders them by calendar date.
 */
package com.library.decode.item;

import java.util.List;

public class PerformanceParameter {

    /**
     * Each constant's value matches the field name it labels, including KEY_sub_id and
     * KEY_sub_name for the nested TicketSubItemBean.
     */
    public final static String KEY_performance_no = "performance_no",
            KEY_performance_name = "performance_name",
            KEY_start_time = "start_time",
            KEY_end_time = "end_time",
            KEY_place_name = "place_name",
            KEY_product_image_content = "product_image_content",
            KEY_ticketSubItem = "ticketSubItem",
            KEY_sub_name = "sub_name",
            KEY_sub_id = "sub_id",
            KEY_html_string = "html_string";

    private String performance_no = "";
    private String performance_name = "";
    private String start_time = "";
    private String end_time = "";
    private String place_name = "";
    private String product_image_content = "";
    /**
     * Unlike the string fields, this stays null until setTicketSubItem is called.
     */
    private List<TicketSubItemBean> ticketSubItem;
    private String html_string = "";

    public String getPerformance_no() {
        return performance_no;
    }

    public void setPerformance_no(String performance_no) {
        this.performance_no = performance_no;
    }

    public String getPerformance_name() {
        return performance_name;
    }

    public void setPerformance_name(String performance_name) {
        this.performance_name = performance_name;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getPlace_name() {
        return place_name;
    }

    public void setPlace_name(String place_name) {
        this.place_name = place_name;
    }

    public String getProduct_image_content() {
        return product_image_content;
    }

    public void setProduct_image_content(String product_image_content) {
        this.product_image_content = product_image_content;
    }

    public List<TicketSubItemBean> getTicketSubItem() {
        return ticketSubItem;
    }

    public void setTicketSubItem(List<TicketSubItemBean> ticketSubItem) {
        this.ticketSubItem = ticketSubItem;
    }

    public String getHtml_string() {
        return html_string;
    }

    public void setHtml_string(String html_string) {
        this.html_string = html_string;
    }

    public int getStartDate() {
        // Requires start_time to be at least ten characters with digits at those positions. The
        // default empty string makes substring throw, and non-digits make parseInt throw.
        return Integer.parseInt(start_time.substring(0,4) + start_time.substring(5,7) + start_time.substring(8,10));
    }

    public int getEndDate() {
        // An empty end_time yields 0, which checkTodayInDate treats as a one-day performance.
        if (end_time.equals(""))
            return 0;
        return Integer.parseInt(end_time.substring(0,4) + end_time.substring(5,7) + end_time.substring(8,10));
    }

    public boolean checkTodayInDate(int date) {
        // With no end date, only an exact match on the start date counts. Otherwise both ends of
        // the range are included, so start S and end E accept any date with S ≤ date ≤ E.
        if (getEndDate() == 0) {
            if (getStartDate() == date) {
                return true;
            }
        } else {
            if (date >= getStartDate() && date <= getEndDate()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Leaves out ticketSubItem and html_string.
        return "PerformanceParameter{" +
                "performance_no='" + performance_no + '\'' +
                ", performance_name='" + performance_name + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", place_name='" + place_name + '\'' +
                ", product_image_content='" + product_image_content + '\'' +
                '}';
    }

    /**
     * One sub-entry of a performance. It has an id, a display name, its own html_string and a
     * selection flag that starts false.
     */
    public static class TicketSubItemBean {
        private String sub_id = "";
        private String sub_name = "";
        private boolean isSubSelected;
        private String html_string = "";


        public String getSub_id() {
            return sub_id;
        }

        public void setSub_id(String sub_id) {
            this.sub_id = sub_id;
        }

        public String getSub_name() {
            return sub_name;
        }

        public void setSub_name(String sub_name) {
            this.sub_name = sub_name;
        }

        public boolean getSelected() {
            return isSubSelected;
        }

        public void setSelected(boolean isSubSelected) {
            this.isSubSelected = isSubSelected;
        }

        public String getHtml_string() {
            return html_string;
        }

        public void setHtml_string(String html_string) {
            this.html_string = html_string;
        }
    }
}
