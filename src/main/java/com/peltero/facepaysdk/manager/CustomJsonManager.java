/*
 * Holder singleton storing one JSON string. WalletManager.setCustom sets it and getCustomJson
 * returns it unchanged; it is null until first set.
 */
package com.peltero.facepaysdk.manager;

public class CustomJsonManager {

    private String customJson;

    public static CustomJsonManager getInstance() {
        return SingleHolder.instance;
    }

    private static class SingleHolder {
        private static final CustomJsonManager instance = new CustomJsonManager();
    }


    public String getCustomJson() {
        return customJson;
    }

    public void setCustomJson(String customJson) {
        this.customJson = customJson;
    }


}
