package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cart of items and of the payment transactions that settle it. All amounts are ints in one
 * unit. Every amount setter recomputes the cart total and the transaction totals. The cart can be
 * sent through a Parcel.
 */
public class Cart implements Parcelable{



//--------------------------------------------------------------------------------------------------
// ITEM OBJECT--- Constant definition
//--------------------------------------------------------------------------------------------------

    public static final int ITEM_PRODUCT_AMOUNT_DEFAULT = 0;
    public static final int ITEM_FARE_AMOUNT_DEFAULT = 0;
    public static final int ITEM_FLAT_RATE_AMOUNT_DEFAULT = 0;
    public static final int ITEM_EXTRA_AMOUNT_DEFAULT = 0;
    public static final int ITEM_TAX_AMOUNT_DEFAULT = 0;
    public static final int ITEM_FEE_AMOUNT_DEFAULT = 0;
    public static final int ITEM_DISCOUNT_AMOUNT_DEFAULT = 0;

    public static final int CART_FEE_AMOUNT_DEFAULT = 0;
    public static final int CART_DISCOUNT_AMOUNT_DEFAULT = 0;
    public static final int SURCHARGE_AMOUNT_DEFAULT = 0;
    public static final int TOLL_AMOUNT_DEFAULT = 0;

    public static final int TOTAL_AMOUNT_DUE_DEFAULT = 0;
    public static final int TOTAL_AMOUNT_PROCESSED_DEFAULT = 0;
    public static final int TOTAL_AMOUNT_TO_PROCESS_DEFAULT = 0;



    /**
     * Return codes of the split and cancel methods.
     */
    public static final int SPLIT_TRANSACTION_SUCCEED = 0;
    public static final int SPLIT_TRANSACTION_ERROR_TOO_MANY_SPLIT = 1;
    public static final int SPLIT_TRANSACTION_ERROR_AMOUNT_TOO_BIG = 2;
    public static final int SPLIT_TRANSACTION_ERROR_INSUFFICIENT_TRANSACTION_DUE = 3;
    public static final int SPLIT_TRANSACTION_ERROR_TRANSACTION_ALREADY_PAID = 4;


//--------------------------------------------------------------------------------------------------
// Cart OBJECT--- Constant definition
//--------------------------------------------------------------------------------------------------


    public static final int DISTANCE_TRAVELED_DEFAULT = 0;
    public static final String RATE_NAME_DEFAULT = "";


//--------------------------------------------------------------------------------------------------
// Item OBJECT--- private definition
//--------------------------------------------------------------------------------------------------

    private List<Item> itemList;

    /**
     * Built by startCartPayment; cancelSplitTransaction rebuilds from it. Not written to the
     * parcel.
     */
    private Transaction referenceTransaction;
    private List<Transaction> transactionList;


//--------------------------------------------------------------------------------------------------
// Map generic to add additional data
//--------------------------------------------------------------------------------------------------

    // HashMap FOR ADDITIONAL CUSTOM DATA
    HashMap<String, String> mapCartData = new HashMap<String, String>();
    /**
     * Returns the live map. Changes made to it are kept and go into the parcel.
     */
    public HashMap<String, String> getMapCartData() {
        return mapCartData;
    }
    public void setMapCartData(HashMap<String, String> mapCartData) {
        this.mapCartData = mapCartData;
    }



//--------------------------------------------------------------------------------------------------
// Cart ITEM OBJECT---Amounts
//--------------------------------------------------------------------------------------------------

    private int cartTotalProductItemAmount;
    private int cartTotalFareItemAmount;
    private int cartTotalFlatRateItemAmount;
    private int cartTotalExtraItemAmount;
    private int cartTotalTaxItemAmount;
    private int cartTotalFeeItemAmount;
    private int cartTotalDiscountItemAmount;

    private int cartTotalItemAmount;

    private int cartFeeAmount;
    private int cartDiscountAmount;
    private int tollAmount;
    private int surchargeAmount;

    private int cartTotalAmount;

    private int totalTransactionAmountProcessed;
    private int totalTransactionAmountToProcess; // total amount of all the transactions (processed+due)
    private int totalTransactionAmountDue;
    private int nbTransactionProcessed;
    private int nbTransactionDue;


    /**
     * Miles and kilometres are kept together, and each public setter also sets the other.
     */
    private int distanceTraveledMile;
    private int distanceTraveledKm;

    private String rateName;




    public int getCartTotalProductItemAmount() {
        return cartTotalProductItemAmount;
    }

    /**
     * Every item-total setter recomputes the whole cart, so the resets and sums in
     * updateCartItemAmounts each run the full update. Only the last result matters.
     */
    protected int setCartTotalProductItemAmount(int cartTotalProductItemAmount) {
        this.cartTotalProductItemAmount = cartTotalProductItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalFareItemAmount() {
        return cartTotalFareItemAmount;
    }

    protected int setCartTotalFareItemAmount(int cartTotalFareItemAmount) {

        this.cartTotalFareItemAmount = cartTotalFareItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalFlatRateItemAmount() {
        return cartTotalFlatRateItemAmount;
    }

    protected int setCartTotalFlatRateItemAmount(int cartTotalFlatRateItemAmount) {
        this.cartTotalFlatRateItemAmount = cartTotalFlatRateItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalExtraItemAmount() {
        return cartTotalExtraItemAmount;
    }

    protected int setCartTotalExtraItemAmount(int cartTotalExtraAmount) {
        this.cartTotalExtraItemAmount = cartTotalExtraAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalTaxItemAmount() {
        return cartTotalTaxItemAmount;
    }

    protected int setCartTotalTaxItemAmount(int cartTotalTaxItemAmount) {
        this.cartTotalTaxItemAmount = cartTotalTaxItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalFeeItemAmount() {
        return cartTotalFeeItemAmount;
    }

    protected int setCartTotalFeeItemAmount(int cartTotalFeeItemAmount) {
        this.cartTotalFeeItemAmount = cartTotalFeeItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalDiscountItemAmount() {
        return cartTotalDiscountItemAmount;
    }

    protected int setCartTotalDiscountItemAmount(int cartTotalDiscountItemAmount) {
        this.cartTotalDiscountItemAmount = cartTotalDiscountItemAmount;

        return this.updateTotalCartAmount();
    }



    public int getCartTotalItemAmount() {
        return cartTotalItemAmount;
    }

    /**
     * Plain store without recompute. It is the target of updateTotalCartItemAmount, and a
     * recompute here would recurse.
     */
    protected int setCartTotalItemAmount(int cartTotalItemAmount) {
        this.cartTotalItemAmount = cartTotalItemAmount;

        return getCartTotalItemAmount();
    }



    public int getCartFeeAmount() {
        return cartFeeAmount;
    }

    /**
     * Zero and negative values are stored as 0. The discount, toll and surcharge setters apply the
     * same clamp; the discount is stored positive and subtracted from the total.
     */
    public int setCartFeeAmount(int cartFeeAmount) {
        if(cartFeeAmount>0) {
            this.cartFeeAmount = cartFeeAmount;
        }else{
            this.cartFeeAmount = 0;
        }
        return this.updateTotalCartAmount();
    }


    public int getCartDiscountAmount() {
        return cartDiscountAmount;
    }

    public int setCartDiscountAmount(int cartDiscountAmount) {
        if(cartDiscountAmount>0) {
            this.cartDiscountAmount = cartDiscountAmount;
        }else{
            this.cartDiscountAmount = 0;
        }

        return this.updateTotalCartAmount();

    }

    public int getTollAmount() {
        return tollAmount;
    }

    public int setTollAmount(int tollAmount) {
        if(tollAmount>0) {
            this.tollAmount = tollAmount;
        }else{
            this.tollAmount = 0;
        }
        return this.updateTotalCartAmount();
    }


    public int getSurchargeAmount() {
        return surchargeAmount;
    }

    public int setSurchargeAmount(int surchargeAmount) {


        if(surchargeAmount>0) {
            this.surchargeAmount = surchargeAmount;
        }else{
            this.surchargeAmount = 0;
        }

        return this.updateTotalCartAmount();
    }




    public int getCartTotalAmount() {
        return cartTotalAmount;
    }

    /**
     * Plain store without recompute, for the same reason as setCartTotalItemAmount.
     */
    protected int setTotalCartAmount(int cartTotalAmount) {
        this.cartTotalAmount = cartTotalAmount;

        return this.cartTotalAmount;
    }






    public int getTotalTransactionAmountToProcess() {
        return totalTransactionAmountToProcess;
    }


    protected int setTotalTransactionAmountToProcess(int totalAmountProceed) {

        totalTransactionAmountToProcess = totalAmountProceed;
        return totalTransactionAmountToProcess;

    }


    public int getTotalTransactionAmountProcessed() {


        return totalTransactionAmountProcessed;

    }
    protected int setTotalTransactionAmountProcessed(int totalTransactionAmountProcessed) {
        this.totalTransactionAmountProcessed = totalTransactionAmountProcessed;

        return this.totalTransactionAmountProcessed;
    }



    public int getTotalTransactionAmountDue() {
        return totalTransactionAmountDue;
    }
    protected int setTotalTransactionAmountDue(int totalTransactionAmountNotProcessed) {
        this.totalTransactionAmountDue = totalTransactionAmountNotProcessed;

        return this.totalTransactionAmountDue;

    }


    public int getNbTransactionDue() {
        return nbTransactionDue;
    }

    public int getNbTransactionProcessed() {
        return nbTransactionProcessed;
    }





    /**
     * This function to update the total value of total cart amount (without the cart fee and discount)
     * this function is called each time an item (fare, extra, product or flat rate) is changed (quantity or price)
     *
     * @return current total item amount
     */
    protected int updateTotalCartItemAmount() {

        // Item discounts are subtracted and everything else is added. Example: product 1000, fare
        // 500, tax 150, item discount 100 and the rest 0 give 1550.
        int cartTotalItemAmount = getCartTotalProductItemAmount() + getCartTotalFareItemAmount() + getCartTotalFlatRateItemAmount() +
                getCartTotalExtraItemAmount() + getCartTotalTaxItemAmount() + getCartTotalFeeItemAmount() - getCartTotalDiscountItemAmount();
        setCartTotalItemAmount(cartTotalItemAmount);

        return this.getCartTotalItemAmount();
    }


    /**
     * This function to update the total value of total cart amount (i.e including the cart fee, discount,
     * toll and surcharge) and the transaction totals.
     * this function is called each time an item amount, the cart fee, the cart discount,
     * the toll or the surcharge is changed.
     *
     * @return current total amount
     */
    protected int updateTotalCartAmount() {

        // The item total is recomputed first, inside the expression. Then the cart fee, toll and
        // surcharge are added and the cart discount subtracted. Example: an item total of 1550,
        // fee 50, discount 20, toll 300 and surcharge 0 give 1880.
        int cartTotalAmount = updateTotalCartItemAmount() + getCartFeeAmount() - getCartDiscountAmount() + getTollAmount() + getSurchargeAmount();


        this.updateTotalTransactionAmounts();

        // Uses the plain setter, which does not recompute, so the update does not call itself
        // again.
        return this.setTotalCartAmount(cartTotalAmount);
    }





//--------------------------------------------------------------------------------------------------
// ITEM Fare MANAGEMENT
//--------------------------------------------------------------------------------------------------





    /**
     * Add new Item to the cart.
     * An item of type 0 is always added. An item of another type replaces the items of the same type;
     * if none exists it is added unless its unit type conflicts with a fare, extra or flat rate item.
     *
     * @return Current total amount of the cart updated
     */
    public int addItemToCart(Item item) {

        // item must not be null, since getItemType is called on it.
        boolean isItemExist =false;

        if(itemList==null){
            setItemList(new ArrayList<Item>());
        }


        // Type 0 items are always appended, so the list can hold several of them. Any other type
        // is replaced rather than added twice.
        if(item.getItemType()!=0){


            // Replaces in place, keeping the position, and recomputes the new item's total price.
            // Every entry of the same type is set to this same item object.
            for(int i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).getItemType() == item.getItemType()) {
                    isItemExist = true;
                    itemList.set(i, item);
                    itemList.get(i).updateItemPriceTotalAmount();
                }
            }
            // A new item whose unit type conflicts is dropped without notice, and the returned
            // total then shows no change.
            if(!isItemExist){


                boolean addItem = true;
                // unit type 3 can't go with a fare or an extra item
                if (item.getItemUnitType()==3){
                    if(isItemFareExist()|| isItemExtraExist()){
                        addItem=false;
                    }
                }
                // unit types 1 and 2 can't go with a flat rate item
                else if(item.getItemUnitType()==1||item.getItemUnitType()==2) {
                    if (isItemFlatRateExist()){
                        addItem=false;
                    }
                }

                if(addItem){
                    itemList.add(item);
                }

            }
        }else{

            itemList.add(item);

        }


        // Totals are rebuilt from the list, which covers both a replacement and an append.
        updateCartItemAmounts();

        return  this.updateTotalCartAmount();

    }

    /**
     * Type 1 is fare, 2 extra and 3 flat rate. These checks rely on itemList never being null
     * after either constructor; setItemList turns null into an empty list.
     */
    public boolean isItemFareExist(){

        boolean isItemExist = false;
        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getItemType() == 1) {
                isItemExist = true;
            }
        }

        return isItemExist;

    }

    public int removeItemFare(){

        // The total is recomputed first so an up-to-date value is returned even when there is no
        // fare item to remove.
        int cartTotalAmount= updateTotalCartAmount();

        if(isItemFareExist()){

            cartTotalAmount=  this.removeItemTypeToCart(1);

        }

        return cartTotalAmount;

    }




    public boolean isItemExtraExist(){

        boolean isItemExist = false;
        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getItemType() == 2) {
                isItemExist = true;
            }
        }

        return isItemExist;

    }

    public int removeItemExtra(){

        int cartTotalAmount= updateTotalCartAmount();

        if(isItemExtraExist()){

            cartTotalAmount=  this.removeItemTypeToCart(2);

        }

        return cartTotalAmount;

    }




    public boolean isItemFlatRateExist(){

        boolean isItemExist = false;
        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getItemType() == 3) {
                isItemExist = true;
            }
        }

        return isItemExist;
    }

    public int removeItemFlatRate(){

        int cartTotalAmount= updateTotalCartAmount();

        if(isItemFlatRateExist()){

            cartTotalAmount= this.removeItemTypeToCart(3);

        }

        return cartTotalAmount;
    }




    /**
     * This function allows to update the name of the item given by its position
     *
     *
     * @param position position of the item in the list starting from 0
     * @param name new name for the item
     * @return Current total amount of the cart updated
     */
    public int updateItemName(int  position,String name) {

        if(itemList!=null) {
            // Only the upper bound is checked. A position at or beyond the size is ignored and the
            // current total returned, but a negative position throws IndexOutOfBoundsException
            // from the list. The other update methods follow the same rule.
            if (itemList.size() > position) {

                itemList.get(position).setItemName(name);

                updateCartItemAmounts();

            }
        }

        return this.updateTotalCartAmount();
    }


    /**
     * This function allows to update the quantity and the price of the item given by its position
     *
     * @param position position of the item in the list starting from 0
     * @param itemUnitPrice new unit price for the item
     * @param itemQuantity new quantity for the item
     * @return Current total amount of the cart updated
     */
    public int updateItem(int  position, int itemUnitPrice,int itemQuantity) {
        if(itemList!=null) {
            if (itemList.size() > position) {

                itemList.get(position).setItemUnitPrice(itemUnitPrice);
                itemList.get(position).setItemQuantity(itemQuantity);

                // The item's total price is recomputed only after both price and quantity are set,
                // and the cart totals read it.
                itemList.get(position).updateItemPriceTotalAmount();

                updateCartItemAmounts();

            }
        }


        return this.updateTotalCartAmount();
    }

    /**
     * This function allows to update the price of the item given by its position
     *
     * @param position position of the item in the list starting from 0
     * @param itemUnitPrice new unit price for the item
     * @return Current total amount of the cart updated
     */
    public int updateItemPriceAmount(int  position, int itemUnitPrice) {
        if(itemList!=null) {
            if (itemList.size() > position) {

                itemList.get(position).setItemUnitPrice(itemUnitPrice);
                itemList.get(position).updateItemPriceTotalAmount();

                updateCartItemAmounts();



            }
        }


        return this.updateTotalCartAmount();
    }

    /**
     * This function allows to update the quantity of the item given by its position
     *
     * @param position position of the item in the list starting from 0
     * @param itemQuantity new quantity for the item
     * @return Current total amount of the cart updated
     */
    public int updateItemQuantity(int  position, int itemQuantity) {
        if(itemList!=null) {
            if (itemList.size() > position) {

                itemList.get(position).setItemQuantity(itemQuantity);
                itemList.get(position).updateItemPriceTotalAmount();

                updateCartItemAmounts();

            }
        }

        return this.updateTotalCartAmount();
    }

    /**
     * This function allows to update the unit type of the item given by its position
     * and the unit label
     *
     * @param position position of the item in the list starting from 0
     * @param itemUnitType new unit type
     * @param itemUnitLabel new unit label
     * @return Current total amount of the cart updated
     */
    public int updateItemUnit(int  position, int itemUnitType,String itemUnitLabel) {
        if(itemList!=null) {
            if (itemList.size() > position) {

                itemList.get(position).setItemUnitType(itemUnitType);
                itemList.get(position).setItemUnitLabel(itemUnitLabel);

                // Unit type and label enter no amount computed here. Changing the unit type this
                // way does not go through the conflict rules of addItemToCart.
                updateCartItemAmounts();

            }
        }

        return this.updateTotalCartAmount();
    }





    /**
     *
     * to remove all item of the type given to the function.
     * Type 0 is ignored.
     *
     *
     *
     * @param amountType type of the item to remove
     * @return Current total amount of the cart updated
     */
    private int removeItemTypeToCart(int amountType){

        if(amountType!=0) {
            // Walks backward so removing an entry does not shift the entries still to be checked.
            // Each removal already recomputes the totals.
            for (int i = itemList.size() - 1; i >= 0; i--) {
                if (amountType == itemList.get(i).getItemType()) {
                    this.removeItemToCart(i);
                }
            }

            updateCartItemAmounts();
        }

        return this.updateTotalCartAmount();
    }











    /**
     *
     * remove the item from the list of items
     *
     *
     * @param position position of the item in the list starting from 0
     * @return Current total amount of the cart updated
     */
    public int removeItemToCart(int position) {


        if(itemList!=null) {
            // A position at or beyond the size is ignored; a negative one throws from the list.
            if(itemList.size()>position){
                itemList.remove(position);
            }
        }

        updateCartItemAmounts();


        return this.updateTotalCartAmount();
    }


    /**
     *
     * remove all the items from the list of items
     *
     *
     * @return Current total amount of the cart updated
     */
    public int removeAllItemToCart() {

        // Replacing the list rather than clearing it leaves any list obtained earlier from
        // getItemList unchanged.
        this.setItemList(new ArrayList<Item>());


        updateCartItemAmounts();


        return this.updateTotalCartAmount();
    }


    /**
     *
     *remove all transaction from the list
     *
     */
    public void removeAllTransactionToCart() {

        // Counters are reset, then the totals are recomputed from the empty list. Item totals are
        // not touched.
        setTransactionList(new ArrayList<Transaction>());

        nbTransactionProcessed=0;
        nbTransactionDue=0;

        updateTotalTransactionAmounts();
    }


    /**
     *
     * Update  the various total value concerning the transaction in the cart
     * Update the total amount of all the transactions in the cart, the total amount
     * processed and due in the cart, and the number of transactions processed and due
     *
     */
    protected void updateTotalTransactionAmounts(){
        // Totals and counters are reset first so repeated calls do not add up. Every amount change
        // reaches this method through updateTotalCartAmount.
        setTotalTransactionAmountToProcess(TOTAL_AMOUNT_TO_PROCESS_DEFAULT);
        setTotalTransactionAmountProcessed(TOTAL_AMOUNT_PROCESSED_DEFAULT);
        setTotalTransactionAmountDue(TOTAL_AMOUNT_DUE_DEFAULT);
        nbTransactionProcessed=0;
        nbTransactionDue=0;



        // The transaction list can be null here: the default constructor calls removeAllItemToCart
        // before the transaction list exists, and that path ends in this method.
        if(transactionList!=null) {
            if (transactionList.size() > 0) {
                for (int i = 0; i < transactionList.size(); i++) {

                    int newValue = 0;

                // all transaction type
                    newValue =  getTotalTransactionAmountToProcess();
                    // Amounts exclude gratuity and the convenience fee and discount. Every
                    // transaction counts in the total to process and in exactly one of due and
                    // processed, so due plus processed always equals the total to process.
                    setTotalTransactionAmountToProcess(newValue+transactionList.get(i).getTransactionAmountWithoutGratuityAndConvenience());


                    // type 4: processed once a transaction id is set
                    if(transactionList.get(i).getTransactionType()==4){

                        // getTransactionId must not return null, since equals is called on it. An
                        // empty id means the transaction is still due.
                        if(transactionList.get(i).getTransactionId().equals("")){

                            newValue =  getTotalTransactionAmountDue();
                            setTotalTransactionAmountDue(newValue+transactionList.get(i).getTransactionAmountWithoutGratuityAndConvenience());
                            nbTransactionDue++;

                        }
                        else {

                            newValue =  getTotalTransactionAmountProcessed();
                            setTotalTransactionAmountProcessed(newValue+transactionList.get(i).getTransactionAmountWithoutGratuityAndConvenience());
                            nbTransactionProcessed++;
                        }

                    }
                            // all other transaction types: processed once an approval number is set
                            else{


                        // Same rule with the approval number: empty means due, and null is not
                        // allowed.
                        if(transactionList.get(i).getApprovalNumber().equals("")){

                            newValue =  getTotalTransactionAmountDue();
                            setTotalTransactionAmountDue(newValue+transactionList.get(i).getTransactionAmountWithoutGratuityAndConvenience());
                            nbTransactionDue++;

                        }
                        else {

                            newValue =  getTotalTransactionAmountProcessed();
                            setTotalTransactionAmountProcessed(newValue+transactionList.get(i).getTransactionAmountWithoutGratuityAndConvenience());
                            nbTransactionProcessed++;
                        }
                    }

                }



            }

        }
    }




    /**
     * Recomputes the cart item totals from the item list:
     * type 0 items go to the product total, type 1 to the fare total, type 2 to the extra total and
     * type 3 to the flat rate total;
     * taxes, fees and discounts of every item are summed, then the cart total is updated.
     */
    private void updateCartItemAmounts() {


        // Totals are zeroed first and rebuilt from the whole list, so the method can run after any
        // change without counting anything twice.
        setCartTotalProductItemAmount(0);
        setCartTotalFareItemAmount(0);
        setCartTotalFlatRateItemAmount(0);
        setCartTotalExtraItemAmount(0);
        setCartTotalTaxItemAmount(0);
        setCartTotalFeeItemAmount(0);
        setCartTotalDiscountItemAmount(0);

        if(itemList!=null) {
            if (this.itemList.size() > 0) {


                for (int i = 0; i < this.itemList.size(); i++) {


                    // Only types 0, 1, 2 and 3 add their total price. Items of other types add only
                    // their tax, fee and discount below.
                    if (itemList.get(i).getItemType() == 0) {

                        int newValue =  getCartTotalProductItemAmount();
                        setCartTotalProductItemAmount(newValue+itemList.get(i).getItemTotalPrice());

                    } else if (itemList.get(i).getItemType() == 1) {

                        int newValue=getCartTotalFareItemAmount();
                        setCartTotalFareItemAmount(newValue+itemList.get(i).getItemTotalPrice());

                    } else if (itemList.get(i).getItemType() == 2) {

                        int newValue=getCartTotalExtraItemAmount();
                        setCartTotalExtraItemAmount(newValue+itemList.get(i).getItemTotalPrice());
                    } else if (itemList.get(i).getItemType() == 3) {

                        int newValue=getCartTotalFlatRateItemAmount();
                        setCartTotalFlatRateItemAmount(newValue+itemList.get(i).getItemTotalPrice());
                    }


                    // Tax, fee and discount are taken from every item, whatever its type.
                    int newValue=getCartTotalTaxItemAmount();
                    setCartTotalTaxItemAmount(newValue+itemList.get(i).getItemTaxAmount());

                    newValue=getCartTotalFeeItemAmount();
                    setCartTotalFeeItemAmount(newValue+itemList.get(i).getItemFeeTotalAmount());

                    newValue=getCartTotalDiscountItemAmount();
                    setCartTotalDiscountItemAmount(newValue+itemList.get(i).getItemDiscountTotalAmount());


                }

            }
        }
        // Ends with a full recompute, which also refreshes the transaction totals and counts.
        updateTotalCartAmount();


    }




//--------------------------------------------------------------------------------------------------
// LIST MANAGEMENT
//--------------------------------------------------------------------------------------------------


    // getter and setter of the lists


    /**
     *
     * @return list of the item in the cart
     */
    public List<Item> getItemList() {
        return itemList;
    }

    protected void setItemList(List<Item> itemList) {

        if(itemList!=null) {
            this.itemList = itemList;
        }else{

            this.itemList = new ArrayList<Item>();
        }
    }

    /**
     *
     * @return number of item in the item list
     */
    public int getItemListSize() {

        if(itemList!=null) {
            return this.itemList.size();
        }else{
            return 0;
        }
    }



    /**
     *
     *
     * @return list of the transactions in the current cart
     */
    public List<Transaction> getTransactionList() {
        return transactionList;
    }


    /**
     *
     *
     * @return number of elements in the transaction list
     */
    public int getTransactionListSize() {

        if(transactionList!=null) {
            return this.transactionList.size();
        }else{
            return 0;
        }
    }


    /**
     *
     *
     * @param position index of the transaction to be removed
     * @param force true to remove the transaction whether it is paid or not
     * @param forceLastTransaction true to remove the transaction if it is not paid, even when it is the
     *                             last transaction due. Only used when force is false
     * @return true if the transaction has been removed or false if the transaction has not been removed
     */
    public boolean removeTransaction(int position, boolean force, boolean forceLastTransaction) {

        // Returns false when the list is null or the position is too large. A negative position
        // throws from the list.
        boolean isRemoved = false;

        // user wants to remove the transaction event if already processed or not
        if(force){
            if (transactionList != null) {
                if (position < transactionList.size()) {
                    transactionList.remove(position);
                    isRemoved = true;
                }
            }
        }
        // we force to remove the last transaction
        else{
            if(forceLastTransaction) {
                if (transactionList != null) {
                    if (position < transactionList.size()) {

                        if(transactionList.get(position).isTransactionPaid()==false) {
                            transactionList.remove(position);
                            isRemoved = true;
                        }
                    }
                }

            }
            // standard remove of transaction
            else{

                if (transactionList != null) {
                    if (position < transactionList.size()) {

                        // In standard mode the last due transaction cannot be removed, and a paid
                        // one never is. forceLastTransaction drops only the first rule, and force
                        // drops both.
                        if(getNbTransactionDue()>1) {
                            if (transactionList.get(position).isTransactionPaid() == false) {
                                transactionList.remove(position);
                                isRemoved = true;
                            }
                        }
                    }
                }
            }

        }

        // Recomputing refreshes the due and processed counts that the next standard-mode call
        // checks.
        updateCartItemAmounts();

        return isRemoved;
    }

    /**
     *
     *
     * @param position index of the transaction in the list where the transaction will be added
     * @param transaction transaction to add to the list
     * @return true if the transactio has been added or false if the transaction has not been added
     */
    public boolean addTransaction(int position, Transaction transaction) {

        boolean isAdded = false;

            if (transactionList != null) {
                // A position at or beyond the size appends. A null list returns false and adds
                // nothing. A negative position throws.
                if (position < transactionList.size()) {

                        transactionList.add(position, transaction);

                }else{

                        transactionList.add(transaction);

                }
                isAdded = true;

            }


        updateCartItemAmounts();
        return isAdded;
    }

    /**
     *
     * @param position index of the transaction to get
     * @return transaction at the index position of null if position if out of bound
     */
    public Transaction getTransaction(int position) {

        if(transactionList!=null) {

            // A negative position throws from the list instead of returning null.
            if (position < transactionList.size()) {
                return transactionList.get(position);
            }
        }

        return null;
    }


    /**
     *
     * @param position index of the transaction to update
     * @param transaction transaction to update
     * @return true if the transaction has been updated or false if the transaction has not been updated
     */
    public boolean updateTransaction(int position, Transaction transaction){

        boolean isUpdated = false;

        if(transactionList!=null) {

            if (position < transactionList.size()) {
                transactionList.set(position,transaction);
                isUpdated = true;
            }
        }

        updateCartItemAmounts();

        return isUpdated;
    }




    /**
     *
     *
     * @return list of all transactions that were selected by the user
     */
    public List<Transaction> getTransactionSelectedList() {

        // A new list is built on each call, but the transactions in it are the cart's own objects.
        List<Transaction> transactionSelectedList = new ArrayList<Transaction>();
        if(transactionList!=null) {

            if (this.transactionList.size() > 0) {

                for(Transaction t : transactionList){

                    if(t.isSelected()){
                        transactionSelectedList.add(t);
                    }
                }
            }
        }

        return transactionSelectedList;
    }



    /**
     *
     * @param transactionList list of transaction to set as cart transaction list
     */
    protected void setTransactionList(List<Transaction> transactionList) {
        // Stores the given list as it is, null included, unlike setItemList. Totals are not
        // recomputed here.
        this.transactionList = transactionList;
    }



//--------------------------------------------------------------------------------------------------
// Construction
//--------------------------------------------------------------------------------------------------

    public Cart(){

        // Amounts are set before removeAllItemToCart so the first recompute starts from the
        // defaults. setDistanceTraveledMile also sets the kilometres to 0.
        this.setRateName(RATE_NAME_DEFAULT);
        this.setDistanceTraveledMile(DISTANCE_TRAVELED_DEFAULT);
        this.cartFeeAmount = CART_FEE_AMOUNT_DEFAULT;
        this.cartDiscountAmount = CART_DISCOUNT_AMOUNT_DEFAULT;
        this.tollAmount = TOLL_AMOUNT_DEFAULT;
        this.surchargeAmount = SURCHARGE_AMOUNT_DEFAULT;
        this.totalTransactionAmountToProcess = TOTAL_AMOUNT_TO_PROCESS_DEFAULT;
        this.totalTransactionAmountProcessed = TOTAL_AMOUNT_PROCESSED_DEFAULT;
        this.totalTransactionAmountDue = TOTAL_AMOUNT_DUE_DEFAULT;

        this.nbTransactionProcessed=0;
        this.nbTransactionDue=0;

        this.referenceTransaction = null;

        // Runs while the transaction list is still null; updateTotalTransactionAmounts allows
        // that.
        removeAllItemToCart();
        removeAllTransactionToCart();//transaction list is created by function
    }


    // added for Parcelable implementation---------------------------------------------------------------------------

    private Cart(Parcel in) {

        // Fields must be read in exactly the order writeToParcel writes them. The transaction
        // totals, counts, cart total and reference transaction are not in the parcel. After this
        // constructor the first three hold 0 and the reference transaction is null until they are
        // recomputed or set.
        this.itemList = new ArrayList<Item>();
        in.readTypedList(this.itemList,Item.CREATOR);
        this.rateName = in.readString();
        this.distanceTraveledMile = in.readInt();
        this.distanceTraveledKm = in.readInt();
        this.cartTotalProductItemAmount = in.readInt();
        this.cartTotalFareItemAmount = in.readInt();
        this.cartTotalFlatRateItemAmount = in.readInt();
        this.cartTotalExtraItemAmount = in.readInt();
        this.cartTotalTaxItemAmount = in.readInt();
        this.cartTotalFeeItemAmount = in.readInt();
        this.cartTotalDiscountItemAmount = in.readInt();
        this.cartTotalItemAmount = in.readInt();
        this.cartFeeAmount = in.readInt();
        this.cartDiscountAmount = in.readInt();
        this.tollAmount = in.readInt();
        this.surchargeAmount = in.readInt();
        this.transactionList = new ArrayList<Transaction>();
        in.readTypedList(this.transactionList,Transaction.CREATOR);

        String key=null,dat=null;
        // The entry count comes first, then that many key and value string pairs.
        int N = in.readInt();
        for (int i=0; i<N; i++) {
            key = in.readString();
            dat = in.readString();
            mapCartData.put(key, dat);
        }

    }

    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        public Cart createFromParcel(Parcel in) {
            return new Cart(in);
        }

        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        // This order is the parcel format read back by Cart(Parcel), so both must change together.
        dest.writeTypedList(itemList);
        dest.writeString(rateName);
        dest.writeInt(distanceTraveledMile);
        dest.writeInt(distanceTraveledKm);
        dest.writeInt(cartTotalProductItemAmount);
        dest.writeInt(cartTotalFareItemAmount);
        dest.writeInt(cartTotalFlatRateItemAmount);
        dest.writeInt(cartTotalExtraItemAmount);
        dest.writeInt(cartTotalTaxItemAmount);
        dest.writeInt(cartTotalFeeItemAmount);
        dest.writeInt(cartTotalDiscountItemAmount);
        dest.writeInt(cartTotalItemAmount);
        dest.writeInt(cartFeeAmount);
        dest.writeInt(cartDiscountAmount);
        dest.writeInt(tollAmount);
        dest.writeInt(surchargeAmount);
        dest.writeTypedList(transactionList);

        String key,dat;
        // mapCartData must not be null here, though setMapCartData accepts null.
        int N = mapCartData.size();
        // entry count read back by the Parcel constructor
        dest.writeInt(N);
        if (N>0) {
            for (Map.Entry<String, String> entry : mapCartData.entrySet()) {

                key = entry.getKey();
                dest.writeString(key);
                dat = entry.getValue();
                dest.writeString(dat);
            }
        }

    }


    // end added for Parcelable implementation---------------------------------------------------------------------------





//--------------------------------------------------------------------------------------------------
// Distance Management
//--------------------------------------------------------------------------------------------------

    public int getDistanceTraveledMile() {
        return distanceTraveledMile;
    }

    public int getDistanceTraveledKm() {
        return distanceTraveledKm;
    }

    /**
     * Zero and negative distances are stored as 0.
     */
    public void setDistanceTraveledMile(int distanceTraveled) {

        if(distanceTraveled>0) {
            this.distanceTraveledMile = distanceTraveled;
        }else {
            this.distanceTraveledMile = 0;
        }


        // The kilometre value is written through the private setter so it does not convert back
        // and overwrite the miles just set. Calling setDistanceTraveledKm here would recurse
        // without end. The cast truncates: 10 miles gives 16.0934, stored as 16 km.
        setDistanceTraveledKmTransformed((int)(this.distanceTraveledMile*1.60934));
    }

    private void setDistanceTraveledMileTransformed(int distanceTraveled) {

        this.distanceTraveledMile = distanceTraveled;

    }

    public void setDistanceTraveledKm(int distanceTraveled) {

        if(distanceTraveled>0) {
            this.distanceTraveledKm = distanceTraveled;
        }else {
            this.distanceTraveledKm = 0;
        }

        // Same rule in the other direction, also truncating: 16 km gives 9.94, stored as 9 miles.
        // A round trip that starts at 10 miles comes back as 9.
        setDistanceTraveledMileTransformed((int)(this.distanceTraveledKm*0.621371));
    }

    private void setDistanceTraveledKmTransformed(int distanceTraveled) {

        this.distanceTraveledKm = distanceTraveled;

    }








    public String getRateName() {
        return rateName;
    }

    /**
     * A null name is stored as the empty default.
     */
    public void setRateName(String rateName) {

        if(rateName!=null) {
            this.rateName = rateName;
        }else {
            this.rateName = RATE_NAME_DEFAULT;
        }
    }




    public Transaction getReferenceTransaction() {
        return referenceTransaction;
    }

    public void setReferenceTransaction(Transaction t) {
        this.referenceTransaction = t;
    }



    // starts the payment of the cart by clearing the transactions and creating a new reference transaction.
    public Transaction startCartPayment() {


        // delete last transactions;
        removeAllTransactionToCart();

        // create new reference transaction with the all item on list
        Transaction t = new Transaction();
        // Snapshot of the current totals. Later item changes do not update the reference
        // transaction.
        t.setItemProductAmount(cartTotalProductItemAmount);
        t.setItemFareAmount(cartTotalFareItemAmount);
        t.setItemFlatRateAmount(cartTotalFlatRateItemAmount);
        t.setItemExtraAmount(cartTotalExtraItemAmount);
        t.setItemFeeAmount(cartTotalFeeItemAmount);
        t.setItemDiscountAmount(cartTotalDiscountItemAmount);
        t.setItemTaxAmount(cartTotalTaxItemAmount);
        t.setCartFeeAmount(cartFeeAmount);
        t.setCartDiscountAmount(cartDiscountAmount);
        t.setTollAmount(tollAmount);
        t.setSurchargeAmount(surchargeAmount);
        t.setGratuityAmount(0);
        t.setTransactionConvenienceFeeAmount(0);
        t.setTransactionConvenienceDiscountAmount(0);

        // set the reference transaction -- create the first record
        setReferenceTransaction(t);


        // The list holds the same object as referenceTransaction, so changes made to that list
        // entry also change the reference. removeAllTransactionToCart above has just created the
        // list.
        transactionList.add(this.getReferenceTransaction());

        // Refreshes the transaction totals and counts so they include the new transaction.
        this.updateTotalCartAmount();

        return t;

    }





    /**
     * This function split a transaction into "nbOfSplit" transactions where item amounts are split equally.
     * This function can be executed multiple times on the same
     * transaction as long as enough amount left to be split
     *
     * @param indexTransactionToSplit index of the transaction to split
     * @param nbOfSplit number of sub transaction to split in
     * @return SPLIT_TRANSACTION_ERROR_TRANSACTION_ALREADY_PAID if the transaction to split is already paid,
     * SPLIT_TRANSACTION_ERROR_TOO_MANY_SPLIT if number of transactions to split into is superior than the transaction amount,
     * SPLIT_TRANSACTION_SUCCEED operation succeed
     */
    public int splitTransactionEqually(int indexTransactionToSplit, int nbOfSplit){

        // indexTransactionToSplit must be from 0 to size-1. getTransaction returns null at or
        // above the size and the next line dereferences the result. A negative index fails inside
        // the list itself.
        Transaction transactionToSplit = getTransaction(indexTransactionToSplit);

        // a paid transaction can't be split
        if(transactionToSplit.isTransactionPaid()==true){

            return SPLIT_TRANSACTION_ERROR_TRANSACTION_ALREADY_PAID;
        }

        // check if enough amount in transaction
        if(transactionToSplit.getTransactionAmountWithoutGratuityAndConvenience()<nbOfSplit){

            return SPLIT_TRANSACTION_ERROR_TOO_MANY_SPLIT;
        }

        // variables to store items total amount
        int itemCartTotalAmount = transactionToSplit.getItemProductAmount();
        int itemFareTotalAmount = transactionToSplit.getItemFareAmount();
        int itemFlatRateTotalAmount = transactionToSplit.getItemFlatRateAmount();
        int itemExtraTotalAmount = transactionToSplit.getItemExtraAmount();
        int itemFeeTotalAmount = transactionToSplit.getItemFeeAmount();
        int itemDiscountTotalAmount = transactionToSplit.getItemDiscountAmount();
        int itemTaxTotalAmount = transactionToSplit.getItemTaxAmount();
        int cartFeeTotalAmount = transactionToSplit.getCartFeeAmount();
        int cartDiscountTotalAmount = transactionToSplit.getCartDiscountAmount();
        int tollTotalAmount = transactionToSplit.getTollAmount();
        int surchargeTotalAmount = transactionToSplit.getSurchargeAmount();


        // divide amount with split number
        int itemCartTotalAmountEach = itemCartTotalAmount/nbOfSplit;
        int itemFareTotalAmountEach = itemFareTotalAmount/nbOfSplit;
        int itemFlatRateTotalAmountEach = itemFlatRateTotalAmount/nbOfSplit;
        int itemExtraTotalAmountEach = itemExtraTotalAmount/nbOfSplit;
        int itemFeeTotalAmountEach = itemFeeTotalAmount/nbOfSplit;
        int itemDiscountTotalAmountEach = itemDiscountTotalAmount/nbOfSplit;
        int itemTaxTotalAmountEach = itemTaxTotalAmount/nbOfSplit;
        int cartFeeTotalAmountEach = cartFeeTotalAmount/nbOfSplit;
        int cartDiscountTotalAmountEach = cartDiscountTotalAmount/nbOfSplit;
        int tollTotalAmountEach = tollTotalAmount/nbOfSplit;
        int surchargeTotalAmountEach = surchargeTotalAmount/nbOfSplit;

        // get the left amount if any when dividing with the split number
        int itemCartTotalAmountLeft = itemCartTotalAmount - itemCartTotalAmountEach * nbOfSplit;
        int itemFareTotalAmountLeft = itemFareTotalAmount - itemFareTotalAmountEach * nbOfSplit;
        int itemFlatRateTotalAmountLeft = itemFlatRateTotalAmount - itemFlatRateTotalAmountEach * nbOfSplit;
        int itemExtraTotalAmountLeft = itemExtraTotalAmount - itemExtraTotalAmountEach * nbOfSplit;
        int itemFeeTotalAmountLeft = itemFeeTotalAmount - itemFeeTotalAmountEach * nbOfSplit;
        int itemDiscountTotalAmountLeft = itemDiscountTotalAmount - itemDiscountTotalAmountEach * nbOfSplit;
        int itemTaxTotalAmountLeft = itemTaxTotalAmount - itemTaxTotalAmountEach * nbOfSplit;
        int cartFeeTotalAmountLeft = cartFeeTotalAmount - cartFeeTotalAmountEach * nbOfSplit;
        int cartDiscountTotalAmountLeft = cartDiscountTotalAmount - cartDiscountTotalAmountEach * nbOfSplit;
        int tollTotalAmountLeft = tollTotalAmount - tollTotalAmountEach * nbOfSplit;
        int surchargeTotalAmountLeft = surchargeTotalAmount - surchargeTotalAmountEach * nbOfSplit;

        // sum all left amount. If greater than zero then some left otherwise only integer number
        int totalLeft = itemCartTotalAmountLeft+
                itemFareTotalAmountLeft+
                itemFlatRateTotalAmountLeft+
                itemExtraTotalAmountLeft+
                itemFeeTotalAmountLeft+
                itemDiscountTotalAmountLeft+
                itemTaxTotalAmountLeft+
                cartFeeTotalAmountLeft+
                cartDiscountTotalAmountLeft+
                tollTotalAmountLeft+
                surchargeTotalAmountLeft;


        List<Transaction> splittedTransactionList = new ArrayList<Transaction>();

        // adding the transaction equal to the nb of split in a new list
        int i;
        for(i = 0; i < nbOfSplit; i++){
            Transaction t = new Transaction();
            t.setItemProductAmount(itemCartTotalAmountEach);
            t.setItemFareAmount(itemFareTotalAmountEach);
            t.setItemFlatRateAmount(itemFlatRateTotalAmountEach);
            t.setItemExtraAmount(itemExtraTotalAmountEach);
            t.setItemFeeAmount(itemFeeTotalAmountEach);
            t.setItemDiscountAmount(itemDiscountTotalAmountEach);
            t.setItemTaxAmount(itemTaxTotalAmountEach);
            t.setCartFeeAmount(cartFeeTotalAmountEach);
            t.setCartDiscountAmount(cartDiscountTotalAmountEach);
            t.setTollAmount(tollTotalAmountEach);
            t.setSurchargeAmount(surchargeTotalAmountEach);
            t.setGratuityAmount(0);
            t.setTransactionConvenienceFeeAmount(0);
            t.setTransactionConvenienceDiscountAmount(0);

            splittedTransactionList.add(t);

        }

        int ind = 0;
        // add one by one the remaining amount to each transaction one by one
        for(i = 0; i < totalLeft; i++){

            // the first amount with a remainder left is consumed first
            if(itemCartTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemProductAmount(splittedTransactionList.get(ind).getItemProductAmount()+1);
                itemCartTotalAmountLeft--;
            }
            else if(itemFareTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemFareAmount(splittedTransactionList.get(ind).getItemFareAmount()+1);
                itemFareTotalAmountLeft--;
            }
            else if(itemFlatRateTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemFlatRateAmount(splittedTransactionList.get(ind).getItemFlatRateAmount()+1);
                itemFlatRateTotalAmountLeft--;
            }
            else if(itemExtraTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemExtraAmount(splittedTransactionList.get(ind).getItemExtraAmount()+1);
                itemExtraTotalAmountLeft--;
            }
            else if(itemFeeTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemFeeAmount(splittedTransactionList.get(ind).getItemFeeAmount()+1);
                itemFeeTotalAmountLeft--;
            }
            else if(itemDiscountTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemDiscountAmount(splittedTransactionList.get(ind).getItemDiscountAmount()+1);
                itemDiscountTotalAmountLeft--;
            }
            else if(itemTaxTotalAmountLeft>0){
                splittedTransactionList.get(ind).setItemTaxAmount(splittedTransactionList.get(ind).getItemTaxAmount()+1);
                itemTaxTotalAmountLeft--;
            }
            else if(cartFeeTotalAmountLeft>0){
                splittedTransactionList.get(ind).setCartFeeAmount(splittedTransactionList.get(ind).getCartFeeAmount()+1);
                cartFeeTotalAmountLeft--;
            }
            else if(cartDiscountTotalAmountLeft>0){
                splittedTransactionList.get(ind).setCartDiscountAmount(splittedTransactionList.get(ind).getCartDiscountAmount()+1);
                cartDiscountTotalAmountLeft--;
            }
            else if(tollTotalAmountLeft>0){
                splittedTransactionList.get(ind).setTollAmount(splittedTransactionList.get(ind).getTollAmount()+1);
                tollTotalAmountLeft--;
            }
            else if(surchargeTotalAmountLeft>0){
                splittedTransactionList.get(ind).setSurchargeAmount(splittedTransactionList.get(ind).getSurchargeAmount()+1);
                surchargeTotalAmountLeft--;
            }

            if(ind<(nbOfSplit-1)){
                ind++;
            }else{
                ind=0;
            }
        }

        // delete old transaction
        removeTransaction(indexTransactionToSplit,false,true);

        // place the new transaction one by one
        for(i = 0; i < splittedTransactionList.size(); i++){
            // Every insert goes at the same index and pushes the earlier ones right, so the new
            // transactions end up in reverse order of the list, with the last one built placed
            // first. When the split transaction was the last in the list, the first insert appends
            // and the rest still go before it.
            addTransaction(indexTransactionToSplit,splittedTransactionList.get(i));
        }

        return SPLIT_TRANSACTION_SUCCEED;
    }



    /**
     * This function split a transaction into 2 transactions where one has a defined amount.
     * The amount is taken from the product amount, or else the fare amount, or else the flat rate amount.
     * This function can be executed multiple times on the same
     * transaction as long as enough amount left to be split
     *
     * @param indexTransactionToSplit index of the transaction to split
     * @param amountToSplit amount to split in the transaction
     * @return SPLIT_TRANSACTION_ERROR_TRANSACTION_ALREADY_PAID if the transaction to split is already paid,
     *          or SPLIT_TRANSACTION_ERROR_AMOUNT_TOO_BIG if the amount to split is not lower than the amount it is taken from.
     *          SPLIT_TRANSACTION_SUCCEED operation succeed
     */
    public int splitTransactionAmount(int indexTransactionToSplit, int amountToSplit){

        // Same index precondition as splitTransactionEqually.
        Transaction transactionToSplit = getTransaction(indexTransactionToSplit);

        // a paid transaction can't be split
        if(transactionToSplit.isTransactionPaid()==true){

            return SPLIT_TRANSACTION_ERROR_TRANSACTION_ALREADY_PAID;
        }

        int remainingTransactionTotalAmountCart = 0;
        int remainingTransactionTotalAmountFare = 0;
        int remainingTransactionTotalAmountFlatRate = 0;
        int transactionInitialAmont = 0;


        Transaction remainingTransaction = new Transaction();

        // The split amount is taken from the first non-zero amount among product, fare and flat
        // rate, in that order. The other two are carried over unchanged. Example: a product amount
        // of 1000 and an amountToSplit of 300 give a 300 product transaction and a 700 product
        // remainder.
        if(transactionToSplit.getItemProductAmount()!=0){
            transactionInitialAmont = transactionToSplit.getItemProductAmount();

            remainingTransactionTotalAmountCart = transactionInitialAmont - amountToSplit;

            remainingTransactionTotalAmountFare = transactionToSplit.getItemFareAmount();
            remainingTransactionTotalAmountFlatRate = transactionToSplit.getItemFlatRateAmount();


            remainingTransaction.setItemProductAmount(amountToSplit);

        }
        else if(transactionToSplit.getItemFareAmount()!=0){
            transactionInitialAmont = transactionToSplit.getItemFareAmount();
            remainingTransactionTotalAmountCart = transactionToSplit.getItemProductAmount();
            remainingTransactionTotalAmountFare = transactionInitialAmont - amountToSplit;

            remainingTransactionTotalAmountFlatRate = transactionToSplit.getItemFlatRateAmount();

            remainingTransaction.setItemFareAmount(amountToSplit);

        }
        else if(transactionToSplit.getItemFlatRateAmount()!=0){
            transactionInitialAmont = transactionToSplit.getItemFlatRateAmount();

            remainingTransactionTotalAmountCart = transactionToSplit.getItemProductAmount();
            remainingTransactionTotalAmountFare = transactionToSplit.getItemFareAmount();

            remainingTransactionTotalAmountFlatRate = transactionInitialAmont - amountToSplit;

            remainingTransaction.setItemFlatRateAmount(amountToSplit);
        }

        // The amount must be strictly below the source amount, so an equal amount is refused. When
        // product, fare and flat rate are all zero, the source amount stays 0 and any positive
        // amount is refused.
        if(transactionInitialAmont>amountToSplit){

            // The remainder keeps every other amount of the original: extra, fees, discounts, tax,
            // toll and surcharge. The transaction split off carries only the single amount set
            // above. Gratuity and convenience amounts start again at 0.
            Transaction remainingTransactionTemp = new Transaction();
            remainingTransactionTemp.setItemProductAmount(remainingTransactionTotalAmountCart);
            remainingTransactionTemp.setItemFareAmount(remainingTransactionTotalAmountFare);
            remainingTransactionTemp.setItemFlatRateAmount(remainingTransactionTotalAmountFlatRate);
            remainingTransactionTemp.setItemExtraAmount(transactionToSplit.getItemExtraAmount());
            remainingTransactionTemp.setItemFeeAmount(transactionToSplit.getItemFeeAmount());
            remainingTransactionTemp.setItemDiscountAmount(transactionToSplit.getItemDiscountAmount());
            remainingTransactionTemp.setItemTaxAmount(transactionToSplit.getItemTaxAmount());
            remainingTransactionTemp.setCartFeeAmount(transactionToSplit.getCartFeeAmount());
            remainingTransactionTemp.setCartDiscountAmount(transactionToSplit.getCartDiscountAmount());
            remainingTransactionTemp.setTollAmount(transactionToSplit.getTollAmount());
            remainingTransactionTemp.setSurchargeAmount(transactionToSplit.getSurchargeAmount());
            remainingTransactionTemp.setGratuityAmount(0);
            remainingTransactionTemp.setTransactionConvenienceFeeAmount(0);
            remainingTransactionTemp.setTransactionConvenienceDiscountAmount(0);


            // delete old transaction
            removeTransaction(indexTransactionToSplit,false,true);
            addTransaction(indexTransactionToSplit,remainingTransactionTemp);

            // Inserted at the same index after the remainder, so the transaction split off comes
            // first and the remainder right after it.
            addTransaction(indexTransactionToSplit,remainingTransaction);

            return SPLIT_TRANSACTION_SUCCEED;
        }
        else{

            return SPLIT_TRANSACTION_ERROR_AMOUNT_TOO_BIG;
        }

    }


    /**
     * this function allows to cancel a transaction that has been splited.
     *
     * @return int successfully executed or error.
     */
    public int cancelSplitTransaction(){

        // Per-field sums of the transactions already paid. They are subtracted from the reference
        // transaction so the rebuilt transaction holds what is still owed. This needs
        // startCartPayment to have set the reference transaction first.
        int itemCartTotalAmountPaid = 0;
        int itemFareTotalAmountPaid = 0;
        int itemFlatRateTotalAmountPaid = 0;
        int itemExtraTotalAmountPaid = 0;
        int itemFeeTotalAmountPaid = 0;
        int itemDiscountTotalAmountPaid = 0;
        int itemTaxTotalAmountPaid = 0;
        int cartFeeTotalAmountPaid = 0;
        int cartDiscountTotalAmountPaid = 0;
        int tollTotalAmountPaid = 0;
        int surchargeTotalAmountPaid = 0;


        // only possible when more than one transaction is due
        if(getNbTransactionDue()>1) {


            // extract paid amount of each split transaction
            for (int i = 0; i < getTransactionListSize(); i++) {


                // Clears the selection on every transaction, paid or not, before the list is
                // rebuilt.
                getTransaction(i).setSelected(false);


                Transaction t = getTransaction(i);

                if (t.isTransactionPaid()) {

                    itemCartTotalAmountPaid = itemCartTotalAmountPaid + t.getItemProductAmount();
                    itemFareTotalAmountPaid = itemFareTotalAmountPaid + t.getItemFareAmount();
                    itemFlatRateTotalAmountPaid = itemFlatRateTotalAmountPaid + t.getItemFlatRateAmount();
                    itemExtraTotalAmountPaid = itemExtraTotalAmountPaid + t.getItemExtraAmount();
                    itemFeeTotalAmountPaid = itemFeeTotalAmountPaid + t.getItemFeeAmount();
                    itemDiscountTotalAmountPaid = itemDiscountTotalAmountPaid + t.getItemDiscountAmount();
                    itemTaxTotalAmountPaid = itemTaxTotalAmountPaid + t.getItemTaxAmount();
                    cartFeeTotalAmountPaid = cartFeeTotalAmountPaid + t.getCartFeeAmount();
                    cartDiscountTotalAmountPaid = cartDiscountTotalAmountPaid + t.getCartDiscountAmount();
                    tollTotalAmountPaid = tollTotalAmountPaid + t.getTollAmount();
                    surchargeTotalAmountPaid = surchargeTotalAmountPaid + t.getSurchargeAmount();

                }


            }

            // Adds every field, discounts included, so it only tells whether anything has been
            // paid; it is not a net amount.
            int totalPaid = itemCartTotalAmountPaid + itemFareTotalAmountPaid + itemFlatRateTotalAmountPaid + itemExtraTotalAmountPaid + itemFeeTotalAmountPaid + itemDiscountTotalAmountPaid + itemTaxTotalAmountPaid + cartFeeTotalAmountPaid + cartDiscountTotalAmountPaid + tollTotalAmountPaid + surchargeTotalAmountPaid;


            if (totalPaid > 0) {

                Transaction primaryTransaction = getReferenceTransaction();

                Transaction buildTransaction = new Transaction();

                // Example: a reference product amount of 1000 with two paid splits of 300 each
                // leaves 400 in the rebuilt transaction.
                buildTransaction.setItemProductAmount(primaryTransaction.getItemProductAmount() - itemCartTotalAmountPaid);
                buildTransaction.setItemFareAmount(primaryTransaction.getItemFareAmount() - itemFareTotalAmountPaid);
                buildTransaction.setItemFlatRateAmount(primaryTransaction.getItemFlatRateAmount() - itemFlatRateTotalAmountPaid);
                buildTransaction.setItemExtraAmount(primaryTransaction.getItemExtraAmount() - itemExtraTotalAmountPaid);
                buildTransaction.setItemFeeAmount(primaryTransaction.getItemFeeAmount() - itemFeeTotalAmountPaid);
                buildTransaction.setItemDiscountAmount(primaryTransaction.getItemDiscountAmount() - itemDiscountTotalAmountPaid);
                buildTransaction.setItemTaxAmount(primaryTransaction.getItemTaxAmount() - itemTaxTotalAmountPaid);
                buildTransaction.setCartFeeAmount(primaryTransaction.getCartFeeAmount() - cartFeeTotalAmountPaid);
                buildTransaction.setCartDiscountAmount(primaryTransaction.getCartDiscountAmount() - cartDiscountTotalAmountPaid);
                buildTransaction.setTollAmount(primaryTransaction.getTollAmount() - tollTotalAmountPaid);
                buildTransaction.setSurchargeAmount(primaryTransaction.getSurchargeAmount() - surchargeTotalAmountPaid);




                // Walks from the end so removing an entry does not shift the ones still to visit.
                // Only unpaid transactions are removed, and the paid ones stay ahead of the
                // rebuilt one.
                for (int i = getTransactionListSize() - 1; i >= 0; i--) {

                    if (getTransaction(i).isTransactionPaid() == false) {

                        removeTransaction(i, false, true);

                    }

                }
                // Passing the size appends the rebuilt transaction after the remaining paid ones.
                // Its gratuity and convenience amounts are left as the Transaction constructor
                // sets them.
                addTransaction(getTransactionListSize(), buildTransaction);

            }
            // old transactions are not yet processed so we return to the normal transaction
            else {
                // Nothing has been paid, so the cart goes back to the single reference
                // transaction. It is the same object that startCartPayment put in the list.
                Transaction t = getReferenceTransaction();
                for (int i = getTransactionListSize() - 1; i >= 0; i--) {

                    // Removes at the head once per entry. Each call removes only an unpaid
                    // transaction and ignores the due count.
                    removeTransaction(0,false, true);

                }
                addTransaction(getTransactionListSize(),t);
            }

            return SPLIT_TRANSACTION_SUCCEED;
        }

        else{

            return SPLIT_TRANSACTION_ERROR_INSUFFICIENT_TRANSACTION_DUE;
        }

    }


}
