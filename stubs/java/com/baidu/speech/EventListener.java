// Stands in for the Baidu speech SDK's EventListener: receives the recogniser's events, a name
// such as "asr.partial" or "asr.finish" with its parameters as JSON.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
