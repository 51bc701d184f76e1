/*
 * Holds the parsed result of a sound download response: a status and message string plus a list of
 * entries, each carrying ten URL slots. DwnSoundParser.getData creates one, fills it through the
 * setters and returns it, and callers read it through the getters. The status and message start as
 * empty strings. The sound list stays null unless the parser reaches the array and sets it.
 */
package com.alvavel.utikiscanner.Model;

import java.util.List;

public class DwnSound {

    private String status = "";
    private String message = "";
    /**
     * Null until setSound is called; DwnSoundParser leaves it null when the response's sound value
     * is absent or JSON null, so callers must check before iterating.
     */
    private List<SoundEntity> sound;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSound(List<SoundEntity> sound) {
        this.sound = sound;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the stored list reference itself, so changes made through it are visible to every
     * holder of this object.
     */
    public List<SoundEntity> getSound() {
        return sound;
    }


    /**
     * One element of the sound array, with the fixed slots url_1 to url_10 filled from keys of the
     * same names. Each slot starts as an empty string and keeps whatever the parser's decode step
     * returned for it.
     */
    public static class SoundEntity {

        private String url_1 = "";
        private String url_2 = "";
        private String url_3 = "";
        private String url_4 = "";
        private String url_5 = "";
        private String url_6 = "";
        private String url_7 = "";
        private String url_8 = "";
        private String url_9 = "";
        private String url_10 = "";

        public void setUrl_1(String url_1) {
            this.url_1 = url_1;
        }

        public void setUrl_2(String url_2) {
            this.url_2 = url_2;
        }

        public void setUrl_3(String url_3) {
            this.url_3 = url_3;
        }

        public void setUrl_4(String url_4) {
            this.url_4 = url_4;
        }

        public void setUrl_5(String url_5) {
            this.url_5 = url_5;
        }

        public void setUrl_6(String url_6) {
            this.url_6 = url_6;
        }

        public void setUrl_7(String url_7) {
            this.url_7 = url_7;
        }

        public void setUrl_8(String url_8) {
            this.url_8 = url_8;
        }

        public void setUrl_9(String url_9) {
            this.url_9 = url_9;
        }

        public void setUrl_10(String url_10) {
            this.url_10 = url_10;
        }

        public String getUrl_1() {
            return url_1;
        }

        public String getUrl_2() {
            return url_2;
        }

        public String getUrl_3() {
            return url_3;
        }

        public String getUrl_4() {
            return url_4;
        }

        public String getUrl_5() {
            return url_5;
        }

        public String getUrl_6() {
            return url_6;
        }

        public String getUrl_7() {
            return url_7;
        }

        public String getUrl_8() {
            return url_8;
        }

        public String getUrl_9() {
            return url_9;
        }

        public String getUrl_10() {
            return url_10;
        }
    }
}
