/*
 * Fixed set of vehicle states; constant order defines each state's ordinal value.
 */
package com.tallemex.tranair;

public enum VehicleStatus {

    ASSIGNED,

    BUSY,

    CLEAR,

    FLAG,

    INVALIDINPUT,

    LOADED,

    LOADED_TIME_OFF,

    OFF;

}
