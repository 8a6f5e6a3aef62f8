/*
 * Process-wide holder singleton for the SDK's environment and display settings. WalletManager's
 * setters write these fields, and WalletManager reads the style when choosing which activity to
 * start. Values live only in memory, so they return to the defaults below whenever the process
 * restarts.
 */
package com.peltero.facepaysdk.manager;

public class EnvironmentManager {

    /**
     * Not initialized, so it reads 0 until setCurrentEnvironment is called.
     */
    private int currentEnvironment;
    private String wxAppid;
    private String wxOriginalId;
    private String zfbMicroId;
    /**
     * The default 0 makes WalletManager's deprecated web entry points open WebFacePayActivity.
     */
    private int style = 0;
    private int faceClarity = 0;
    private boolean miniProgramTypeTest = false;
    /**
     * backDim starts as true and displayHorizontal as false; the three id strings start as null.
     */
    private boolean backDim = true;
    private boolean displayHorizontal = false;

    public static EnvironmentManager getInstance() {
        return SingleHolder.instance;
    }

    private static class SingleHolder {
        static final EnvironmentManager instance = new EnvironmentManager();
    }

    public int getFaceClarity() {
        return faceClarity;
    }

    public void setFaceClarity(int faceClarity) {
        this.faceClarity = faceClarity;
    }

    public int getCurrentEnvironment() {
        return currentEnvironment;
    }

    /**
     * 设置环境
     */
    public void setCurrentEnvironment(int currentEnvironment) {
        this.currentEnvironment = currentEnvironment;
    }

    /**
     * 设置样式（默认0）
     */
    public void setCurrentStyle(int type) {
        // setCurrentStyle and setStyle write the same field; WalletManager.setStyle goes through
        // this one.
        style = type;
    }


    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public String getWxAppid() {
        return wxAppid;
    }

    public void setWxAppid(String wxAppid) {
        this.wxAppid = wxAppid;
    }

    public String getWxOriginalId() {
        return wxOriginalId;
    }

    public void setWxOriginalId(String wxOriginalId) {
        this.wxOriginalId = wxOriginalId;
    }

    public boolean isMiniProgramTypeTest() {
        return miniProgramTypeTest;
    }

    public void setMiniProgramTypeTest(boolean miniProgramTypeTest) {
        this.miniProgramTypeTest = miniProgramTypeTest;
    }

    public boolean isBackDim() {
        return backDim;
    }

    public void setBackDim(boolean backDim) {
        this.backDim = backDim;
    }

    public boolean isDisplayHorizontal() {
        return displayHorizontal;
    }

    public void setDisplayHorizontal(boolean displayHorizontal) {
        this.displayHorizontal = displayHorizontal;
    }

    public String getZfbMicroId() {
        return zfbMicroId;
    }

    public void setZfbMicroId(String zfbMicroId) {
        this.zfbMicroId = zfbMicroId;
    }
}
