/*
 * Holds the status, message, name, registration ids and IP of an upgrade record as plain strings.
 * Only name has a getter in this class; the other fields can be set here but not read back through
 * its own methods.
 */
package com.alvavel.utikiscanner.Model;

public class UpgradeApk {
    private String status;
    private String message;
    private String name;
    private String registration_ids;
    private String ip;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistration_ids(String registration_ids) {
        this.registration_ids = registration_ids;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
