package eu.quamera.pia.ui.main

/** Sets the payment stand-in's answer: paid or, as it answers by default, not paid. Only tests call it. */
fun payByTest(paid: Boolean) {
    PiaActivity.paidByTest = paid
}
