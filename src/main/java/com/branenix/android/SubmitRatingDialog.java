/*
 * Shows a thumbs-up or thumbs-down rating dialog with an optional message and reports the outcome
 * to a RatingDialogListener. The two image buttons toggle rateUp and rateDown, keep them from both
 * being true, and swap their drawables to match. Submit with a choice calls SubmitRating with the
 * value and the typed text; Submit with no choice, Cancel, or back goes through cancel to
 * onCancel, which calls CancelRating.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branenix.android.client.Rating;

public class SubmitRatingDialog extends DialogFragment {

    private String m_title = "";
    private ImageButton thumbUp;
    private ImageButton thumbDown;
    /**
     * Both false means no choice yet; the click handlers never set both to true.
     */
    private boolean rateUp = false;
    private boolean rateDown = false;

    private TextView messageBox;

    /**
     * Null in a framework-created copy, so each use checks it first.
     */
    private final RatingDialogListener m_listener;

    public SubmitRatingDialog(String title, RatingDialogListener listener) {
        super();
        m_listener = listener;
        m_title = title;
    }

    /**
     * For the framework, which re-creates a shown dialog from saved state after a rotation or a
     * restart. That copy has lost the caller's title and listener, so it closes itself in onCreate.
     */
    public SubmitRatingDialog() {
        this("", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The layout must contain the two thumb buttons and tvMessage, which are looked up by id
        // just below.
        View rateView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate_driver, null);

        thumbUp = (ImageButton)rateView.findViewById(R.id.ibDRDThumbUp);
        thumbDown = (ImageButton)rateView.findViewById(R.id.ibDRDThumbDown);
        messageBox = (TextView)rateView.findViewById(R.id.tvMessage);

        thumbUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Three states: nothing chosen selects up; down chosen switches to up and clears
                // down; up chosen clears it.
                if (!rateUp && !rateDown) {
                    thumbUp.setBackgroundResource(R.drawable.thumbs_up_selected);
                    rateUp = true;
                }
                else if (rateDown) {
                    thumbUp.setBackgroundResource(R.drawable.thumbs_up_selected);
                    thumbDown.setBackgroundResource(R.drawable.thumbs_down);
                    rateUp = true;
                    rateDown = false;
                }
                else {
                    thumbUp.setBackgroundResource(R.drawable.thumbs_up);
                    rateUp = false;
                }

            }
        });

        thumbDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirrors the thumb-up handler: up chosen switches to down, down chosen clears it,
                // nothing chosen selects down.
                if (rateDown || rateUp) {
                    if (rateUp) {
                        thumbDown.setBackgroundResource(R.drawable.thumbs_down_selected);
                        thumbUp.setBackgroundResource(R.drawable.thumbs_up);
                        rateDown = true;
                        rateUp = false;
                    }
                    else {
                        thumbDown.setBackgroundResource(R.drawable.thumbs_down);
                        rateDown = false;
                    }
                }
                else {
                    thumbDown.setBackgroundResource(R.drawable.thumbs_down_selected);
                    rateDown = true;
                }

            }
        });

        final AlertDialog.Builder rateDialogBuilder = new AlertDialog.Builder(getActivity());
        rateDialogBuilder.setTitle(m_title);
        // Cancelable, so back and an outside touch also reach onCancel and notify the listener.
        rateDialogBuilder.setCancelable(true);
        rateDialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Submitting with nothing chosen counts as a cancel, so the listener gets
                // CancelRating instead of a rating.
                if (!rateDown && !rateUp) {
                    dialog.cancel();
                } else {
                    submitRating();
                }
            }
        });
        rateDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog rateDialog = rateDialogBuilder.create();
        // Zero spacing lets the inflated layout fill the dialog body without padding.
        rateDialog.setView(rateView, 0, 0, 0, 0);
        return rateDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (m_listener != null)
            m_listener.CancelRating();
        super.onCancel(dialog);
    }

    private void submitRating() {
        if (m_listener != null) {
            Rating.RatingValue val;
            // Reached only when one choice is set, so anything not down is up; for example rateUp
            // true and rateDown false gives ThumbsUp.
            if (rateDown)
                val = Rating.RatingValue.ThumbsDown;
            else
                val = Rating.RatingValue.ThumbsUp;

            String message = messageBox.getText().toString();

            m_listener.SubmitRating(val, message);
        }
    }

    public interface RatingDialogListener {
        public void SubmitRating(Rating.RatingValue value, String message);
        public void CancelRating();
    }
}
