/*
 * Holds one entry with an id, a name, an integer amount and two int type codes. The constructor
 * checks each type code against its three allowed constants, while the setters store values as
 * given.
 */
package com.elvero.lib;

public class Item {
    public static final int AMOUNT_TYPE_UNIT = 0;
    public static final int AMOUNT_TYPE_TAX  = 1;
    public static final int AMOUNT_TYPE_GRATUITY = 2;

    public static final int UNIT_TYPE_QUANTITY = 0;
    public static final int UNIT_TYPE_WEIGHT   = 1;
    public static final int UNIT_TYPE_LENGTH   = 2;

    private long id;
    private String name;
    private int amount;
    private int amountType;
    private int unitType;

    public Item(long id, String name, int amount, int amountType, int unitType) {
        // Every field is zeroed first, so a type code that fails a check below stays 0; for
        // example, Item(3, "x", 10, 7, 2) ends with amountType 0 (AMOUNT_TYPE_UNIT) and unitType
        // 2.
        this.id = 0;
        this.name = "";
        this.amount = 0;
        this.amountType = 0;
        this.unitType = 0;

        this.id = id;
        this.name = name;
        this.amount = amount;
        // Unknown types fall back to the default (0)
        if (amountType == AMOUNT_TYPE_UNIT ||
                amountType == AMOUNT_TYPE_TAX ||
                amountType == AMOUNT_TYPE_GRATUITY) {
            this.amountType = amountType;
        }

        if (unitType == UNIT_TYPE_QUANTITY ||
                unitType == UNIT_TYPE_WEIGHT ||
                unitType == UNIT_TYPE_LENGTH) {
            this.unitType = unitType;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return this.amount;
    }

    /**
     * Stores the value with no check against the AMOUNT_TYPE constants, so a code the constructor
     * would reset to 0, such as 7, is kept as is.
     */
    public void setAmountType(int amountType) {
        this.amountType = amountType;
    }

    public int getAmountType() {
        return this.amountType;
    }

    /**
     * Like setAmountType, this skips the constructor's check, so any int is kept.
     */
    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getUnitType() {
        return this.unitType;
    }
}
