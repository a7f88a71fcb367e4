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
 * Dialog fragment which shows the options for attaching a photo.
 *
 */
public class AttachPhotoDialogFragment extends DialogFragment
{
	private static String ERROR_KEY = "dialog.type.error";
	private static String ERROR_MESSAGE = "dialog.errorMessage";
	
	private AttachPhotoDialogListener listener;
	private boolean error;
	private String errorMessage;
	
	/**
	 * Instantiates a new attach photo dialog fragment with default content
	 */
	public static AttachPhotoDialogFragment newInstance()
	{
		return newInstance(false, null);
	}
	
	/**
	 * Instantiates a new attach photo dialog fragment with either standard content
	 * or error content
	 * 
	 * @param error		Whether to show the error content
	 */
	public static AttachPhotoDialogFragment newInstance(boolean error)
	{
		return newInstance(error, null);
	}
	
	/**
	 * Instantiates a new attach photo dialog fragment with either standard content
	 * or error content, and allows you to specify custom error content
	 * 
	 * @param error			Whether to show the error content
	 * @param errorMessage	The error to display, if error is true
	 * 						(If you pass null, the default error message will be used)
	 */
	public static AttachPhotoDialogFragment newInstance(boolean error, String errorMessage)
	{
		AttachPhotoDialogFragment dialog = new AttachPhotoDialogFragment();
		Bundle args = new Bundle(1);
		args.putBoolean(ERROR_KEY, error);
		// The message is stored only in error mode. A message passed with error false is dropped,
		// and the dialog falls back to the default error text.
		if (error && errorMessage != null)
			args.putString(ERROR_MESSAGE, errorMessage);
		dialog.setArguments(args);
		return dialog;
	}
	
	
	/* Implement necessary methods */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		/* Verify that the host activity implements the required callback interface */
		try
		{
			/* Keep the AttachPhotoDialogListener so we can send events to the host */
			this.listener = (AttachPhotoDialogListener) activity;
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
	public interface AttachPhotoDialogListener {
        public void takePhotoWithCamera();
        public void attachPhotoFromGallery();
    }
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		/* Retrieve arguments */
		Bundle arguments = getArguments();
		// Without arguments, error stays false and the camera/gallery list is shown.
		if (arguments != null)
		{
			this.error = arguments.getBoolean(ERROR_KEY);
			this.errorMessage = arguments.getString(ERROR_MESSAGE);
			// A null message, either none given or not in error mode, is replaced by the default
			// attach-photo error text.
			if (this.errorMessage == null)
				this.errorMessage = this.getString(R.string.txt_error_attach_photo);
		}
			
		
		/* Use the Builder class to construct the dialog */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		
		/* Error scenario */
		if (this.error)
		{
			builder.setMessage(this.errorMessage);
			
			builder.setNegativeButton(this.getString(R.string.dialog_claimchallenge_button_cancel), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // cancel() rather than dismiss(), so the dialog's cancel handling runs just
	            	   // as it does for a back press or outside touch.
	            	   dialog.cancel();
	               }
			});
				
			// In error mode only the gallery is offered. The camera option exists only in the
			// non-error item list.
			builder.setPositiveButton(this.getString(R.string.dialog_claimchallenge_button_choosefromgallery), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   listener.attachPhotoFromGallery();
	               }
			});	
			
		}
		else
		{
			builder.setTitle(this.getString(R.string.txt_claimchallenge_attach_from));

			String[] items = {this.getString(R.string.txt_claimchallenge_attach_camera),
					  		  this.getString(R.string.txt_claimchallenge_attach_gallery)};

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						// These indices follow the order of items: 0 is camera and 1 is gallery.
						// Reordering the array means updating these cases.
						case 0:
							listener.takePhotoWithCamera();
							break;
						case 1:
							listener.attachPhotoFromGallery();
							break;
					}
				}
			});
		}
		
		/* Create the AlertDialog object and return it */
		return builder.create();
	}
}
