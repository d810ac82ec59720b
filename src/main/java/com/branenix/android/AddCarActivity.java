/*
 * Collects a car's make, model, colour, year and plate from five text fields. On the save button
 * it builds a Car and asks the current User to add it. The call is asynchronous: a loading dialog
 * shows before it and is dismissed in the listener. On success the listener closes the screen; on
 * failure it passes the tagged exception to HandleError and leaves the screen open with the fields
 * still filled.
 */
package com.branenix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branenix.android.client.Car;
import com.branenix.android.client.IAddNewCarListener;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

/**
 * Adds a car to the current user's cars and closes.
 */
public class AddCarActivity extends SobrioActivity implements View.OnClickListener {

	private static final String TAG = "Sobrio Add Car Activity";

	private EditText make;
	private EditText model;
	private EditText color;
	private EditText year;
	private EditText licensePlate;
	private Button save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car);

		make = (EditText) findViewById(R.id.etAddCarMake);
		model = (EditText) findViewById(R.id.etAddCarModel);
		color = (EditText) findViewById(R.id.etAddCarColor);
		year = (EditText) findViewById(R.id.etAddCarYear);
		licensePlate = (EditText) findViewById(R.id.etAddCarPlate);
		save = (Button) findViewById(R.id.bAddCarSave);
		// The activity is the click listener, and only this button is registered, so onClick
		// serves only the save action.
		save.setOnClickListener(this);

		setupActionBar();
	}

	@Override
	public void onClick(View v) {
		// All five fields go through as the typed strings, the year included; this method does no
		// emptiness or number check of its own.
		Car car = Car.CreateNewCar(make.getText().toString(), model.getText().toString(),
				color.getText().toString(), year.getText().toString(), licensePlate.getText().toString());

		ShowLoadingDialog("Adding your car...");
		User.GetCurrentUser().AddNewCar(car, new IAddNewCarListener() {
			@Override
			public void AddNewCarComplete(Car car, User user, SobrioException e) {
				// The dialog is dismissed before either branch, so it is closed whether the
				// request succeeded or failed.
				DismissLoadingDialog();
				if (e == null) {
					finish();
				} else {
					HandleError(e.SetTag("add car"));
				}
			}
		});
	}

	@Override
	String getTag() {
		return TAG;
	}

	private void setupActionBar() {
		actionBar.setTitle("Add Car");
	}
}
