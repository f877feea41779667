/*
 * Models one sale line as an Android Parcelable: unit price times quantity gives a line price,
 * three chained discounts lower it, three chained fees raise it, and a list of Tax objects adds
 * tax for the chosen distribution method. Setters clamp bad input to defaults. The price,
 * quantity, discount, fee, tax-list and distribution setters rerun the amount chain:
 * updateItemPriceTotalAmount rebuilds the line price, then updateItemTotalAmounts derives the
 * discount, fee and final totals from it. Amounts are ints, percentages are in hundredths of a
 * percent, and for non-quantity units the quantity is in hundredths. A string map of extra data
 * travels in the Parcel after the fixed fields.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item implements Parcelable {

    // Item Type constants defaults and limits
    public final static int ITEM_TYPE_PRODUCT               = 0;
    /**
     * Stored in itemType, which no amount calculation reads.
     */
    public final static int ITEM_TYPE_FARE                  = 1;
    public final static int ITEM_TYPE_EXTRA                 = 2;
    public final static int ITEM_TYPE_FLAT_RATE             = 3;
    /**
     * MIN and MAX bound what setItemType accepts; a value outside them is replaced by
     * ITEM_TYPE_DEFAULT.
     */
    public final static int ITEM_TYPE_MIN                   = ITEM_TYPE_PRODUCT;
    public final static int ITEM_TYPE_MAX                   = ITEM_TYPE_FLAT_RATE;
    public final static int ITEM_TYPE_DEFAULT               = ITEM_TYPE_PRODUCT;

    // Generic unit types
    public final static int UNIT_TYPE_QUANTITY              = 0;
    /**
     * Any unit type other than QUANTITY makes itemQuantity count hundredths of a unit, so 250
     * means 2.5 when pricing the line.
     */
    public final static int UNIT_TYPE_WEIGHT                = 1;
    public final static int UNIT_TYPE_LENGTH                = 2;
    public final static int UNIT_TYPE_VOLUME                = 3;
    /**
     * setItemUnitType keeps values from 0 to 3 and maps anything else to UNIT_TYPE_DEFAULT.
     */
    public final static int UNIT_TYPE_MIN                   = UNIT_TYPE_QUANTITY;
    public final static int UNIT_TYPE_MAX                   = UNIT_TYPE_VOLUME;
    public final static int UNIT_TYPE_DEFAULT               = UNIT_TYPE_QUANTITY;
    public final static String UNIT_LABEL_DEFAULT           = "";

    // Item quantity constants defaults and limits
    public final static int ITEM_QUANTITY_DEFAULT           = 1;

    // Item price constants defaults and limits
    public final static int ITEM_UNIT_PRICE_AMOUNT_DEFAULT  = 0;
    public final static int ITEM_TOTAL_AMOUNT_DEFAULT       = 0;

	// Item price discount constants defaults and limits
    public final static int ITEM_DISCOUNT_1_PERCENTAGE_DEFAULT          = 0;
    /**
     * Percentage defaults are in hundredths of a percent and additional amounts are per unit. A
     * zero default turns that discount step off.
     */
    public final static int ITEM_DISCOUNT_1_ADDITIONAL_AMOUNT_DEFAULT   = 0;
    public final static int ITEM_DISCOUNT_2_PERCENTAGE_DEFAULT          = 0;
    public final static int ITEM_DISCOUNT_2_ADDITIONAL_AMOUNT_DEFAULT   = 0;
    public final static int ITEM_DISCOUNT_3_PERCENTAGE_DEFAULT          = 0;
    public final static int ITEM_DISCOUNT_3_ADDITIONAL_AMOUNT_DEFAULT   = 0;
    public final static int ITEM_DISCOUNT_TOTAL_AMOUNT_DEFAULT          = 0;

    public final static String ITEM_DISCOUNT_LABEL_DEFAULT = "";

    // Item price fee constants defaults and limits
    public final static int ITEM_FEE_1_PERCENTAGE_DEFAULT           = 0;
    public final static int ITEM_FEE_1_ADDITIONAL_AMOUNT_DEFAULT    = 0;
    public final static int ITEM_FEE_2_PERCENTAGE_DEFAULT           = 0;
    public final static int ITEM_FEE_2_ADDITIONAL_AMOUNT_DEFAULT    = 0;
    public final static int ITEM_FEE_3_PERCENTAGE_DEFAULT           = 0;
    public final static int ITEM_FEE_3_ADDITIONAL_AMOUNT_DEFAULT    = 0;
    public final static int ITEM_FEE_TOTAL_AMOUNT_DEFAULT           = 0;

    public final static String ITEM_FEE_LABEL_DEFAULT = "";

	// Item tax constants defaults and limits
	public final static int ITEM_TAX_DEFAULT  = 0;

    // Item distribution method constants defaults and limits
    public final static int DISTRIBUTION_METHOD_ALL         = 0;
    public final static int DISTRIBUTION_METHOD_IN_STORE    = 1;
    public final static int DISTRIBUTION_METHOD_PICKUP      = 2;
    public final static int DISTRIBUTION_METHOD_DELIVERY    = 3;
    /**
     * The accepted range starts at IN_STORE, so DISTRIBUTION_METHOD_ALL (0) is outside it and
     * setItemDistributionMethod replaces it with IN_STORE.
     */
    public final static int ITEM_DISTRIBUTION_METHOD_MIN    = DISTRIBUTION_METHOD_IN_STORE;
    public final static int ITEM_DISTRIBUTION_METHOD_MAX    = DISTRIBUTION_METHOD_DELIVERY;
    public final static int ITEM_DISTRIBUTION_METHOD_DEFAULT = DISTRIBUTION_METHOD_IN_STORE;

    // Data members
    private long itemId;
    private String itemName;
    private int itemType;
    private int itemUnitPrice;
    private int itemQuantity;
    private int itemTotalPrice;
    private String itemDiscountLabel;
    private int itemDiscount1Percentage;
    private int itemDiscount1AdditionalAmount;
    private int itemDiscount2Percentage;
    private int itemDiscount2AdditionalAmount;
    private int itemDiscount3Percentage;
    private int itemDiscount3AdditionalAmount;
    private int itemDiscountTotalAmount;
    private String itemFeeLabel;
    private int itemFee1Percentage;
    private int itemFee1AdditionalAmount;
    private int itemFee2Percentage;
    private int itemFee2AdditionalAmount;
    private int itemFee3Percentage;
    private int itemFee3AdditionalAmount;
    private int itemFeeTotalAmount;
    private int itemDistributionMethod;
    /**
     * Tax objects are matched against itemDistributionMethod in updateTaxes. Only applicable ones
     * add to itemTaxAmount.
     */
    private List<Tax> taxList;
    private int itemTaxAmount;
    private int itemUnitType;
    private String itemUnitLabel;
    /**
     * Final line amount: line price minus discounts plus fees plus tax. It is recomputed by
     * updateItemTotalAmounts, never set directly from outside.
     */
    private int itemTotalAmount;

    /**
     * Free-form key/value data. It is not used in any amount and is written after all fixed fields
     * in the Parcel.
     */
    HashMap<String, String> mapItemData = new HashMap<String, String>();

    /**
     * Returns the live map, so entries a caller adds here are included the next time the item is
     * parceled.
     */
    public HashMap<String, String> getMapItemData() {
        return mapItemData;
    }

    /**
     * Stores the given reference as is, replacing the map created at construction.
     */
    public void setMapItemData( HashMap<String, String> _map_item_data) {
        mapItemData = _map_item_data;
    }

    /**
     * Assigns fields directly rather than through setters, so no recalculation runs. With every
     * amount at zero the totals are already consistent.
     */
    public Item() {

        super();

        this.itemId = 0;
        this.itemName = "";
        this.itemType = ITEM_TYPE_PRODUCT;
        this.itemUnitPrice = 0;
        this.itemQuantity = 1;
        this.itemTotalPrice = 0;

        this.itemDiscountLabel = "";
        this.itemDiscount1Percentage = 0;
        this.itemDiscount1AdditionalAmount = 0;
        this.itemDiscount2Percentage = 0;
        this.itemDiscount2AdditionalAmount = 0;
        this.itemDiscount3Percentage = 0;
        this.itemDiscount3AdditionalAmount = 0;
        this.itemDiscountTotalAmount = 0;

        this.itemFeeLabel = "";
        this.itemFee1Percentage = 0;
        this.itemFee1AdditionalAmount = 0;
        this.itemFee2Percentage = 0;
        this.itemFee2AdditionalAmount = 0;
        this.itemFee3Percentage = 0;
        this.itemFee3AdditionalAmount = 0;
        this.itemFeeTotalAmount = 0;

        this.itemDistributionMethod = DISTRIBUTION_METHOD_IN_STORE;
        this.taxList = new ArrayList<>();
        this.itemTaxAmount = 0;

        this.itemUnitType = UNIT_TYPE_QUANTITY;
        this.itemUnitLabel = "";

        this.itemTotalAmount = 0;

    }

    /**
     * setItemUnitPrice and setItemQuantity already recompute the line price, but unit type is
     * still 0 (QUANTITY) at that point. The final updateItemPriceTotalAmount reprices with the
     * real unit type. The tax list is empty here, so updateTaxes yields a tax of 0.
     */
    public Item(long itemId, String itemName, int itemUnitPrice, int itemQuantity,
			    int distributionMethod, int itemType,int itemUnitType,String itemUnitLabel) {

        super();

        // Set values for the new item.
        this.setItemId(itemId);
        this.setItemName(itemName);
        this.setItemUnitPrice(itemUnitPrice);
        this.setItemQuantity(itemQuantity);

		// Discounts and fees start at their defaults.
        this.itemDiscountLabel = "";
        this.itemDiscount1Percentage = 0;
        this.itemDiscount1AdditionalAmount = 0;
        this.itemDiscount2Percentage = 0;
        this.itemDiscount2AdditionalAmount = 0;
        this.itemDiscount3Percentage = 0;
        this.itemDiscount3AdditionalAmount = 0;
        this.itemDiscountTotalAmount = 0;

        this.itemFeeLabel = "";
        this.itemFee1Percentage = 0;
        this.itemFee1AdditionalAmount = 0;
        this.itemFee2Percentage = 0;
        this.itemFee2AdditionalAmount = 0;
        this.itemFee3Percentage = 0;
        this.itemFee3AdditionalAmount = 0;
        this.itemFeeTotalAmount = 0;

        this.setItemDistributionMethod(distributionMethod);
        this.itemTaxAmount = 0;
        this.taxList = new ArrayList<>();
        this.updateTaxes();  // Will properly set taxes and update totals based on tax list.
        this.setItemType(itemType);
        this.setItemUnitType(itemUnitType);
        this.setItemUnitLabel(itemUnitLabel);
        this.updateItemPriceTotalAmount();
    }

    /**
     * Same as the constructor above, except the distribution method is fixed at IN_STORE and
     * assigned directly, without validation.
     */
    public Item(long itemId, String itemName, int itemUnitPrice, int itemQuantity, int itemType, int itemUnitType,String itemUnitLabel) {

        super();

        // Set values for the new item.
        this.setItemId(itemId);
        this.setItemName(itemName);
        this.setItemUnitPrice(itemUnitPrice);
        this.setItemQuantity(itemQuantity);

        // Discounts and fees start at their defaults.
        this.itemDiscountLabel = "";
        this.itemDiscount1Percentage = 0;
        this.itemDiscount1AdditionalAmount = 0;
        this.itemDiscount2Percentage = 0;
        this.itemDiscount2AdditionalAmount = 0;
        this.itemDiscount3Percentage = 0;
        this.itemDiscount3AdditionalAmount = 0;
        this.itemDiscountTotalAmount = 0;

        this.itemFeeLabel = "";
        this.itemFee1Percentage = 0;
        this.itemFee1AdditionalAmount = 0;
        this.itemFee2Percentage = 0;
        this.itemFee2AdditionalAmount = 0;
        this.itemFee3Percentage = 0;
        this.itemFee3AdditionalAmount = 0;
        this.itemFeeTotalAmount = 0;

        this.itemDistributionMethod = DISTRIBUTION_METHOD_IN_STORE;
        this.itemTaxAmount = 0;
        this.taxList = new ArrayList<>();
        this.updateTaxes();  // Will properly set taxes and update totals based on tax list.
        this.setItemType(itemType);
        this.setItemUnitType(itemUnitType);
        this.setItemUnitLabel(itemUnitLabel);
        this.updateItemPriceTotalAmount();
    }

    // Parcelling part
    private Item(Parcel in) {

        // Reads fields in exactly the order writeToParcel writes them. Any change to one side must
        // be mirrored on the other, or every later value is misread.
        this.itemId = in.readLong();
        this.itemName = in.readString();
        this.itemType = in.readInt();
        this.itemUnitPrice = in.readInt();
        this.itemQuantity = in.readInt();
        this.itemDiscountLabel = in.readString();
        this.itemDiscount1Percentage = in.readInt();
        this.itemDiscount1AdditionalAmount = in.readInt();
        this.itemDiscount2Percentage = in.readInt();
        this.itemDiscount2AdditionalAmount = in.readInt();
        this.itemDiscount3Percentage = in.readInt();
        this.itemDiscount3AdditionalAmount = in.readInt();
        this.itemDiscountTotalAmount = in.readInt();
        this.itemFeeLabel = in.readString();
        this.itemFee1Percentage = in.readInt();
        this.itemFee1AdditionalAmount = in.readInt();
        this.itemFee2Percentage = in.readInt();
        this.itemFee2AdditionalAmount = in.readInt();
        this.itemFee3Percentage = in.readInt();
        this.itemFee3AdditionalAmount = in.readInt();
        this.itemFeeTotalAmount = in.readInt();
        this.itemDistributionMethod = in.readInt();
        // readTypedList fills an existing list
        this.taxList = new ArrayList<>();
        in.readTypedList(this.taxList, Tax.CREATOR);
        // The parceled totals are read here, but updateItemPriceTotalAmount below recomputes the
        // discount, fee and final totals from the restored inputs and the restored tax amount.
        this.itemTaxAmount = in.readInt();
        this.itemTotalAmount = in.readInt();
        this.itemUnitType = in.readInt();
        this.itemUnitLabel = in.readString();
        // The line price is not parceled, so it is rebuilt from unit price, quantity and unit type.
        this.updateItemPriceTotalAmount();

        // Add extended data
        int N = in.readInt();
        // The entry count comes first, followed by alternating key and value strings, matching the
        // loop in writeToParcel.
        for (int i=0; i<N; i++){
            String key = in.readString();
            String dat = in.readString();
            mapItemData.put(key, dat);
        }
    }

    /**
     * For QUANTITY, price is quantity × unit price, e.g. 3 × 250 = 750. For other unit types
     * quantity is in hundredths, e.g. 250 × 400 gives (2.5 × 400) = 1000, truncated by the int
     * cast. It then reruns the discount/fee/total chain.
     */
    protected void updateItemPriceTotalAmount()
    {
        if(getItemUnitType() == UNIT_TYPE_QUANTITY) {
            this.setItemPriceTotalAmount(this.itemQuantity * this.itemUnitPrice);
        }
        else {

            this.setItemPriceTotalAmount((int) ((this.itemQuantity / 100.0) * this.itemUnitPrice));

        }

        updateItemTotalAmounts();
    }

    /**
     * Discounts and fees are both computed from the undiscounted line price, not from each other.
     * Example: price 10000, discounts 1545, fees 302, tax 1775 gives a total of 10000 − 1545 + 302
     * + 1775 = 10532. The stored tax amount is reused as is, not recalculated.
     */
    public void updateItemTotalAmounts() {

        // Calculate the new discount total amount
        calculateDiscountAmount();

        // Calculate the new fee total amount
        calculateFeeAmount();
        // Set the new total amount of all the components for the item

        this.setItemTotalAmount(this.getItemTotalPrice() - this.getItemDiscountTotalAmount() + this.getItemFeeTotalAmount() + this.getItemTaxAmount());

    }

    /**
     * Each of the three steps applies its percentage to the price left after the previous steps,
     * then adds its additional amount per unit.
     */
    private void calculateDiscountAmount() {
        int q = this.getItemQuantity();

        if(this.getItemUnitType() != UNIT_TYPE_QUANTITY) {
            // Integer division, so for weighed units additional amounts apply per whole unit: 250
            // (2.5 units) becomes 2.
            q = q/100;
        }

        // Percentages are in hundredths of a percent. With price 10000, percentage 1000 and
        // additional 50 at q 2: 10000 × 10.0 / 100 = 1000, plus 100, gives discount1 = 1100 and a
        // remaining price of 8900.
        int discount1 = (int) ((this.getItemTotalPrice() * (this.itemDiscount1Percentage / 100.0)) / 100) +
                (this.itemDiscount1AdditionalAmount * (q));

        int priceItemWithDiscount1 = this.getItemTotalPrice() - discount1;

        int discount2 = (int) ((priceItemWithDiscount1 * (this.itemDiscount2Percentage / 100.0)) / 100) +
                (this.itemDiscount2AdditionalAmount * (q));

        int priceItemWithDiscount2 = priceItemWithDiscount1 - discount2;

        // Continuing the example, a step-2 percentage of 500 on 8900 gives 445, leaving 8455. With
        // step 3 at zero, the total discount is 10000 − 8455 = 1545.
        int discount3 = (int) ((priceItemWithDiscount2 * (this.itemDiscount3Percentage / 100.0)) / 100) +
                (this.itemDiscount3AdditionalAmount * (q));

        int priceItemWithDiscount3 = priceItemWithDiscount2 - discount3;

        // The total is the difference between the original and final prices.
        // setItemDiscountTotalAmount stores 0 if that is negative.
        int totalDiscount = this.getItemTotalPrice() - priceItemWithDiscount3;

        this.setItemDiscountTotalAmount(totalDiscount);
    }

    /**
     * Mirrors calculateDiscountAmount, but each fee is added, so later percentages apply to the
     * price already raised by earlier fees.
     */
    private void calculateFeeAmount() {
       int q = this.getItemQuantity();

        if(this.getItemUnitType() != UNIT_TYPE_QUANTITY) {
            q = q/100;
        }
        // Example: price 10000 with fee1 percentage 200 gives 200, raising the price to 10200. A
        // fee2 percentage of 100 then gives 102, for a fee total of 302.
        int fee1 = (int) ((this.getItemTotalPrice() * (this.itemFee1Percentage / 100.0)) / 100) +
                (this.itemFee1AdditionalAmount * (q));

        int priceItemWithFee1 = this.getItemTotalPrice() + fee1;

        int fee2 = (int) ((priceItemWithFee1 * (this.itemFee2Percentage / 100.0)) / 100) +
                (this.itemFee2AdditionalAmount * (q));

        int priceItemWithFee2 = priceItemWithFee1 + fee2;

        int fee3 = (int) ((priceItemWithFee2 * (this.itemFee3Percentage / 100.0)) / 100) +
                (this.itemFee3AdditionalAmount * (q));

        int priceItemWithFee3 = priceItemWithFee2 + fee3;

        int totalDiscount = priceItemWithFee3 - this.getItemTotalPrice();

        this.setItemFeeTotalAmount(totalDiscount);
    }

    public void setItemId(long itemId) {

        // Zero and negative ids are stored as 0.
        if (itemId > 0) {

            this.itemId = itemId;

        } else {

            this.itemId = 0;

        }

    }

    public long getItemId() {

        return this.itemId;

    }

    public void setItemName(String itemName) {

        // Null becomes the empty string, so getItemName never returns null.
        if (itemName != null) {

            this.itemName = itemName;

        } else {

            this.itemName = "";

        }

    }

    public String getItemName() {

        return this.itemName;

    }

    /**
     * A zero or negative price is stored as 0. The line price and totals are then rebuilt, but the
     * stored tax amount is not recalculated.
     */
    public void setItemUnitPrice(int itemUnitPrice) {

        if (itemUnitPrice > 0) {

            this.itemUnitPrice = itemUnitPrice;

        } else {

            this.itemUnitPrice = ITEM_UNIT_PRICE_AMOUNT_DEFAULT;

        }

        this.updateItemPriceTotalAmount();

    }

    public int getItemUnitPrice() {

        return this.itemUnitPrice;

    }

    /**
     * The minimum is 1, so 0 or a negative value stores 1. For weighed units that means 0.01 of a
     * unit.
     */
    public void setItemQuantity(int itemQuantity) {

        if (itemQuantity > ITEM_QUANTITY_DEFAULT) {

            this.itemQuantity = itemQuantity;

        } else {

            this.itemQuantity = ITEM_QUANTITY_DEFAULT;

        }

        this.updateItemPriceTotalAmount();

    }

    public int getItemQuantity() {

        return this.itemQuantity;

    }

    /**
     * Private because the line price is only ever derived from unit price, quantity and unit type.
     */
    private void setItemPriceTotalAmount(int itemPriceTotalAmount) {

        this.itemTotalPrice = itemPriceTotalAmount;

    }

    public int getItemTotalPrice() {

        return this.itemTotalPrice;

    }

    /**
     * Relies on itemTotalAmount including the current itemTaxAmount. updateTaxes zeroes the tax
     * first, so inside it this returns the pre-tax amount.
     */
    public int getItemTotalAmountWithoutTax(){

        return this.getItemTotalAmount() - this.getItemTaxAmount();

    }

    /**
     * Zero or negative arguments reset that step to 0 through the private setters. Totals are
     * recomputed, but the tax amount keeps its earlier value.
     */
    public void applyItemDiscount1(int itemDiscount1Percentage, int itemDiscount1AdditionamAmount) {

        this.setItemDiscount1Percentage(itemDiscount1Percentage);
        this.setItemDiscount1AdditionalAmount(itemDiscount1AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    /**
     * Step 2 works on the price left after step 1, so its effect depends on the step-1 values
     * already set.
     */
    public void applyItemDiscount2(int itemDiscount2Percentage, int itemDiscount2AdditionamAmount) {

        this.setItemDiscount2Percentage(itemDiscount2Percentage);
        this.setItemDiscount2AdditionalAmount(itemDiscount2AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    /**
     * Step 3 works on the price left after steps 1 and 2.
     */
    public void applyItemDiscount3(int itemDiscount3Percentage, int itemDiscount3AdditionamAmount) {

        this.setItemDiscount3Percentage(itemDiscount3Percentage);
        this.setItemDiscount3AdditionalAmount(itemDiscount3AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    public int getItemDiscount1Percentage(){

        return this.itemDiscount1Percentage;

    }

    public int getItemDiscount1AdditionalAmount(){

        return this.itemDiscount1AdditionalAmount;

    }

    public int getItemDiscount2Percentage(){

        return this.itemDiscount2Percentage;

    }

    public int getItemDiscount2AdditionalAmount(){

        return this.itemDiscount2AdditionalAmount;

    }

    public int getItemDiscount3Percentage(){

        return this.itemDiscount3Percentage;

    }

    public int getItemDiscount3AdditionalAmount(){

        return this.itemDiscount3AdditionalAmount;

    }


    /**
     * Percentage setters are private so they can only change through applyItemDiscountN, which
     * always recomputes totals afterwards.
     */
    private void setItemDiscount1Percentage(int itemDiscount1Percentage){

        if(itemDiscount1Percentage > 0){

            this.itemDiscount1Percentage = itemDiscount1Percentage;

        }  else{

            this.itemDiscount1Percentage = ITEM_DISCOUNT_1_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemDiscount1AdditionalAmount(int itemDiscount1AdditionalAmount){

        if(itemDiscount1AdditionalAmount > 0){

            this.itemDiscount1AdditionalAmount = itemDiscount1AdditionalAmount;

        }  else{

            this.itemDiscount1AdditionalAmount = ITEM_DISCOUNT_1_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    private void setItemDiscount2Percentage(int itemDiscount2Percentage){

        if(itemDiscount2Percentage > 0){

            this.itemDiscount2Percentage = itemDiscount2Percentage;

        }  else{

            this.itemDiscount2Percentage = ITEM_DISCOUNT_2_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemDiscount2AdditionalAmount(int itemDiscount2AdditionalAmount){

        if(itemDiscount2AdditionalAmount > 0){

            this.itemDiscount2AdditionalAmount = itemDiscount2AdditionalAmount;

        }  else{

            this.itemDiscount2AdditionalAmount = ITEM_DISCOUNT_2_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    private void setItemDiscount3Percentage(int itemDiscount3Percentage){

        if(itemDiscount3Percentage > 0){

            this.itemDiscount3Percentage = itemDiscount3Percentage;

        }  else{

            this.itemDiscount3Percentage = ITEM_DISCOUNT_3_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemDiscount3AdditionalAmount(int itemDiscount3AdditionalAmount){

        if(itemDiscount3AdditionalAmount > 0){

            this.itemDiscount3AdditionalAmount = itemDiscount3AdditionalAmount;

        }  else{

            this.itemDiscount3AdditionalAmount = ITEM_DISCOUNT_3_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    /**
     * Clamps a negative result from calculateDiscountAmount to 0.
     */
    private void setItemDiscountTotalAmount(int itemDiscountTotalAmount){

        if(itemDiscountTotalAmount > 0){

            this.itemDiscountTotalAmount = itemDiscountTotalAmount;

        }  else{

            this.itemDiscountTotalAmount = ITEM_DISCOUNT_TOTAL_AMOUNT_DEFAULT;

        }

    }

    public int getItemDiscountTotalAmount(){

        return this.itemDiscountTotalAmount;

    }

    /**
     * Label only; it plays no part in any amount.
     */
    public void setItemDiscountLabel(String itemDiscountLabel) {

        if (itemDiscountLabel != null) {

            this.itemDiscountLabel = itemDiscountLabel;

        } else {

            this.itemDiscountLabel = ITEM_DISCOUNT_LABEL_DEFAULT;

        }

    }

    public String getItemDiscountLabel() {

        return this.itemDiscountLabel;

    }

    /**
     * Zero or negative arguments reset fee step 1 to 0. Totals are refreshed afterwards, without
     * recalculating tax.
     */
    public void applyItemFee1(int itemFee1Percentage, int itemFee1AdditionamAmount) {

        this.setItemFee1Percentage(itemFee1Percentage);
        this.setItemFee1AdditionalAmount(itemFee1AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    /**
     * Fee step 2 applies its percentage to the price already raised by step 1.
     */
    public void applyItemFee2(int itemFee2Percentage, int itemFee2AdditionamAmount) {

        this.setItemFee2Percentage(itemFee2Percentage);
        this.setItemFee2AdditionalAmount(itemFee2AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    /**
     * Fee step 3 applies to the price raised by steps 1 and 2.
     */
    public void applyItemFee3(int itemFee3Percentage, int itemFee3AdditionamAmount) {

        this.setItemFee3Percentage(itemFee3Percentage);
        this.setItemFee3AdditionalAmount(itemFee3AdditionamAmount);

        this.updateItemTotalAmounts();

    }

    public int getItemFee1Percentage() {

        return this.itemFee1Percentage;

    }

    public int getItemFee1AdditionalAmount() {

        return this.itemFee1AdditionalAmount;

    }

    public int getItemFee2Percentage() {

        return this.itemFee2Percentage;

    }

    public int getItemFee2AdditionalAmount() {

        return this.itemFee2AdditionalAmount;

    }

    public int getItemFee3Percentage() {

        return this.itemFee3Percentage;

    }

    public int getItemFee3AdditionalAmount() {

        return this.itemFee3AdditionalAmount;

    }


    /**
     * Private for the same reason as the discount setters: only applyItemFeeN changes them, and it
     * recomputes totals.
     */
    private void setItemFee1Percentage(int itemFee1Percent) {

        if (itemFee1Percent > 0) {

            this.itemFee1Percentage = itemFee1Percent;

        } else {

            this.itemFee1Percentage = ITEM_FEE_1_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemFee1AdditionalAmount(int itemFee1AdditionalAmount) {

        if (itemFee1AdditionalAmount > 0) {

            this.itemFee1AdditionalAmount = itemFee1AdditionalAmount;

        } else {

            this.itemFee1AdditionalAmount = ITEM_FEE_1_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    private void setItemFee2Percentage(int itemFee2Percent) {

        if (itemFee2Percent > 0) {

            this.itemFee2Percentage = itemFee2Percent;

        } else {

            this.itemFee2Percentage = ITEM_FEE_2_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemFee2AdditionalAmount(int itemFee2AdditionalAmount) {

        if (itemFee2AdditionalAmount > 0) {

            this.itemFee2AdditionalAmount = itemFee2AdditionalAmount;

        } else {

            this.itemFee2AdditionalAmount = ITEM_FEE_2_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    private void setItemFee3Percentage(int itemFee3Percent) {

        if (itemFee3Percent > 0) {

            this.itemFee3Percentage = itemFee3Percent;

        } else {

            this.itemFee3Percentage = ITEM_FEE_3_PERCENTAGE_DEFAULT;

        }

    }

    private void setItemFee3AdditionalAmount(int itemFee3AdditionalAmount) {

        if (itemFee3AdditionalAmount > 0) {

            this.itemFee3AdditionalAmount = itemFee3AdditionalAmount;

        } else {

            this.itemFee3AdditionalAmount = ITEM_FEE_3_ADDITIONAL_AMOUNT_DEFAULT;

        }

    }

    /**
     * Negative fee totals are stored as 0.
     */
    private void setItemFeeTotalAmount(int itemFeeTotalAmount) {

        if (itemFeeTotalAmount > 0) {

            this.itemFeeTotalAmount = itemFeeTotalAmount;

        } else {

            this.itemFeeTotalAmount = ITEM_FEE_TOTAL_AMOUNT_DEFAULT;

        }

    }

    public int getItemFeeTotalAmount() {

        return this.itemFeeTotalAmount;

    }

    /**
     * Null becomes ITEM_FEE_LABEL_DEFAULT. The label does not affect amounts.
     */
    public void setItemFeeLabel(String itemFeeLabel) {

        if (itemFeeLabel != null) {

            this.itemFeeLabel = itemFeeLabel;

        } else {

            this.itemFeeLabel = ITEM_FEE_LABEL_DEFAULT;

        }

    }

    public String getItemFeeLabel() {

        return this.itemFeeLabel;

    }

    /**
     * Values outside IN_STORE..DELIVERY, including DISTRIBUTION_METHOD_ALL, store IN_STORE. Taxes
     * are always recomputed because applicability depends on the method.
     */
    public void setItemDistributionMethod(int itemDistributionMethod) {

        if ((itemDistributionMethod >= ITEM_DISTRIBUTION_METHOD_MIN) &&
            (itemDistributionMethod <= ITEM_DISTRIBUTION_METHOD_MAX)){

            this.itemDistributionMethod = itemDistributionMethod;

        } else {

            this.itemDistributionMethod = ITEM_DISTRIBUTION_METHOD_DEFAULT;

        }

        updateTaxes();

    }

    public int getItemDistributionMethod() {

        return this.itemDistributionMethod;

    }

    /**
     * Keeps the caller's list object. Adding or removing Tax entries later does not change
     * itemTaxAmount until setTaxList or setItemDistributionMethod runs updateTaxes again.
     */
    public void setTaxList(List<Tax> taxList){

        if(taxList != null){

            this.taxList = taxList;

        }else{

            this.taxList = new ArrayList<>();

        }

        this.updateTaxes();

    }

    /**
     * Returns the stored list itself.
     */
    public List<Tax> getTaxList(){

        return this.taxList;

    }

    /**
     * Recomputes itemTaxAmount from the list. It is called by both value constructors,
     * setItemDistributionMethod and setTaxList.
     */
    private void updateTaxes() {

        if(this.taxList != null){

            // Zeroing the tax first makes setItemTaxAmount refresh itemTotalAmount without tax, so
            // the base read below excludes the old tax.
            this.setItemTaxAmount(0);
            int tax = 0;

            int q = this.getItemQuantity();

            if(this.getItemUnitType() != UNIT_TYPE_QUANTITY) {
                // Same whole-unit truncation as for discounts: 250 hundredths counts as 2 units
                // for per-unit tax amounts.
                q = q/100;
            }

            for(Tax t: this.taxList){

                if(t.isApplicable(this.getItemDistributionMethod())){

                    // Every applicable tax uses the same pre-tax base, so taxes do not compound.
                    // Example: base 8455 with percent 2100 gives (int)(8455 × 21 / 100) = 1775,
                    // plus the additional amount × q.
                    tax += (int)((this.getItemTotalAmountWithoutTax() * (t.getTaxPercent() / 100.0))/100) + (t.getTaxAdditionalAmount() * (q));


                }

            }

            // Storing the summed tax also refreshes itemTotalAmount through setItemTaxAmount.
            this.setItemTaxAmount(tax);

        }else {

            this.setItemTaxAmount(0);

        }

        // Rebuilds the line price and reruns discounts, fees and the total with the new tax
        // amount.
        this.updateItemPriceTotalAmount();

    }

    /**
     * Private so the tax amount changes only through updateTaxes. Every change refreshes the
     * totals at once.
     */
    private void setItemTaxAmount(int itemTaxAmount) {

        this.itemTaxAmount = itemTaxAmount;

        this.updateItemTotalAmounts();

    }

    public int getItemTaxAmount() {

        return this.itemTaxAmount;

    }

    /**
     * Private because the total is always derived in updateItemTotalAmounts.
     */
    private void setItemTotalAmount(int itemTotalAmount) {

        this.itemTotalAmount = itemTotalAmount;

    }

    public int getItemTotalAmount() {

        return this.itemTotalAmount;

    }

    /**
     * Changes no amounts.
     */
    public void setItemType(int type){

        if((type < ITEM_TYPE_MIN) || (type > ITEM_TYPE_MAX)){

            this.itemType = ITEM_TYPE_DEFAULT;

        }else{

            this.itemType = type;

        }

    }

    public int getItemType(){

        return this.itemType;

    }

    /**
     * Does not reprice. The line price keeps the previous unit type's calculation until something
     * calls updateItemPriceTotalAmount, such as setItemUnitPrice or setItemQuantity.
     */
    public void setItemUnitType(int unitType){

        if((unitType < UNIT_TYPE_MIN) || (unitType > UNIT_TYPE_MAX)){

            this.itemUnitType = UNIT_TYPE_DEFAULT;

        }else{

            this.itemUnitType = unitType;

        }

    }

    public int getItemUnitType(){

        return this.itemUnitType;

    }

    /**
     * Null becomes UNIT_LABEL_DEFAULT. The label is display data only.
     */
    public void setItemUnitLabel(String unitLabel){

        if(unitLabel != null){

            this.itemUnitLabel = unitLabel;

        } else {

            this.itemUnitLabel = UNIT_LABEL_DEFAULT;

        }

    }

    public String getItemUnitLabel(){

        return this.itemUnitLabel;

    }

    // Parcelling part
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * The write order is the contract with the Parcel constructor. itemTotalPrice is left out
     * because the reader rebuilds it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(this.itemId);
        dest.writeString(this.itemName);
        dest.writeInt(this.itemType);
        dest.writeInt(this.itemUnitPrice);
        dest.writeInt(this.itemQuantity);
        dest.writeString(this.itemDiscountLabel);
        dest.writeInt(this.itemDiscount1Percentage);
        dest.writeInt(this.itemDiscount1AdditionalAmount);
        dest.writeInt(this.itemDiscount2Percentage);
        dest.writeInt(this.itemDiscount2AdditionalAmount);
        dest.writeInt(this.itemDiscount3Percentage);
        dest.writeInt(this.itemDiscount3AdditionalAmount);
        dest.writeInt(this.itemDiscountTotalAmount);
        dest.writeString(this.itemFeeLabel);
        dest.writeInt(this.itemFee1Percentage);
        dest.writeInt(this.itemFee1AdditionalAmount);
        dest.writeInt(this.itemFee2Percentage);
        dest.writeInt(this.itemFee2AdditionalAmount);
        dest.writeInt(this.itemFee3Percentage);
        dest.writeInt(this.itemFee3AdditionalAmount);
        dest.writeInt(this.itemFeeTotalAmount);
        dest.writeInt(this.itemDistributionMethod);
        // Written with writeTypedList so the reader can rebuild the Tax entries through
        // Tax.CREATOR.
        dest.writeTypedList(this.taxList);
        dest.writeInt(this.itemTaxAmount);
        dest.writeInt(this.itemTotalAmount);
        dest.writeInt(this.itemUnitType);
        dest.writeString(this.itemUnitLabel);

        // Add extended data
        final int N = mapItemData.size();
        // The count is written even when it is 0, so the reader's loop always has a count to read.
        dest.writeInt(N);
        if(N>0) {

            for (Map.Entry<String, String> entry : mapItemData.entrySet()) {
                dest.writeString(entry.getKey());
                String dat = entry.getValue();
                dest.writeString(dat);
            }

        }

    }

    /**
     * Used by the Android framework and by readTypedList to rebuild Item objects from a Parcel.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

}
