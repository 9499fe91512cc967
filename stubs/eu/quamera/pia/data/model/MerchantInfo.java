// A plain stand-in for the payment SDK's part (not a payment service): the merchant passed in the
// bundle under PiaSDK.BUNDLE_MERCHANT_INFO.
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MerchantInfo implements Parcelable {

    private final String merchantId;
    private final boolean testMode;

    public MerchantInfo(String merchantId, boolean testMode) {
        this.merchantId = merchantId;
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * The card form always asks for the CVC.
     */
    public boolean isCvcRequired() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantId);
        dest.writeInt(testMode ? 1 : 0);
    }

    public static final Creator<MerchantInfo> CREATOR = new Creator<MerchantInfo>() {
        @Override
        public MerchantInfo createFromParcel(Parcel in) {
            return new MerchantInfo(in.readString(), in.readInt() == 1);
        }

        @Override
        public MerchantInfo[] newArray(int size) {
            return new MerchantInfo[size];
        }
    };
}
