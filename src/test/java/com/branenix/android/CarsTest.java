package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.branenix.android.client.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CarsTest extends RideTestBase {
	private static void type(AddCarActivity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	/** J19: my cars opens add car; the entered car is added to the user's cars. */
	@Test
	public void addedCarGoesToUsersCars() throws Exception {
		signInSam();
		MyCarsActivity cars = start(MyCarsActivity.class);
		assertEquals("My Cars (1)", cars.getSupportActionBar().getTitle());
		shadowOf(cars).clickMenuItem(R.id.action_add_car);
		AddCarActivity add = start(nextStarted(cars, AddCarActivity.class), AddCarActivity.class);

		type(add, R.id.etAddCarMake, "Volvo");
		type(add, R.id.etAddCarModel, "V70");
		type(add, R.id.etAddCarColor, "Black");
		type(add, R.id.etAddCarYear, "2009");
		type(add, R.id.etAddCarPlate, "NFC 909");
		add.findViewById(R.id.bAddCarSave).performClick();
		settle();

		assertTrue(add.isFinishing());
		assertEquals("V70", User.GetCurrentUser().GetCachedCarsList().get(0).GetModel());
		JSONArray ids = server.findUserByFacebookId("fb-sam").getJSONArray("cars");
		assertEquals(1, ids.length());
		JSONObject car = server.state().getJSONObject("cars").getJSONObject(ids.getString(0));
		assertEquals("Volvo V70 Black 2009 NFC 909", car.getString("make") + " " + car.getString("model") + " "
				+ car.getString("color") + " " + car.getString("year") + " " + car.getString("licensePlate"));
	}
}
