/*
 * Keeps one process-wide set of look-and-feel options (language, fonts, colors, drawables) plus
 * three boolean switches, which callers fill through setters and other code reads back through
 * getters. The static instance is built when the class is initialized, and getInstance returns
 * that same object each time, so a value stored by any setter is seen by every later getter call
 * anywhere in the process. Setters store what they are given without checks or copies, and a later
 * call simply replaces the earlier value. Reference-typed options start as null and the switches
 * start as false.
 */
package eu.quamera.pia;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import eu.quamera.pia.data.model.PiaLanguage;

/**
 * Only a holder: no method here reads one option to derive another, so each getter returns exactly
 * what its matching setter last stored.
 */
public class PiaInterfaceConfiguration {

    /**
     * Created eagerly during class initialization and not reassigned anywhere in this class, so
     * getInstance never returns null and never returns a different object.
     */
    private static PiaInterfaceConfiguration instance = new PiaInterfaceConfiguration();

    // region Fields
    private PiaLanguage piaLanguage;
    /**
     * Font options stay null until set; a getter then returns null, not a default typeface.
     */
    private Typeface labelFont;
    private Typeface fieldFont;
    private Typeface buttonFont;
    private Typeface cardIOButtonTextFont;
    private Typeface cardIOTextFont;
    /**
     * Colors are boxed Integer rather than int so that null can mean unset; an int field could not
     * tell unset apart from 0, which as an ARGB value is fully transparent black.
     */
    private Integer toolbarBackgroundColor;
    private Integer toolbarTitleColor;
    private Integer toolbarActionButtonTextColor;
    private Integer bodyBackgroundColor;
    private Integer labelTextColor;
    private Integer fieldTextColor;
    private Integer fieldBackgroundColor;
    private Integer validFieldBorderColor;
    private Integer errorFieldBorderColor;
    /**
     * Drawables are kept by reference, so any later change made to the passed object is visible to
     * whoever reads it through the getter.
     */
    private Drawable mainButtonBackgroundSelector;
    private Integer buttonTextColor;
    private Integer switchThumbColor;
    private Integer switchOnTrackColor;
    private Integer tokenCardCVCLayoutBackgroundColor;
    private Drawable logoDrawable;
    private Integer cardIOBackgroundColor;
    private Integer cardIOPreviewFrameColor;
    private Integer cardIOTextColor;
    private Integer cardIOButtonTextColor;
    private Drawable cardIOButtonBackgroundSelector;
    /**
     * The three switches default to false and, unlike the other options, can never be null.
     */
    private boolean saveCardSwitchDefault = false;
    private boolean disableCardIO = false;
    private boolean disableSaveCardOption = false;
    // endregion

    // region getInstance
    public static PiaInterfaceConfiguration getInstance() {
        return instance;
    }
    // endregion

    protected PiaInterfaceConfiguration() {}

    // region Getters
    public PiaLanguage getPiaLanguage() {
        return piaLanguage;
    }

    public Typeface getLabelFont() {
        return labelFont;
    }

    public Typeface getFieldFont() {
        return fieldFont;
    }

    public Typeface getButtonFont() {
        return buttonFont;
    }

    public Typeface getCardIOButtonTextFont() {
        return cardIOButtonTextFont;
    }

    public Typeface getCardIOTextFont() {
        return cardIOTextFont;
    }

    /**
     * Color getters return Integer; unboxing a null result into an int, such as int c =
     * getBodyBackgroundColor(), throws NullPointerException, so callers must check for null first.
     */
    public Integer getBodyBackgroundColor() {
        return bodyBackgroundColor;
    }

    public Integer getLabelTextColor() {
        return labelTextColor;
    }

    public Integer getFieldTextColor() {
        return fieldTextColor;
    }

    public Integer getFieldBackgroundColor() {
        return fieldBackgroundColor;
    }

    public Integer getButtonTextColor() {
        return buttonTextColor;
    }

    public Drawable getMainButtonBackgroundSelector() {
        return mainButtonBackgroundSelector;
    }

    public Integer getSwitchThumbColor() {
        return switchThumbColor;
    }

    public Integer getSwitchOnTrackColor() {
        return switchOnTrackColor;
    }

    public Integer getValidFieldBorderColor() {
        return validFieldBorderColor;
    }

    public Integer getErrorFieldBorderColor() {
        return errorFieldBorderColor;
    }

    public Integer getToolbarBackgroundColor() {
        return toolbarBackgroundColor;
    }

    public Integer getToolbarTitleColor() {
        return toolbarTitleColor;
    }

    public Integer getToolbarActionButtonTextColor() {
        return toolbarActionButtonTextColor;
    }

    public Integer getTokenCardCVCLayoutBackgroundColor() {
        return tokenCardCVCLayoutBackgroundColor;
    }

    public Drawable getLogoDrawable() {
        return logoDrawable;
    }

    public Integer getCardIOBackgroundColor() {
        return cardIOBackgroundColor;
    }

    public Integer getCardIOPreviewFrameColor() {
        return cardIOPreviewFrameColor;
    }

    public Integer getCardIOTextColor() {
        return cardIOTextColor;
    }

    public Integer getCardIOButtonTextColor() {
        return cardIOButtonTextColor;
    }

    public Drawable getCardIOButtonBackgroundSelector() {
        return cardIOButtonBackgroundSelector;
    }

    public boolean isSaveCardSwitchDefault() {
        return saveCardSwitchDefault;
    }

    public boolean isDisableCardIO() {
        return disableCardIO;
    }

    public boolean isDisableSaveCardOption() {
        return disableSaveCardOption;
    }
    // endregion

    // region Setters
    public void setPiaLanguage(PiaLanguage piaLanguage) {
        // No @Nullable marker here, yet null is stored like any other value.
        this.piaLanguage = piaLanguage;
    }

    public void setLabelFont(@Nullable Typeface labelFont) {
        this.labelFont = labelFont;
    }

    public void setFieldFont(@Nullable Typeface fieldFont) {
        this.fieldFont = fieldFont;
    }

    public void setButtonFont(@Nullable Typeface buttonFont) {
        this.buttonFont = buttonFont;
    }

    public void setCardIOButtonTextFont(Typeface cardIOButtonTextFont) {
        this.cardIOButtonTextFont = cardIOButtonTextFont;
    }

    public void setCardIOTextFont(Typeface cardIOTextFont) {
        this.cardIOTextFont = cardIOTextFont;
    }

    public void setBodyBackgroundColor(@ColorInt @Nullable Integer bodyBackgroundColor) {
        this.bodyBackgroundColor = bodyBackgroundColor;
    }

    public void setLabelTextColor(@ColorInt @Nullable Integer labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public void setFieldBackgroundColor(Integer fieldBackgroundColor) {
        this.fieldBackgroundColor = fieldBackgroundColor;
    }

    public void setFieldTextColor(@ColorInt @Nullable Integer fieldTextColor) {
        this.fieldTextColor = fieldTextColor;
    }

    /**
     * Stores the same Drawable reference the caller passes in; passing null clears it.
     */
    public void setMainButtonBackgroundSelector(@Nullable Drawable mainButtonBackgroundSelector) {
        this.mainButtonBackgroundSelector = mainButtonBackgroundSelector;
    }

    public void setSwitchThumbColor(@ColorInt @Nullable Integer switchThumbColor) {
        this.switchThumbColor = switchThumbColor;
    }

    public void setSwitchOnTrackColor(@ColorInt @Nullable Integer switchOnTrackColor) {
        this.switchOnTrackColor = switchOnTrackColor;
    }

    public void setButtonTextColor(@ColorInt @Nullable Integer buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public void setValidFieldBorderColor(@ColorInt @Nullable Integer validFieldBorderColor) {
        this.validFieldBorderColor = validFieldBorderColor;
    }

    public void setErrorFieldBorderColor(@ColorInt @Nullable Integer errorFieldBorderColor) {
        this.errorFieldBorderColor = errorFieldBorderColor;
    }

    public void setToolbarBackgroundColor(@ColorInt @Nullable Integer toolbarBackgroundColor) {
        this.toolbarBackgroundColor = toolbarBackgroundColor;
    }

    public void setToolbarTitleColor(@ColorInt @Nullable Integer toolbarTitleColor) {
        this.toolbarTitleColor = toolbarTitleColor;
    }

    public void setToolbarActionButtonTextColor(@ColorInt @Nullable Integer toolbarActionButtonTextColor) {
        this.toolbarActionButtonTextColor = toolbarActionButtonTextColor;
    }

    public void setTokenCardCVCLayoutBackgroundColor(@ColorInt @Nullable Integer tokenCardCVCLayoutBackgroundColor) {
        this.tokenCardCVCLayoutBackgroundColor = tokenCardCVCLayoutBackgroundColor;
    }

    public void setLogoDrawable(@Nullable Drawable logoDrawable) {
        this.logoDrawable = logoDrawable;
    }

    /**
     * The cardIO color setters follow the same rule as the others: a packed ARGB int, or null for
     * unset.
     */
    public void setCardIOBackgroundColor(@ColorInt @Nullable Integer cardIOBackgroundColor) {
        this.cardIOBackgroundColor = cardIOBackgroundColor;
    }

    public void setCardIOPreviewFrameColor(@ColorInt @Nullable Integer cardIOPreviewFrameColor) {
        this.cardIOPreviewFrameColor = cardIOPreviewFrameColor;
    }

    public void setCardIOTextColor(@ColorInt @Nullable Integer cardIOTextColor) {
        this.cardIOTextColor = cardIOTextColor;
    }

    public void setCardIOButtonTextColor(@ColorInt @Nullable Integer cardIOButtonTextColor) {
        this.cardIOButtonTextColor = cardIOButtonTextColor;
    }

    /**
     * Same reference rule as setMainButtonBackgroundSelector: the object itself is kept, not a
     * copy.
     */
    public void setCardIOButtonBackgroundSelector(@Nullable Drawable cardIOButtonBackgroundSelector) {
        this.cardIOButtonBackgroundSelector = cardIOButtonBackgroundSelector;
    }

    /**
     * Overwrites the false default; calling it again with false restores the initial state.
     */
    public void setSaveCardSwitchDefault(boolean saveCardSwitchDefault) {
        this.saveCardSwitchDefault = saveCardSwitchDefault;
    }

    public void setDisableCardIO(boolean disableCardIO) {
        this.disableCardIO = disableCardIO;
    }

    public void setDisableSaveCardOption(boolean disableSaveCardOption) {
        this.disableSaveCardOption = disableSaveCardOption;
    }
    // endregion
}
