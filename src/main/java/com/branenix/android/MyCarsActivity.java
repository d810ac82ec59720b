/*
 * Shows the current user's cars as one text line each and links to the add-car screen. onCreate
 * binds an empty string adapter to the list. onResume asks the current user to refresh its cached
 * car list and, on success, rebuilds the adapter's lines and writes the car count into the title.
 */
package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.branenix.android.client.Car;
import com.branenix.android.client.IGetCarsListener;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.util.List;

public class MyCarsActivity extends ActionBarActivity {

    private static final String TAG = "Sobrio My Cars Activity";

    /**
     * One display string per car: color, make, model and licence plate separated by spaces.
     */
    private ArrayAdapter<String> m_carsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cars);
        m_carsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.lvMyCars)).setAdapter(m_carsAdapter);
        setupActionBar();
    }

    /**
     * The cars are fetched each time the screen shows, so a car added in AddCarActivity is listed
     * on return. A failed fetch leaves the list as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        User.GetCurrentUser().RefreshCachedCarsList(new IGetCarsListener() {
            @Override
            public void GetCarsComplete(List<Car> cars, User user, SobrioException exception) {
                if (exception != null) {
                    Log.e(TAG, "Error fetching cars.", exception);
                    return;
                }
                // Cleared first so that repeated resumes replace the lines instead of appending to
                // them.
                m_carsAdapter.clear();
                for (Car car : cars) {
                    m_carsAdapter.add(car.GetColor() + " " + car.GetMake() + " " + car.GetModel() + " " + car.GetLicensePlate());
                }
                // Example: two cars fetched give the title "My Cars (2)".
                getSupportActionBar().setTitle("My Cars (" + cars.size() + ")");
            }
        });
    }


    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows zero until the first fetch in onResume completes.
        getSupportActionBar().setTitle("My Cars (0)");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionmenu_my_cars, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            this.finish();
            // Returns false after finishing, so the item is reported as unhandled.
            return false;
        case R.id.action_add_car:
            Intent intent = new Intent(this, AddCarActivity.class);
            this.startActivity(intent);
            break;
        default:
            // Items not handled here return false.
            return false;
        }

        return true;
    }
}
