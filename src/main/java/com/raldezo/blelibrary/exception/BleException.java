package com.raldezo.blelibrary.exception;

/**
 * Why a connect, notify or write did not succeed.
 */
public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
