/*
 * Checks the My Cars flow end to end. Cars are entered through AddCarActivity, opened from My
 * Cars' menu. The stub server then holds them under the user's car ids, and after resuming, My
 * Cars shows the count in its title and lists each car.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CarsTest extends RideTestBase {
	/**
	 * Types text into one AddCarActivity field, looked up by view id.
	 */
	private static void type(AddCarActivity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	/** Opens add car from my cars and saves the car. */
	private void addCar(MyCarsActivity cars, String make, String model, String color, String year, String plate) {
		// Opens AddCarActivity from the menu, fills all five fields, saves, and requires the add
		// screen to finish. A save that stays open fails the test here.
		shadowOf(cars).clickMenuItem(R.id.action_add_car);
		AddCarActivity add = start(nextStarted(cars, AddCarActivity.class), AddCarActivity.class);
		type(add, R.id.etAddCarMake, make);
		type(add, R.id.etAddCarModel, model);
		type(add, R.id.etAddCarColor, color);
		type(add, R.id.etAddCarYear, year);
		type(add, R.id.etAddCarPlate, plate);
		add.findViewById(R.id.bAddCarSave).performClick();
		settle();
		assertTrue(add.isFinishing());
	}

	/** My cars lists the user's cars under their count; cars entered in add car go to the user's cars and are listed on return. */
	@Test
	public void addedCarsGoToUsersCarsAndAreListed() throws Exception {
		signInSam();
		// setup() takes My Cars through create and resume. The empty title "(0)" is read after
		// settle().
		ActivityController<MyCarsActivity> controller = Robolectric.buildActivity(MyCarsActivity.class).setup();
		settle();
		MyCarsActivity cars = controller.get();
		assertEquals("My Cars (0)", cars.getSupportActionBar().getTitle());
		// My Cars is paused while the add screens run and resumed afterwards. The new count and
		// list must appear on resume.
		controller.pause();
		addCar(cars, "Volvo", "V70", "Black", "2009", "NFC 909");
		addCar(cars, "Saab", "900", "Red", "1994", "NFC 910");
		controller.resume();
		settle();

		assertEquals("My Cars (2)", cars.getSupportActionBar().getTitle());
		ListView list = (ListView) cars.findViewById(R.id.lvMyCars);
		// List rows read color, make, model and plate, in the order the cars were added.
		assertEquals("Black Volvo V70 NFC 909", list.getAdapter().getItem(0));
		assertEquals("Red Saab 900 NFC 910", list.getAdapter().getItem(1));
		JSONArray ids = server.findUserByFacebookId("fb-sam").getJSONArray("cars");
		assertEquals(2, ids.length());
		// The user's first car id must point to the Volvo, stored with all five fields as typed,
		// including year and licensePlate.
		JSONObject car = server.state().getJSONObject("cars").getJSONObject(ids.getString(0));
		assertEquals("Volvo V70 Black 2009 NFC 909", car.getString("make") + " " + car.getString("model") + " "
				+ car.getString("color") + " " + car.getString("year") + " " + car.getString("licensePlate"));
	}
}
