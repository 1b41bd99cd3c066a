/*
 * Maps integer connection-action codes to named actions; each constant keeps its code, and
 * getEnumByValue converts a code back to a constant.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.common.util.LogUtil;

public enum SfSensorConnectionAction {

    UNKNOWN(0),
    PENDING(1),
    ALLOW(2),
    TRUST(3),
    BLOCK(4),
    BLOCK_WITH_RESET(5),
    MONITOR(6),
    INTERACTIVE_BLOCK(7),
    INTERACTIVE_BLOCK_WITH_RESET(8),
    DOMAIN_NOT_FOUND(22),
    SINKHOLE(23);
    
    /**
     * Code from the sensor data; it is not the ordinal, for example DOMAIN_NOT_FOUND has ordinal 9
     * but code 22.
     */
    private int value = 0;
    
    private SfSensorConnectionAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    /**
     * An explicit switch is used because the codes are not contiguous. Any code with no constant,
     * for example 9 or -1, returns UNKNOWN and logs an error, while code 0 returns UNKNOWN without
     * logging. The result is never null.
     */
    public static SfSensorConnectionAction getEnumByValue(int val) {
        SfSensorConnectionAction action = null;
        switch (val) {
            case 0:
                action = UNKNOWN;
                break;
            case 1:
                action = PENDING;
                break;
            case 2:
                action = ALLOW;
                break;
            case 3: 
                action = TRUST;
                break;
            case 4:
                action = BLOCK;
                break;
            case 5:
                action = BLOCK_WITH_RESET;
                break;
            case 6:
                action = MONITOR;
                break;
            case 7:
                action = INTERACTIVE_BLOCK;
                break;
            case 8:
                action = INTERACTIVE_BLOCK_WITH_RESET;
                break;
            case 22:
                action = DOMAIN_NOT_FOUND;
                break;
            case 23:
                action = SINKHOLE;
                break;
            default:
                action = UNKNOWN;
                LogUtil.getLogger(SfSensorConnectionAction.class.getName()).log(LogUtil.ERROR, "Unexpected connection value [" + val + "]");
                break;
        }
        return action;
    }
}
