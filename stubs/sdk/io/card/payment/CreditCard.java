// Stand-in for card.io's CreditCard: the card a scan or manual entry gives back (month and year 0
// when no expiry was given; cvv and zip null when not given).
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
	public String cardNumber;
	public int expiryMonth;
	public int expiryYear;
	public String cvv;
	public String zip;

	public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String zip) {
		this.cardNumber = cardNumber;
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.cvv = cvv;
		this.zip = zip;
	}

	/** Every digit but the last four shown as a bullet. */
	public String getRedactedCardNumber() {
		int shown = Math.min(4, cardNumber.length());
		StringBuilder redacted = new StringBuilder();
		for (int i = shown; i < cardNumber.length(); i++) {
			redacted.append('\u2022');
		}
		return redacted.append(cardNumber.substring(cardNumber.length() - shown)).toString();
	}

	/** A month 1..12 of a year whose end of month is not yet past. */
	public boolean isExpiryValid() {
		if (expiryMonth < 1 || expiryMonth > 12) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
		return expiryYear * 12 + expiryMonth >= thisMonth;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNumber);
		dest.writeInt(expiryMonth);
		dest.writeInt(expiryYear);
		dest.writeString(cvv);
		dest.writeString(zip);
	}

	public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel source) {
			return new CreditCard(source.readString(), source.readInt(), source.readInt(), source.readString(),
					source.readString());
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};
}
