// Replacement of the Wi-Fi camera SDK's StateInfo: one state line from the camera, its command
// number and the parameters after it.
package com.jieli.lib.stream.beans;

public class StateInfo {
    private final String cmdNumber;
    private final String[] param;

    public StateInfo(String cmdNumber, String[] param) {
        this.cmdNumber = cmdNumber;
        this.param = param;
    }

    public String getCmdNumber() {
        return cmdNumber;
    }

    public String[] getParam() {
        return param;
    }
}
