/*
 * Shows one row per entry of questionnaireList, inflating listitem_kyc_form for each and binding
 * it through ViewHolder.bindItems. A completed questionnaire gets an animated check loaded by
 * Glide into the row's check image, and the productType picks the label text. The count and the
 * binding both read the same list at call time, so it has to match what the adapter was last
 * notified about.
 */
package se.evveto.forexbank.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.KYCQuestionnaire
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.util.GifDrawableImageViewTarget

import timber.log.Timber

class KycFormAdapter(val questionnaires: KYCQuestionnaireList,
) : RecyclerView.Adapter<KycFormAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false leaves attaching the row to the RecyclerView itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_kyc_form, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(questionnaires.questionnaireList[position])
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount" + questionnaires.questionnaireList.size)
        return questionnaires.questionnaireList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(kycForm: KYCQuestionnaire) {
            Timber.d("bindItems: $kycForm")
            // The check animation loads only for completed forms; a reused row showing an
            // incomplete one has its earlier check cleared.
            if (kycForm.isCompleted()) {
                Glide
                    .with(itemView)
                    .load(R.drawable.check_animated)
                    .into(
                        GifDrawableImageViewTarget(
                            (itemView.findViewById(R.id.check) as ImageView),
                            1
                        )
                    )
            } else {
                Glide.with(itemView).clear(itemView.findViewById<ImageView>(R.id.check))
            }
            // Only the two listed product types set the label; any other value leaves kyc_type
            // with whatever text the layout or an earlier bind gave it.
            when(kycForm.productType) {
                "CounterService" -> {
                    itemView.findViewById<TextView>(R.id.kyc_type).text =
                        itemView.context.getString(R.string.label_kyc_counter_service)
                }
                "Account" -> {
                    // The account label string is used as a format pattern filled with productId,
                    // so its placeholder must fit that value.
                    itemView.findViewById<TextView>(R.id.kyc_type).text =
                        String.format(
                            itemView.context.getString(R.string.label_kyc_account),
                            kycForm.productId
                        )
                }
            }
        }
    }
}
