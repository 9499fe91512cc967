// A plain stand-in for the payment SDK's part (not a payment service): the amount to pay, passed
// in the bundle under PiaSDK.BUNDLE_ORDER_INFO.
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable {

    private final double amount;
    /**
     * May be null when the app has no home currency set.
     */
    private final String currencyCode;

    public OrderInfo(double amount, String currencyCode) {
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeString(currencyCode);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in.readDouble(), in.readString());
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
