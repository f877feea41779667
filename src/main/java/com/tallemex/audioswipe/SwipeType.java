/*
 * Supported reader types, each carrying a readable description returned by desc().
 */
package com.tallemex.audioswipe;

public enum SwipeType {
    M10("Blue Bamboo M10"),
    UNIPAY("IDTech UniPay");

    private final String desc;

    private SwipeType(String desc) {
        this.desc = desc;
    }

    public String desc() {
        return desc;
    }

}
