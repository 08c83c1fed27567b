/*
 * Builder changes one config instance and build returns that same object, so calling Builder
 * setters after build still changes the returned config.
 */
package com.raldezo.blelibrary.scan;

/**
 * Which advertised names a scan keeps (whole names, or names containing them when fuzzy) and
 * how long it runs.
 */
public class BleScanRuleConfig {

    private String[] mDeviceNames;
    private boolean mFuzzy;
    /**
     * In milliseconds; BleManager posts the scan stop after this delay.
     */
    private long mScanTimeOut = 10000;

    /**
     * An unset or empty name list keeps everything, unnamed devices included. With fuzzy and the
     * names {"Bot"}, "MyBot1" matches; without fuzzy, only "Bot" does.
     */
    public boolean matches(String name) {
        if (mDeviceNames == null || mDeviceNames.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String rule : mDeviceNames) {
            if (mFuzzy ? name.contains(rule) : name.equals(rule)) {
                return true;
            }
        }
        return false;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.mFuzzy = fuzzy;
            // The varargs array is stored as given; calling with no names gives an empty array,
            // which matches every device.
            config.mDeviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
