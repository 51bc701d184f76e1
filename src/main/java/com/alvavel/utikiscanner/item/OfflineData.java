/*
 * Holds one ticket's staff, performance, code and token fields, plus an optional list of
 * selectable sub-items. It also derives a combined ticket number and two MD5 check codes from
 * those fields. Every string field starts empty, so the derived values contain only the parts that
 * were set. If a setter is given null, string concatenation turns it into the text "null" inside
 * the derived values.
 */
package com.alvavel.utikiscanner.item;

import com.library.decode.item.MD5;

import java.util.List;

public class OfflineData {
    private String staff_account = "";
    private String ticket_id = "";
    private String performance_no = "";
    private String bf_code = "";
    private String platform_code = "";
    private String interface_token_id = "";
    private String performance_name = "";
    private String staff_name = "";
    private String local_time = "";

    private List<TicketSubItemBean> ticketSubItem;

    public String getStaff_account() {
        return staff_account;
    }

    public void setStaff_account(String staff_account) {
        this.staff_account = staff_account;
    }

    public String getTicket_id() {
        return ticket_id;
    }

    public void setTicket_id(String ticket_id) {
        this.ticket_id = ticket_id;
    }

    public String getPerformance_no() {
        return performance_no;
    }

    public void setPerformance_no(String performance_no) {
        this.performance_no = performance_no;
    }

    public String getBf_code() {
        return bf_code;
    }

    public void setBf_code(String bf_code) {
        this.bf_code = bf_code;
    }

    public String getPlatform_code() {
        return platform_code;
    }

    public void setPlatform_code(String platform_code) {
        this.platform_code = platform_code;
    }

    public String getInterface_token_id() {
        return interface_token_id;
    }

    public void setInterface_token_id(String interface_token_id) {
        this.interface_token_id = interface_token_id;
    }

    public String getPerformance_name() {
        return performance_name;
    }

    public void setPerformance_name(String performance_name) {
        this.performance_name = performance_name;
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    /**
     * Hashes the token followed directly by ticket_id; for example, token "K" and ticket "T" hash
     * "KT".
     */
    public String getCheck_Code_13() {
        return MD5.md5(interface_token_id + ticket_id);
        //	md5(interface_token_id+ ticket_id)
    }

    /**
     * Returns ticket_id unchanged; it is the ticket part that goes with getCheck_Code_13.
     */
    public String getTicket_id_13() {
        return ticket_id;
		/*
		 * ticket_id : 電子票劵代碼: ticket_id
		 */
    }

    /**
     * Uses getTicket_no, so the hashed text is token + bf_code + performance_no + ticket_id, in
     * the same order as the trailing comment.
     */
    public String getCheck_Code() {
        return MD5.md5(interface_token_id + getTicket_no());
        //	md5(interface_token_id+ bf_code+ performance_no+ ticket_id)
    }

    /**
     * Joins the three codes with no separator: bf_code "B1", performance_no "P2" and ticket_id
     * "T3" give "B1P2T3".
     */
    public String getTicket_no() {
        return bf_code + performance_no + ticket_id;
    }

    public String getLocal_time() {
        return local_time;
    }

    public void setLocal_time(String local_time) {
        this.local_time = local_time;
    }

    public List<TicketSubItemBean> getTicketSubItem() {
        return ticketSubItem;
    }

    public void setTicketSubItem(List<TicketSubItemBean> ticketSubItem) {
        // Stores the caller's list reference; getTicketSubItem returns null until this is called.
        this.ticketSubItem = ticketSubItem;
    }

    /**
     * One sub-item with an id, a name and a selection flag that starts false.
     */
    public static class TicketSubItemBean {
        private String sub_id = "";
        private String sub_name = "";
        private boolean isSubSelected;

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

        public void setSelected(boolean selected) {
            isSubSelected = selected;
        }
    }
}
