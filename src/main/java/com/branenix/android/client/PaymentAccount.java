/*
 * Holds the account's JSON data plus a cached list of parsed credit cards kept in step with it.
 * SetInternalData re-parses the cards field into the cache whenever new data carries that field.
 * ReplaceCreditCards goes the other way: it rewrites the cache and stores the new cards' ids back
 * in the cards field. The cache list is guarded by its own lock and the JSON fields by the
 * object's lock.
 */
package com.branenix.android.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The current user's payment account and its credit cards.
 */
public class PaymentAccount extends SobrioDomainObject
{
    static final String PAYMENT_CARDS = "cards";

    /**
     * Final and refilled in place, so lists handed out by GetCards and ReplaceCreditCards are the
     * same object and see later changes.
     */
    private final List<CreditCard> m_cachedCards = new ArrayList<CreditCard>();

    PaymentAccount()
    {
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validatePaymentAccountData(this.GetInternalData());
    }

    /**
     * This returns the live list, not a copy. SetInternalData and ReplaceCreditCards refill it
     * while holding this same lock.
     */
    public List<CreditCard> GetCards()
    {
        synchronized (m_cachedCards)
        {
            return m_cachedCards;
        }
    }

    /**
     * This rewrites the cached cards and the cards id field together. The returned value is the
     * live cached list.
     */
    List<CreditCard> ReplaceCreditCards(List<CreditCard> cards)
    {
        List<String> cardIds;
        synchronized (m_cachedCards)
        {
            m_cachedCards.clear();
            cardIds = new ArrayList<String>();
            // An empty list clears the cache and stores an empty id array, which still passes
            // validatePaymentAccountData because only the key's presence is checked.
            for (CreditCard c : cards)
            {
                cardIds.add(c.GetObjectId());
                m_cachedCards.add(c);
            }
        }

        // The list lock is released before the object lock is taken, so the two locks are never
        // held together and no order between them is needed.
        synchronized (this)
        {
            putFieldName(PAYMENT_CARDS, cardIds);
        }

        return m_cachedCards;
    }

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        // The base data is stored first, so the getJSONArrayField call below reads the cards array
        // from the new data.
        super.SetInternalData(data);

        // A missing cards field keeps the earlier cards.
        if (hasNonNullField(data, PAYMENT_CARDS))
        {
            List<CreditCard> cards = parseJSONDomainObjectsArray(this.getJSONArrayField(PAYMENT_CARDS),
                    CreditCard.class, true);
            synchronized (m_cachedCards)
            {
                m_cachedCards.clear();
                m_cachedCards.addAll(cards);
            }
        }
    }

    /**
     * The cards key is required; an account without cards holds an empty array.
     */
    static boolean validatePaymentAccountData(JSONObject data)
    {
        return validateDomainData(data) && data.has(PAYMENT_CARDS);
    }
}
