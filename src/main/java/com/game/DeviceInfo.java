/*
 * Holds device description strings, of which the constructor fills only platform: from the
 * microedition.platform property, or "j2me" when that is unset.
 */
package com.game;

final public class DeviceInfo {
    public String vendor;
    public String model;
    public String version;
    public String platform;
    public String locale;

    public DeviceInfo() {
        platform = System.getProperty("microedition.platform");
        if(platform == null){
          platform = "j2me";
        }
    }

    /**
     * Returns the text after the first left, up to the next right searched from one char past that
     * point, or to the end of str. Gives "" if left is absent or anything throws. Example:
     * "a=1;b=2", "b=", ";" gives start 6, finds no ";", so "2".
     */
    public static String extractBetween(String str, String left, String right) {    //Data, field starting field, end field
        try {
            int start = str.indexOf(left);
            if (start == -1) {
                return "";
            } else {
                start += left.length();
            }

            int end = str.indexOf(right, start + 1);
            if (end == -1) {
                end = str.length();
            }

            return str.substring(start, end);
        } catch (Exception e) {
            return "";
        }
    }
}
