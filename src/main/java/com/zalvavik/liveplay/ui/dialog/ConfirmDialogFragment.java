package com.zalvavik.liveplay.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.ui.exception.UIException;

/**
 * Simple yes/no dialog fragment that asks a question specified on initialize, and allows the caller
 * to delegate the "yes" click to a parent
 *
 */
public class ConfirmDialogFragment extends DialogFragment
{
	private static String QUESTION = "dialog.message";
	private static String DIALOG_ID = "dialog.id";
	
	public static int DEFAULT_DIALOG_ID = 0;
	
	private String question;
	private int dialogId;
	
	private ConfirmDialogListener listener;
	
	/**
	 * Instantiates a new confirm dialog with the given question and the default dialog ID
	 * 
	 * @param question	The question to ask. If you pass null, a default question will be asked
	 */
	public static ConfirmDialogFragment newInstance(String question)
	{
		return newInstance(question, DEFAULT_DIALOG_ID);
	}
	
	/**
	 * Instantiates a new confirm dialog with the given question and the given dialog ID
	 * (the dialog ID will be used to identify the dialog and is passed back to the parent along
	 * with the user's response).
	 * 
	 * @param question	The question to ask. If you pass null, a default question will be asked
	 * @param dialogId	An identifier for the dialog
	 */
	public static ConfirmDialogFragment newInstance(String question, int dialogId)
	{
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(QUESTION, question);
		// The ID is stored only when it differs from the default. onCreateDialog reads it with
		// DEFAULT_DIALOG_ID as the fallback, so an omitted key still yields the same value.
		if (dialogId != DEFAULT_DIALOG_ID)
			args.putInt(DIALOG_ID, dialogId);
		dialog.setArguments(args);
		return dialog;
	}
	
	
	/* There are two valid places to get a listener from. onAttach takes the host activity,
	   while onCreateDialog uses the target fragment instead, if there is one and it is a listener. */
	
	/* Implement necessary methods */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		/* Verify that the host activity implements the required callback interface */
		try
		{
			/* Keep the ConfirmDialogListener so we can send events to the host */
			this.listener = (ConfirmDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			/* The activity doesn't implement the interface, report the exception */
			App.resolveException(new UIException(
					this.getClass() + ": Error while attaching to parent", e));
		}
	}
	
	/* The activity that creates an instance of this dialog fragment must
     * implement interface in order to receive event callbacks. */
	public interface ConfirmDialogListener {
        public void dialogConfirm(int dialogId);
    }
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		/* Retrieve arguments */
		Bundle arguments = this.getArguments();
		// Without arguments, question stays null and dialogId stays at the field default of 0.
		if (arguments != null)
		{
			this.question = arguments.getString(QUESTION);
			// A null question is replaced by the default confirmation text.
			if (this.question == null)
				this.question = this.getString(R.string.txt_confirm_default);
			this.dialogId = arguments.getInt(DIALOG_ID, DEFAULT_DIALOG_ID);
		}
		
		/* Check if parent fragment is set and can be used as a listener */
		try
		{
			/* Keep the ConfirmDialogListener so we can send events to the host */
			if (getTargetFragment() != null)
				this.listener = ((ConfirmDialogListener) getTargetFragment());
		}
		catch (ClassCastException e)
		{
			/* Target fragment is not a listener, keep the current one */
		}
		
		return new AlertDialog.Builder(getActivity())
		    .setCancelable(true)
		    .setMessage(this.question)
		    .setNegativeButton(this.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
			    }
		    })
		    .setPositiveButton(this.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	// With no listener from the activity or the target fragment, confirming only
		        	// closes the dialog.
		        	if (listener != null)
		        		listener.dialogConfirm(dialogId);
		        }
		    })
		    .create();
	}
	
}
