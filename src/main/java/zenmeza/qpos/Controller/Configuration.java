/*
 * Mutable holder for six settings, filled either by the full constructor or field by field through
 * the setters. No value is checked, so any string (including null) or any int (including zero or
 * negative) is stored exactly as given.
 */
package zenmeza.qpos.Controller;

/**
 * 系统配置类
 */
public class Configuration {

    /**
     * schema
     */
    private String schema;
    /**
     * 终端号长度
     */
    private int Tidlength;
    /**
     * 是否启动随机数键盘
     */
    private boolean isRandom;
    /**
     * 交易金额是否转化为分
     */
    private boolean isTradeCent;
    /**
     * 专用编码方式
     */
    private String ExtraEncoding;
    /**
     * PIN输入框的长度
     */
    private int Pwdlength;

    /**
     * Leaves both strings null, both ints 0 and both flags false until setters run.
     */
    public Configuration() {

    }

    /**
     * Arguments are taken in field order, so swapping the two ints or the two booleans compiles
     * silently but stores them in the wrong fields.
     */
    public Configuration(String schema, int Tidlength, boolean isRandom, boolean isTradeCent, String ExtraEncoding, int Pwdlength) {
        this.schema = schema;
        this.Tidlength = Tidlength;
        this.isRandom = isRandom;
        this.isTradeCent = isTradeCent;
        this.ExtraEncoding = ExtraEncoding;
        this.Pwdlength = Pwdlength;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public int getTidlength() {
        return Tidlength;
    }

    /**
     * The parameter differs from the field only in case, so the plain assignment writes the
     * capitalised field without needing this.
     */
    public void setTidlength(int tidlength) {
        Tidlength = tidlength;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean isRandom) {
        this.isRandom = isRandom;
    }

    public boolean isTradeCent() {
        return isTradeCent;
    }

    public void setTradeCent(boolean isTradeCent) {
        this.isTradeCent = isTradeCent;
    }

    public String getExtraEncoding() {
        return ExtraEncoding;
    }

    public void setExtraEncoding(String extraEncoding) {
        ExtraEncoding = extraEncoding;
    }

    public int getPwdlength() {
        return Pwdlength;
    }

    public void setPwdlength(int pwdlength) {
        Pwdlength = pwdlength;
    }

}
