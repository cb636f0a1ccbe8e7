/*
 * Lists the supported languages, each mapped to a short code string that getValue returns.
 */
package com.teldalor.android;

public enum JinyLanguage {

    HINDI("hin"),
    KANNADA("kan"),
    TELUGU("tel"),
    MARATHI("mar"),
    MALAYALAM("mal"),
    TAMIL("tam"),
    GUJARATI("guj"),
    PUNJABI("pan"),
    ORIYA("ori"),
    BENGALI("ben"),
    BHOJPURI("bho"),
    KONKANI("kon"),
    ASSAMESE("asm"),
    NEPALI("nep"),
    KASHMIRI("kas"),
    RAJASTHANI("raj"),
    CHATTISGARHI("cha"),
    HARYANVI("har"),
    LADHAKI("lad"),
    KHASI("kha"),
    GARO("gar"),
    MIZO("miz"),
    KOKBOROK("kokb"),
    MANIPURI("man"),
    ENGLISH("ang");

    /**
     * Set once per constant by the constructor; getValue is the only way it is read.
     */
    private String localeId;

    JinyLanguage(String localeId) {
        this.localeId = localeId;
    }

    public String getValue() {
        return localeId;
    }

}
