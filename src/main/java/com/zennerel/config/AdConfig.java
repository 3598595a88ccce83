/*
 * Holds a set of advertising and app settings as plain mutable fields, each read and written
 * through one matching getter and setter pair with no checks, conversion or side effects. Integer
 * fields start at 0 and string fields at null until their setter runs, so code that reads an
 * object before it is filled must handle those defaults. Nothing here ties fields together; any
 * link between a status value and its code string is left to the code that reads them.
 */
package com.zennerel.config;

/**
 * The class is final and declares no constructor, so only the implicit public no-argument
 * constructor exists: an instance starts empty and is filled through the setters.
 */
public final class AdConfig {

    private int adType;
    private String adCode;
    private String appName;
    private String umengAppId;
    /**
     * This status and the per-kind statuses below are plain ints; the class gives no meaning to
     * particular values, so any int, negative ones included, is stored exactly as passed.
     */
    private int adStatus;
    private int adBannerStatus;
    private int adIntersStatus;
    private int adRewardStatus;
    private int adSplashStatus;
    private int adFreeStatus;
    /**
     * The code strings are stored as given, with no trimming, so null, an empty string and a blank
     * string are all kept as distinct values.
     */
    private String adSplashCode;
    private String adBannerCode;
    private String adMiniBannerCode;
    private String adRewardCode;
    private String adTaskCode;
    private String adPureCode;
    private String adDownloadCode;
    private String adInterstitialCode;
    private String adFreeCode;
    /**
     * The cmd fields are stored unchecked like the rest; cmdKey may stay null while cmdStatus is
     * set.
     */
    private int cmdStatus;
    private String cmdKey;
    private int cmdTouch;
    private int adMode;
    private int adTouch;
    /**
     * Kept as a String, so comparing two versions is textual unless the reader parses them:
     * "10".compareTo("9") is negative.
     */
    private String appAdModeVersion;


    /**
     * Each getter returns the stored field directly; for strings that is the same immutable
     * reference that was set.
     */
    public int getAdType() {
        return adType;
    }

    /**
     * Each setter overwrites the previous value, so when setters are called repeatedly the last
     * call wins.
     */
    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUmengAppId() {
        return umengAppId;
    }

    public void setUmengAppId(String umengAppId) {
        this.umengAppId = umengAppId;
    }

    public int getAdStatus() {
        return adStatus;
    }

    public void setAdStatus(int adStatus) {
        this.adStatus = adStatus;
    }

    public int getAdBannerStatus() {
        return adBannerStatus;
    }

    public void setAdBannerStatus(int adBannerStatus) {
        this.adBannerStatus = adBannerStatus;
    }

    public int getAdIntersStatus() {
        return adIntersStatus;
    }

    public void setAdIntersStatus(int adIntersStatus) {
        this.adIntersStatus = adIntersStatus;
    }

    public int getAdRewardStatus() {
        return adRewardStatus;
    }

    public void setAdRewardStatus(int adRewardStatus) {
        this.adRewardStatus = adRewardStatus;
    }

    public int getAdSplashStatus() {
        return adSplashStatus;
    }

    public void setAdSplashStatus(int adSplashStatus) {
        this.adSplashStatus = adSplashStatus;
    }

    public int getAdFreeStatus() {
        return adFreeStatus;
    }

    public void setAdFreeStatus(int adFreeStatus) {
        this.adFreeStatus = adFreeStatus;
    }

    public String getAdSplashCode() {
        return adSplashCode;
    }

    public void setAdSplashCode(String adSplashCode) {
        this.adSplashCode = adSplashCode;
    }

    public String getAdBannerCode() {
        return adBannerCode;
    }

    public void setAdBannerCode(String adBannerCode) {
        this.adBannerCode = adBannerCode;
    }

    public String getAdMiniBannerCode() {
        return adMiniBannerCode;
    }

    public void setAdMiniBannerCode(String adMiniBannerCode) {
        this.adMiniBannerCode = adMiniBannerCode;
    }

    public String getAdRewardCode() {
        return adRewardCode;
    }

    public void setAdRewardCode(String adRewardCode) {
        this.adRewardCode = adRewardCode;
    }

    public String getAdTaskCode() {
        return adTaskCode;
    }

    public void setAdTaskCode(String adTaskCode) {
        this.adTaskCode = adTaskCode;
    }

    public String getAdPureCode() {
        return adPureCode;
    }

    public void setAdPureCode(String adPureCode) {
        this.adPureCode = adPureCode;
    }

    public String getAdDownloadCode() {
        return adDownloadCode;
    }

    public void setAdDownloadCode(String adDownloadCode) {
        this.adDownloadCode = adDownloadCode;
    }

    public String getAdInterstitialCode() {
        return adInterstitialCode;
    }

    public void setAdInterstitialCode(String adInterstitialCode) {
        this.adInterstitialCode = adInterstitialCode;
    }

    public String getAdFreeCode() {
        return adFreeCode;
    }

    public void setAdFreeCode(String adFreeCode) {
        this.adFreeCode = adFreeCode;
    }

    public int getCmdStatus() {
        return cmdStatus;
    }

    public void setCmdStatus(int cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    public String getCmdKey() {
        return cmdKey;
    }

    public void setCmdKey(String cmdKey) {
        this.cmdKey = cmdKey;
    }

    public int getCmdTouch() {
        return cmdTouch;
    }

    public void setCmdTouch(int cmdTouch) {
        this.cmdTouch = cmdTouch;
    }

    public int getAdMode() {
        return adMode;
    }

    public void setAdMode(int adMode) {
        this.adMode = adMode;
    }

    public int getAdTouch() {
        return adTouch;
    }

    public void setAdTouch(int adTouch) {
        this.adTouch = adTouch;
    }

    public String getAppAdModeVersion() {
        return appAdModeVersion;
    }

    /**
     * Passing null returns this field to its initial state, the same as never having called the
     * setter.
     */
    public void setAppAdModeVersion(String appAdModeVersion) {
        this.appAdModeVersion = appAdModeVersion;
    }
}
