/*
 * Screen with one button for trying out a charge calculation. The button opens AddTipDialog. The
 * chosen tip in cents is turned into a dollar string, parsed back to cents in showTip, and added
 * to a fixed total. updateTotal then adds the fees in turn and only logs each step.
 */
package com.branenix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.branenix.android.client.DriveSession;
import com.branenix.android.client.User;

import java.math.BigDecimal;

public class DevActivity extends SobrioActivity implements View.OnClickListener {

	private DriveSession m_currentDriver;
	private User m_currentUser;
	
	private static BigDecimal SOBRIO_VARIABLE_FEE = new BigDecimal(".057");
    private static BigDecimal SOBRIO_FLAT_FEE = new BigDecimal("39");
    private static BigDecimal BALANCED_VARIABLE_FEE = new BigDecimal(".0323");
    private static BigDecimal BALANCED_FLAT_FEE = new BigDecimal("41");
    private static BigDecimal HUNDRED = new BigDecimal("100");
    private static int DECIMALS = 2;
    
    int tip = 0;
	/**
	 * Base amount in cents.
	 */
	int total = 517;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_dev);
		
		Button b = (Button) findViewById(R.id.bExecute);
		b.setOnClickListener(this);
		
		updateTotal(tip);
	}

	@Override
	public void onClick(View v) {
		AddTipDialog addTip = new AddTipDialog(new AddTipDialog.AddTipDialogListener() {
			@Override
			public void UseTip(int cents) {
				// valueOf with scale 2 turns cents into dollars, so 250 becomes "2.50".
				showTip(BigDecimal.valueOf(cents, 2).toString());
			}
		});
		addTip.show(fm, "addTip");
	}
	
	public void showTip(String tipString) {
		tipString = tipString == null ? "0.00" : tipString;
		// A null tip counts as zero. The tip is in dollars and turned into cents, so "2.50" and
		// "2.5" both give 250.
		tip = new BigDecimal(tipString).movePointRight(2).intValue();
		updateTotal(tip);
	}
	
	/**
	 * With no tip: 517 becomes 546.469 after ×1.057, then 585.469 after +39, then 604.3796487
	 * after ×1.0323, then 645.3796487 after +41, and 6.45 after ÷100 and rounding.
	 */
	private void updateTotal(int tip) {

        BigDecimal oTotal = new BigDecimal(String.valueOf(total + tip));

        Log.d("Start total:", oTotal.toString());
        
        oTotal = oTotal.add(oTotal.multiply(SOBRIO_VARIABLE_FEE));

        Log.d("After first: ", oTotal.toString());
        
        oTotal = oTotal.add(SOBRIO_FLAT_FEE);
        
        Log.d("After second: ", oTotal.toString());
        
        // This fee is taken on the amount that already includes the first two fees, so the fees
        // compound.
        oTotal = oTotal.add(oTotal.multiply(BALANCED_VARIABLE_FEE));
        
        Log.d("After third: ", oTotal.toString());
        
        oTotal = oTotal.add(BALANCED_FLAT_FEE);
        
        Log.d("After fourth:", oTotal.toString());
        
        // Dividing by 100 always gives an exact terminating decimal, so this divide without a
        // rounding mode cannot throw.
        oTotal = oTotal.divide(HUNDRED);
        
        Log.d("After divide:", oTotal.toString());
        
        // round to whole cents after the division
        oTotal = oTotal.setScale(DECIMALS, BigDecimal.ROUND_HALF_UP);
        
        Log.d("Current total: ", oTotal.toString());
        
	}

}
