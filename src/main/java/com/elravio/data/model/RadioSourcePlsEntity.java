package com.elravio.data.model;

/**
 * The stream URL that a station's PLS playlist names.
 */
public class RadioSourcePlsEntity {
    private String fileName;

    public RadioSourcePlsEntity(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
