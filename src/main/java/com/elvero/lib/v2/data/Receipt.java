package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable set of the four header and four footer lines printed on a receipt. The Parcel
 * constructor and writeToParcel must list fields in the same order.
 */
public class Receipt implements Parcelable {
    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };

    private String receiptHeader1;
    private String receiptHeader2;
    private String receiptHeader3;
    private String receiptHeader4;

    private String receiptFooter1;
    private String receiptFooter2;
    private String receiptFooter3;
    private String receiptFooter4;

    /**
     * Every line starts as an empty string.
     */
    public Receipt() {
        setReceiptHeader1("");
        setReceiptHeader2("");
        setReceiptHeader3("");
        setReceiptHeader4("");

        setReceiptFooter1("");
        setReceiptFooter2("");
        setReceiptFooter3("");
        setReceiptFooter4("");
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Receipt(Parcel in) {
        this.receiptHeader1 = in.readString();
        this.receiptHeader2 = in.readString();
        this.receiptHeader3 = in.readString();
        this.receiptHeader4 = in.readString();

        this.receiptFooter1 = in.readString();
        this.receiptFooter2 = in.readString();
        this.receiptFooter3 = in.readString();
        this.receiptFooter4 = in.readString();
    }

    public String getReceiptHeader1() {
        return receiptHeader1;
    }

    public void setReceiptHeader1(String receiptHeader1) {
        this.receiptHeader1 = receiptHeader1;
    }

    public String getReceiptHeader2() {
        return receiptHeader2;
    }

    public void setReceiptHeader2(String receiptHeader2) {
        this.receiptHeader2 = receiptHeader2;
    }

    public String getReceiptHeader3() {
        return receiptHeader3;
    }

    public void setReceiptHeader3(String receiptHeader3) {
        this.receiptHeader3 = receiptHeader3;
    }

    public String getReceiptHeader4() {
        return receiptHeader4;
    }

    public void setReceiptHeader4(String receiptHeader4) {
        this.receiptHeader4 = receiptHeader4;
    }

    public String getReceiptFooter1() {
        return receiptFooter1;
    }

    public void setReceiptFooter1(String receiptFooter1) {
        this.receiptFooter1 = receiptFooter1;
    }

    public String getReceiptFooter2() {
        return receiptFooter2;
    }

    public void setReceiptFooter2(String receiptFooter2) {
        this.receiptFooter2 = receiptFooter2;
    }

    public String getReceiptFooter3() {
        return receiptFooter3;
    }

    public void setReceiptFooter3(String receiptFooter3) {
        this.receiptFooter3 = receiptFooter3;
    }

    public String getReceiptFooter4() {
        return receiptFooter4;
    }

    public void setReceiptFooter4(String receiptFooter4) {
        this.receiptFooter4 = receiptFooter4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract read back by the Parcel constructor, field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.receiptHeader1);
        dest.writeString(this.receiptHeader2);
        dest.writeString(this.receiptHeader3);
        dest.writeString(this.receiptHeader4);

        dest.writeString(this.receiptFooter1);
        dest.writeString(this.receiptFooter2);
        dest.writeString(this.receiptFooter3);
        dest.writeString(this.receiptFooter4);
    }
}
