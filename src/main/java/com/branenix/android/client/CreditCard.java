package com.branenix.android.client;

import org.json.JSONObject;

public class CreditCard extends SobrioDomainObject
{

    static final String CARD_NUMBER = "card_number";

    static final String CARD_EXPIRATIONYEAR = "expiration_year";

    static final String CARD_EXPIRATIONMONTH = "expiration_month";

    static final String CARD_SECURITYCODE = "security_code";

    static final String CARD_LASTFOUR = "last_four";

    static final String CARD_BRAND = "brand";

    static final String CARD_ISVALID = "is_valid";

    CreditCard()
    {
    }

    /**
     * This builds a card from entered values only. Last four, brand and validity are left unset.
     * All values stay strings, so a month "07" keeps its leading zero.
     */
    public static CreditCard CreateNewCard(String cardNumber, String expirationYear, String expirationMonth,
            String securityCode)
    {
        CreditCard newCard = new CreditCard();
        newCard.SetCardNumber(cardNumber);
        newCard.SetExpirationYear(expirationYear);
        newCard.SetExpirationMonth(expirationMonth);
        newCard.SetSecurityCode(securityCode);

        return newCard;
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateCardData(this.GetInternalData());
    }

    /**
     * Gets the card number for this credit card.
     * 
     * @return The card number for this card.
     */
    public String GetCardNumber()
    {
        return this.optStringField(CARD_NUMBER);
    }

    /**
     * Sets the card number that is associated with this credit card.
     * 
     * @param cardNumber The credit card number
     */
    public synchronized void SetCardNumber(String cardNumber)
    {
        // Card number, expiry and security code have public setters, while the validity setter is
        // protected.
        this.putFieldName(CARD_NUMBER, cardNumber);
    }

    /**
     * Gets the expiration year of this credit card.
     * 
     * @return The expiration year of this credit card.
     */
    public String GetExpirationYear()
    {
        return this.optStringField(CARD_EXPIRATIONYEAR);
    }

    /**
     * Sets the expiration year of this credit card.
     * 
     * @param year The expiration year of this credit card.
     */
    public synchronized void SetExpirationYear(String year)
    {
        this.putFieldName(CARD_EXPIRATIONYEAR, year);
    }

    /**
     * Gets the expiration month of this credit card.
     * 
     * @return The expiration month of this credit card.
     */
    public String GetExpirationMonth()
    {
        return this.optStringField(CARD_EXPIRATIONMONTH);
    }

    /**
     * Sets the expiration month of this credit card.
     * 
     * @param month The expiration month of the card.
     */
    public synchronized void SetExpirationMonth(String month)
    {
        this.putFieldName(CARD_EXPIRATIONMONTH, month);
    }

    /**
     * Gets the security code of this credit card.
     * 
     * @return The security code of this credit card.
     */
    public String GetSecurityCode()
    {
        return this.optStringField(CARD_SECURITYCODE);
    }

    /**
     * Sets the security code of this credit card.
     * 
     * @param code The security code of the card.
     */
    public synchronized void SetSecurityCode(String code)
    {
        this.putFieldName(CARD_SECURITYCODE, code);
    }

    /**
     * Gets the last four digits of the credit cards number.
     * 
     * @return The last four digits of the credit cards number.
     */
    public String GetLastFour()
    {
        return this.optStringField(CARD_LASTFOUR);
    }

    /**
     * Sets the last four digits of the credit card number.
     * 
     * @param lastFour The last four digits of the credit card number.
     */
    public synchronized void SetLastFour(String lastFour)
    {
        this.putFieldName(CARD_LASTFOUR, lastFour);
    }

    /**
     * Gets the brand of this credit card.
     * 
     * @return Gets the brand of this credit card.
     */
    public String GetBrand()
    {
        return this.optStringField(CARD_BRAND);
    }

    /**
     * Sets the brand of this credit card.
     * 
     * @param brand The brand of the card.
     */
    public synchronized void SetBrand(String brand)
    {
        this.putFieldName(CARD_BRAND, brand);
    }

    /**
     * Whether this card is valid and can still be used.
     * 
     * @return Whether this card is valid.
     */
    public boolean IsValid()
    {
        return this.getBoolField(CARD_ISVALID);
    }

    /**
     * Sets whether the card is valid.
     * 
     * @param isValid Whether the card is valid.
     */
    protected synchronized void SetIsValid(boolean isValid)
    {
        this.putFieldName(CARD_ISVALID, isValid);
    }

    /**
     * Apart from the null check, this applies only the common domain checks. No card field is
     * required, so a card can be complete without a number or expiry.
     */
    static boolean validateCardData(JSONObject data)
    {
        return data != null && validateDomainData(data);
    }
}
