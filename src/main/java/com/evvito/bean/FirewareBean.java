/*
 * Holds one firmware offer as plain strings: an id, a version number, a creation time and two
 * download addresses, each stored exactly as set.
 */
package com.evvito.bean;

/**
 * The trainer firmware the server offers (t=getfirmware).
 */
public class FirewareBean {
    private String id;
    private String version_no;
    private String create_time;
    private String firmware_url_a;
    private String firmware_url_b;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * version_no stays a string here, so any ordering against the trainer's version is up to the
     * caller.
     */
    public String getVersion_no() {
        return version_no;
    }

    public void setVersion_no(String version_no) {
        this.version_no = version_no;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getFirmware_url_a() {
        return firmware_url_a;
    }

    public void setFirmware_url_a(String firmware_url_a) {
        this.firmware_url_a = firmware_url_a;
    }

    public String getFirmware_url_b() {
        return firmware_url_b;
    }

    public void setFirmware_url_b(String firmware_url_b) {
        this.firmware_url_b = firmware_url_b;
    }
}
