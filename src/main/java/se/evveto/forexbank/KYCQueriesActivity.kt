/*
 * Drives one step of a KYC questionnaire flow: it shows a single question with its answer
 * alternatives, records the tapped answer, and then starts the next step. The questionnaire list,
 * the cart and two position counters arrive as intent extras and are passed on to the next screen,
 * so each question gets its own activity instance. Progress runs from question to question, then
 * to the next questionnaire's intro screen, and once every questionnaire is completed it sends all
 * answers and moves on to the PEP screen. The shared questionnaire object is mutated in place
 * before it is handed forward.
 */
package se.evveto.forexbank

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import se.evveto.forexbank.adapters.SelectableItemsAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.model.SelectableItem
import se.evveto.forexbank.data.model.SelectableItemList
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.KYCAnswers
import se.evveto.forexbank.util.Analytics

import timber.log.Timber

/**
 * Keeps position as a questionnaire index plus a 1-based question number that are read from the
 * launching intent; both stay -1 when the extras are absent.
 */
class KYCQueriesActivity : BaseActivity() {

    var cart: CurrencyShoppingCart? = null
    var questionnaires: KYCQuestionnaireList? = null
    /**
     * Answer id stored on the current question, loaded by updateUI; it is null when the question
     * has not been answered yet.
     */
    var selectedAnswer: Int? = null
    var questionnaireNo: Int = -1
    /**
     * 1-based, so every lookup subtracts one: question number 3 reads questions[2].
     */
    var questionSeqNo: Int = -1
    /**
     * The delayed move on after an answer; a later answer within the delay replaces it.
     */
    private var answerDelay: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_kyc_queries)
        // Replaces the toolbar's overflow icon with the information drawable, so the info menu
        // opens from that icon.
        val drawable = getDrawable(R.drawable.information)
        findViewById<Toolbar>(R.id.toolbar).overflowIcon = drawable
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setToolBarStyle(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecycler()
    }

    /**
     * Extras are re-read on every start, not just at creation, so counters advanced by the launch
     * methods below return to this screen's own values when the user navigates back.
     */
    override fun onStart() {

        super.onStart()

        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: cart = $cart")
        }

        if (intent.hasExtra("questionnaires")) {
            questionnaires = intent.extras?.getParcelable("questionnaires")
            Timber.d("onStart: questionnaires = $questionnaires")
        }

        if (intent.hasExtra("questionnaire_no")) {
            questionnaireNo = intent.extras?.getInt("questionnaire_no") ?: -1
            Timber.d("onStart: questionnaireNo = $questionnaireNo")
        }

        if (intent.hasExtra("question_seq_no")) {
            questionSeqNo = intent.extras?.getInt("question_seq_no") ?: -1
            Timber.d("onStart: questionSeqNo = $questionSeqNo")
        }

        // updateUI reloads selectedAnswer before the answer list is built, so a given answer shows.
        updateUI()
        populateSelectableRecycler()
    }

    private fun updateUI() {

        findViewById<TextView>(R.id.product_spec).text = getKYCTitle()

        findViewById<TextView>(R.id.question_text).text =
            questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.get(questionSeqNo - 1)?.text

        val question =
            questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.get(questionSeqNo - 1)
        selectedAnswer = question?.selectedAnswerId
    }

    /**
     * The format arguments depend on product type: an "Account" questionnaire shows its product id
     * and "question n of size", for example 2 of 5, while "CounterService" omits the product id.
     * Any other type yields an empty title.
     */
    private fun getKYCTitle(): String {

        val productType = questionnaires?.questionnaireList?.get(questionnaireNo)?.productType
        when (productType) {
            "Account" -> {
                return String.format(
                    getString(R.string.label_kyc_account_question),
                    questionnaires?.questionnaireList?.get(questionnaireNo)?.productId,
                    questionSeqNo,
                    questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.size
                )
            }
            "CounterService" -> {
                return String.format(
                    getString(R.string.label_kyc_counter_service_question),
                    questionSeqNo,
                    questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.size
                )
            }
            else -> {
                return ""
            }
        }
    }

    private fun initializeRecycler() {

        // A one-column grid with vertical orientation lays the alternatives out as a simple
        // vertical list with dividers.
        val layoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        val verticalDecoration = DividerItemDecoration(this, GridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.options_recycler).addItemDecoration(verticalDecoration)
        findViewById<RecyclerView>(R.id.options_recycler).layoutManager = layoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * Returns true for every handled item; action_settings is consumed without doing anything, and
     * Up finishes this question screen.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            this.finish()
            true
        }
        R.id.action_settings -> {
            true
        }
        R.id.action_about_reservations -> {
            launchAboutReservations()
        }
        R.id.action_about_gdpr -> {
            launchAboutGDPR()
        }
        else ->
            super.onOptionsItemSelected(item)
    }

    private fun launchAboutGDPR(): Boolean {

        val aboutGDPR = Intent(this, GDPRActivity::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            // A negative request code means no result is delivered back to this activity, so this
            // behaves like a plain start.
            startActivityForResult(aboutGDPR, -1, null)
        else
            startActivityForResult(aboutGDPR, -1)
        return true
    }

    private fun launchAboutReservations(): Boolean {

        val aboutReservations = Intent(this, AboutReservationsActivity::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            startActivityForResult(aboutReservations, -1, null)
        else
            startActivityForResult(aboutReservations, -1)
        return true
    }

    private fun populateSelectableRecycler() {

        val selectableItems = makeSelectableItemList()
        Timber.d("populateSelectableRecycler: selectableItems size = " + selectableItems.size())
        val adapter = SelectableItemsAdapter(selectableItems) { selectableItem ->
            this.onAnswerSelected(selectableItem)
        }
        findViewById<RecyclerView>(R.id.options_recycler).adapter = adapter
        adapter.notifyDataSetChanged()
        Timber.d("Adapter set on method_recycler")
    }

    /**
     * Writes the answer into the shared questionnaire first, then waits 500 ms before navigating,
     * with the timer on the io scheduler and the launch on the main thread. A second answer within
     * the wait replaces the first and restarts it, so the screen moves on once.
     */
    private fun onAnswerSelected(selectedAnswer: SelectableItem) {

        Timber.d("onAnswerSelected: $selectedAnswer")
        addAnswerToQuestionnaire(selectedAnswer)
        answerDelay?.dispose()
        val disposable =
            Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    launchNextActivity()
                }, { err ->
                    Timber.e(err, "Something went wrong during timed delay")
                })
        // Tracked in the inherited compositeDisposable together with this screen's other
        // subscriptions.
        answerDelay = disposable.addTo(compositeDisposable)
    }

    /**
     * Both completion checks throw NullPointerException when the questionnaire data or the indexed
     * questionnaire is missing, instead of treating it as incomplete.
     */
    private fun isAllKYCFormsDone() = questionnaires?.isCompleted() ?: throw NullPointerException()

    private fun isKYCQueriesDone(index: Int) =
        questionnaires?.questionnaireList?.get(index)?.isCompleted() ?: throw NullPointerException()

    /**
     * Parses the item id back to an Int: alternative id 7 became item id "7" and is stored as 7.
     */
    private fun addAnswerToQuestionnaire(selectedAnswer: SelectableItem) {
        questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.get(questionSeqNo - 1)?.selectedAnswerId =
            Integer.parseInt(selectedAnswer.id)
    }

    /**
     * Checks run from widest to narrowest: all forms done leads to saving, this form done leads to
     * the next form's intro, and otherwise the next question opens.
     */
    private fun launchNextActivity() {
        if (isAllKYCFormsDone()) {
            saveKYCQuestionnaire(false)
        } else {
            if (isKYCQueriesDone(questionnaireNo)) {
                launchNextKYCForm()
            } else {
                launchNextKYCQuestion()
            }
        }
    }

    private fun launchNextKYCQuestion() {

        val nextKYCQuestion = Intent(this, KYCQueriesActivity::class.java)
        nextKYCQuestion.putExtra("shopping_cart", cart)
        nextKYCQuestion.putExtra("questionnaires", questionnaires)
        nextKYCQuestion.putExtra("questionnaire_no", questionnaireNo)
        // Increments before putting the extra, so question 3 launches question 4 with the same
        // questionnaire index.
        questionSeqNo++
        nextKYCQuestion.putExtra("question_seq_no", questionSeqNo)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            startActivityForResult(nextKYCQuestion, -1, null)
        else
            startActivityForResult(nextKYCQuestion, -1)
    }

    private fun launchNextKYCForm() {

        val kycIntroActivity = Intent(this, KYCIntroActivity::class.java)
        kycIntroActivity.putExtra("shopping_cart", cart)
        kycIntroActivity.putExtra("questionnaires", questionnaires)
        // Only the questionnaire index is passed on; the intro screen receives no question number.
        questionnaireNo++
        kycIntroActivity.putExtra("questionnaire_no", questionnaireNo)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            startActivityForResult(kycIntroActivity, -1, null)
        else
            startActivityForResult(kycIntroActivity, -1)
    }

    /**
     * With mocking true, which is the default, nothing is sent and the PEP screen opens directly.
     * launchNextActivity passes false to take the network path.
     */
    private fun saveKYCQuestionnaire(mocking: Boolean = true) {
        if (mocking) {
            launchPEPActivity()
        } else {
            val answers = createKYCAnswersList()
            showProgressSnackbar(getString(R.string.message_saving_kyc))
            // The returned hash is kept in transactionCache.kycProof before the PEP screen opens.
            // On failure the user stays on this screen and sees an error snackbar.
            val disposable = CurrencyRepository.sendKYCAnswers(transactionCache.jwtToken, answers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    transactionCache.kycProof = response.hash
                    hideProgressSnackbar()
                    Analytics.logKYCCompleted()
                    launchPEPActivity()
                }, {
                    Timber.e(it, "Could not save KYC answers")
                    hideProgressSnackbar()
                    showErrorSnackbar(getString(R.string.error_saving_kyc))
                })
            disposable.addTo(compositeDisposable)
        }
    }

    /**
     * Builds one KYCAnswers entry per questionnaire, even when it has no answers, and leaves out
     * unanswered questions. For example, forms with 3 and 2 questions and one unanswered question
     * in the first form give two entries holding 2 and 2 answers.
     */
    private fun createKYCAnswersList(): MutableList<KYCAnswers> {

        val result = mutableListOf<KYCAnswers>()

        val questionnaires = this.questionnaires?.questionnaireList

        questionnaires?.let {
            for (questionnaire in it) {
                val answerList = mutableListOf<KYCAnswers.Answer>()
                for (question in questionnaire.questions) {
                    if (question.selectedAnswerId != null) {
                        answerList.add(
                            KYCAnswers.Answer(
                                question.id,
                                question.selectedAnswerId ?: throw NullPointerException()
                            )
                        )
                    }
                }

                result.add(
                    KYCAnswers(
                        answerList,
                        questionnaire.formId,
                        questionnaire.productId,
                        questionnaire.productType
                    )
                )
            }
        } ?: throw NullPointerException()

        return result
    }

    private fun launchPEPActivity() {

        val pepActivity = Intent(this, PEPActivity::class.java)
        pepActivity.putExtra("shopping_cart", cart)
        pepActivity.putExtra("questionnaires", questionnaires)
        pepActivity.putExtra("questionnaire_no", questionnaireNo)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            startActivityForResult(pepActivity, -1, null)
        else
            startActivityForResult(pepActivity, -1)
    }

    /**
     * Each alternative becomes an item whose id is the alternative id as a string. The item is
     * marked selected when selectedAnswer equals that alternative id.
     */
    private fun makeSelectableItemList(): SelectableItemList {

        val selectableItemList = SelectableItemList()

        Timber.d("makeSelectableItemList, questionSeqNo = $questionSeqNo")

        questionnaires?.questionnaireList?.get(questionnaireNo)?.questions?.get(questionSeqNo - 1)?.alternatives?.let {
            for (alternative in it) {
                val item = SelectableItem(
                    alternative.id.toString(),
                    null,
                    null,
                    alternative.text,
                    null,
                    null,
                    selectedAnswer != null && selectedAnswer == alternative.id
                )
                Timber.d("makeSelectableItemList, added item: $item")
                selectableItemList.add(item)
            }
        } ?: throw NullPointerException()

        Timber.d("makeSelectableItemList: Created list: $selectableItemList")
        return selectableItemList
    }
}
