package com.zennerex.check.model;

/**
 * The latest app version (Gson: the whole appNewVersionNum response).
 */
public class UpdateInfo {

    private String new_version;
    private String fileName;
    private String beizhu;

    public String getNew_version() {
        return new_version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBeizhu() {
        return beizhu;
    }
}
