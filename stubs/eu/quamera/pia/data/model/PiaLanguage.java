// A plain stand-in for the payment SDK's part (not a payment service): the payment screens'
// language, which the app never sets.
package eu.quamera.pia.data.model;

public enum PiaLanguage {
}
