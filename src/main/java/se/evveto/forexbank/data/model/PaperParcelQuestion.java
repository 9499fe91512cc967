/*
 * Converts Question to and from a Parcel as its id, its text, a list of Alternative values and
 * then an optional selected answer id. The list adapter wraps a per-element Parcelable adapter, so
 * each Alternative is written through its own Parcelable implementation. Both directions must keep
 * the same order of values.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;
import paperparcel.internal.Utils;

final class PaperParcelQuestion {

    @NonNull
    static final TypeAdapter<Alternative> ALTERNATIVE_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Built from the element adapter above, so that adapter must be initialized first.
     */
    @NonNull
    static final TypeAdapter<List<Alternative>> ALTERNATIVE_LIST_ADAPTER =
            new ListAdapter<>(ALTERNATIVE_PARCELABLE_ADAPTER);

    @NonNull
    static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            final int id = source.readInt();
            final String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final List<Alternative> alternatives = ALTERNATIVE_LIST_ADAPTER.readFromParcel(source);
            // readNullable pairs with writeNullable in writeToParcel, which also handles a null
            // selectedAnswerId, so null comes back as null rather than as a number.
            final Integer selectedAnswerId = Utils.readNullable(source, StaticAdapters.INTEGER_ADAPTER);

            return new Question(id, text, alternatives, selectedAnswerId);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    private PaperParcelQuestion() {}

    static void writeToParcel(@NonNull Question target, @NonNull Parcel dest, int flags) {
        dest.writeInt(target.getId());
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getText(), dest, flags);
        ALTERNATIVE_LIST_ADAPTER.writeToParcel(target.getAlternatives(), dest, flags);
        Utils.writeNullable(target.getSelectedAnswerId(), dest, flags, StaticAdapters.INTEGER_ADAPTER);
    }
}
