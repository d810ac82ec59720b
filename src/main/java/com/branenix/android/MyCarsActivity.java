package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows the user's cars and an action-bar item that opens AddCarActivity.
 */
public class MyCarsActivity extends ActionBarActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cars);
        setupActionBar();
    }


    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Cars (1)");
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
        // Up closes this screen instead of starting a parent activity.
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            this.finish();
            return false;
        case R.id.action_add_car:
            Intent intent = new Intent(this, AddCarActivity.class);
            this.startActivity(intent);
            break;
        // Unknown items return false without calling the superclass, so the event stays unhandled
        // here.
        default:
            return false;
        }

        return true;
    }
}
