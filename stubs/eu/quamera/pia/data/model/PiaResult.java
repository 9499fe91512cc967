// A plain stand-in for the payment SDK's part (not a payment service): the answer of the payment
// screen, returned under PiaSDK.BUNDLE_COMPLETE_RESULT.
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PiaResult implements Parcelable {

    private final boolean success;

    public PiaResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
    }

    public static final Creator<PiaResult> CREATOR = new Creator<PiaResult>() {
        @Override
        public PiaResult createFromParcel(Parcel in) {
            return new PiaResult(in.readInt() == 1);
        }

        @Override
        public PiaResult[] newArray(int size) {
            return new PiaResult[size];
        }
    };
}
