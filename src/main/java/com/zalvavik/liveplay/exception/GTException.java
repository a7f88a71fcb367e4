package com.zalvavik.liveplay.exception;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.util.ExceptionUtil;
import com.zalvavik.liveplay.util.LogUtil;

/**
 * Base class for all Zalvavik Exceptions, serves as an
 * indirect bridge between the application and the errored module. This provides
 * flexibility to generate a custom output for each excepted event.
 *
 */
public abstract class GTException extends Exception {
	private boolean silent; // flag for whether to skip the toast when this exception is resolved
	private boolean shouldSendErrorReport; // flag for whether to send an error report when this exception is resolved
	private boolean shouldSurface; // flag for whether to include this exception's own message in the output
	private boolean noDetail; // flag for whether to drop the detail message in user-friendly output
				
	// Lock object for synchronization
	private static final Object lock = new Object();	
	
	// Stores the behavior to adopt when resolving this Exception
	private ExceptionBehavior behavior;
	
	/**************************** Constructors ***************************/
	public GTException() {
		super();
		// initializeFlags() is abstract and runs here, during construction, so a subclass's
		// instance fields are not yet initialized when it executes. Only constants and static
		// values are usable there.
		initialize();
	}

	public GTException(String detailMessage) {
		super(detailMessage);
		initialize();
	}
	
	public GTException(Throwable throwable) {
		// An empty detail message makes getFullMessage drop the " - detail" part. Output then
		// comes from the type message and the cause only, not from the throwable's toString() that
		// Exception(Throwable) would use.
		super("", throwable);
		initialize();
	}

	public GTException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		initialize();
	}
	
	/**
	 * Common default initialization work to be performed upon construction
	 */
	private void initialize() {
		// The behavior must be assigned before initializeFlags(), because switchBehavior() relies
		// on that method to reset everything later.
		behavior = new UserFriendlyExceptionBehavior();
		initializeFlags();
	}

	
	
	
	
	/***************************** Behavior *******************************/
	
	/**
	 * Allows a switch of the runnable used to handle this exception when 
	 * "resolve()" is called. This lets the same exception type output differently
	 * depending on the circumstances
	 * <br>
	 * <u>Note:<u/>
	 * Reverts all flag values back to defaults defined by 
	 * the derivative class concerned
	 *  
	 * @param behavior	new runnable to run
	 */
	public void switchBehavior(ExceptionBehavior behavior) {
		this.behavior = behavior;
		// Any silence(), report(), surface() or hideDetail() applied before the switch is lost.
		// Chain those calls after switching.
		initializeFlags();
	}
	
	
	
	
	
	/***************************** Event Flags *******************************/
	
	/**
	 * silences the current exception's output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().silence();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.silence();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException silence() {
		silent = true;
		return this;
	}
	
	/**
	 * makes noise after silencing the current exception's output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().makeNoise();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.makeNoise();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException makeNoise() {
		silent = false;
		return this;
	}
	
	
	
	/**
	 * marks a report to be sent after this exception is output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().report();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.report();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException report() {
		shouldSendErrorReport = true;
		return this;
	}
	
	/**
	 * belays a previous report marking for this exception 
	 * after this exception is output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().belayReport();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.belayReport();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException belayReport() {
		shouldSendErrorReport = false;
		return this;
	}
	
	
	
	/**
	 * marks this exception's detail to be brought back 
	 * to the surface and output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().surface();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.surface();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException surface() {
		shouldSurface = true;
		return this;
	}
	
	/**
	 * marks this exception's detail as to be submerged  
	 * and removed from the output
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().submerge();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.submerge();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException submerge() {
		shouldSurface = false;
		return this;
	}
	
	
	
	/**
	 * hides details and leaves just the message defined by the 
	 * exception type for the user to see
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().hideDetail();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.hideDetail();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException hideDetail() {
		noDetail = true;
		return this;
	}
	
	/**
	 * makes details available to be shown along with the type 
	 * message of the exception
	 * and returns itself for easier chaining off 
	 * constructor
	 * <br>
	 * <u><i>Usage:<i/></u>
	 * <b>throw new GTException().showDetail();</b>
	 * <br>
	 * <i>instead of</i>
	 * <br>
	 * <b>GTException ex = new GTException();<br>
	 * ex.showDetail();<br>
	 * throw ex;</b>
	 * 
	 * @return	self (GTException)
	 */
	public GTException showDetail() {
		noDetail = false;
		return this;
	}
	
	
	
	/**
	 * explicit setter for the flag meant to indicate whether running
	 * this exception's "resolve()" method will skip showing a toast
	 * 
	 * @param silent	true to skip the toast, false to show it
	 */
	protected void setSilent(boolean silent) {
		this.silent = silent;
	}
	
	/**
	 * explicit setter for the flag meant to indicate whether running
	 * this exception's "resolve()" method will lead to an error report
	 * being sent afterwards or not
	 * 
	 * @param shouldSendErrorReport	true to send a report, false otherwise
	 */
	protected void setShouldSendErrorReport(boolean shouldSendErrorReport) {
		this.shouldSendErrorReport = shouldSendErrorReport;
	}
	
	/**
	 * explicit setter for the flag meant to indicate whether this
	 * exception's own message is included in the output
	 * 
	 * @param shouldSurface	true to include this exception's message, false to leave only the cause's
	 */
	protected void setShouldSurface(boolean shouldSurface) {
		this.shouldSurface = shouldSurface;
	}
	
	/**
	 * explicit setter for the flag meant to indicate whether the
	 * detail message is dropped from user-friendly output
	 * 
	 * @param noDetail	true to drop the detail message, false to keep it
	 */
	protected void setNoDetail(boolean noDetail) {
		this.noDetail = noDetail;
	}
	
	/**
	 * Generates & returns a customized exception message for this exception 
	 * depending on the exception behavior currently adopted.
	 */
	@Override
	public String getMessage() {
		// toString() and printStackTrace() also go through this, so they show the behavior-built
		// text rather than the raw detail.
		return getFullMessage(super.getMessage());
	}
	
	/**
	 * Passes the given detail message to the currently adopted ExceptionBehavior
	 * to generate & return its custom output message.
	 *  
	 * @param message	the detail message of this exception
	 * 
	 * @return	the full message built by the current behavior
	 */
	protected String getFullMessage(String message) {
		return behavior.getFullMessage(message);
	}
	
	/**
	 * Runs the current behavior on a new thread to output this exception
	 */
	public void resolve() {
		// Each call starts a separate thread, so resolving the same exception twice outputs it
		// twice.
		new Thread(behavior).start();
	}
	
	
	
	
	/***************************** Behaviors ****************************/
	
	
	/**
	 * Defines how a GTException's message is built and how it is output
	 * to the user when resolved.
	 *
	 */
	private abstract class ExceptionBehavior implements Runnable {
		/**
		 * This is an inner, non-static class. It reads the enclosing exception's flags when it
		 * runs, not when it is created.
		 */
		private boolean surfaceAll;
		private boolean userFriendly;

		/**
		 * Sets this behavior's flag defaults to the desired values 
		 * at behavior construction time.
		 * 
		 * @param surfaceAll	defines whether to include the class and message
		 * 		of a non-GTException cause in the output message string
		 * @param userFriendly	defines whether to use 
		 * 		the derivative class's "getUserFriendlyMessage()" or "getTypeMessage()" 
		 */
		protected void setFlags(boolean surfaceAll, boolean userFriendly) {
			this.surfaceAll = surfaceAll;
			this.userFriendly = userFriendly;
		}
		
		/**
		 * Builds the full message out of the type message, the given detail
		 * message and the cause's message, according to the behavior's
		 * and the exception's flags.
		 * 
		 * @param message	the detail message
		 * @return	the full message
		 */
		protected final String getFullMessage(String message) {
			String causeMessage = surfaceCause(surfaceAll);
			
			// && binds tighter than ||, so noDetail only drops the detail in user-friendly mode. A
			// null or empty detail is dropped in both modes.
			String detailMessage = 
						(userFriendly && noDetail || 
								message == null || message.equals("")) ? "" : " - " + message;
			String currMessage = userFriendly ? 
						getUserFriendlyMessage() : getTypeMessage();
				
			// Example with type message "T", detail "d" and cause message "c": user-friendly gives
			// "T - d c", debug gives "T - d >c". With shouldSurface false only " c" or " >c"
			// remains, with its leading space.
			return	
					(shouldSurface ? currMessage + detailMessage : "") +
					(causeMessage == null || causeMessage.equals("") ? "" : 
						(" " + (userFriendly ? "" : ">") + causeMessage));
		}
		
		/**
		 * Sends an error report for the exception.
		 */
		protected final void sendErrorReport() {
			//TODO: implement self.
		}
		
		/**
		 * Shows the given message as a long toast on the main thread.
		 * 
		 * @param message
		 */
		protected final void showToast(final String message) {
			final Context uiContext = App.getContext();
			
			// resolve() runs behaviors on a background thread. The toast is posted to the main
			// looper because it must be shown on the UI thread.
			new Handler(uiContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					App.toastMsg(message, Toast.LENGTH_LONG);
				}
			});
		}
		
		/**
		 * Retrieves the message of the exception that caused the current exception.
		 * 
		 * @param surfaceException	true to use the class and message of a non-GTException cause
		 * 
		 * @return	the cause's message, or an empty string
		 */
		protected final String surfaceCause(boolean surfaceException) {
			Throwable cause = getCause();
			
			if (cause == null)
				return "";
			
			// A GTException cause builds its message through its own behavior and flags, so
			// chained causes nest recursively.
			String causeMessage = cause.getMessage();
			
			if (!(cause instanceof GTException)) {
				// When surfaceException is true, this result is replaced by the cause's class and
				// raw message. Class.toString() adds a "class " prefix, e.g. "class
				// java.io.IOException: timeout".
				causeMessage = ExceptionUtil.checkNotableExternalCause(cause);
				
				if (surfaceException)
					causeMessage = cause.getClass() + ": " + 
									cause.getMessage();
				else
					causeMessage = causeMessage == null ?
							"" : causeMessage;
			}
			
			return causeMessage;
		}
	} // end ExceptionBehavior definition
	
	public class UserFriendlyExceptionBehavior extends ExceptionBehavior {
		public UserFriendlyExceptionBehavior() {
			super();
			setFlags(false, true);
		}

		@Override
		public void run() {
			// The lock is static and shared by every GTException, so only one behavior runs at a
			// time app-wide. This keeps one exception's toast, log and report together.
			synchronized (lock) {
				String message = getMessage();
				
				if (!silent)
					showToast(message);
				
				// The log is written even when the exception is silent.
				LogUtil.log(GTException.this.getClass().getName(), message);
				
				if (shouldSendErrorReport)
					sendErrorReport();
			}
		}
	} // ---end UserFriendlyExceptionBehavior definition
	
	/**
	 * Verbose behavior for debugging: prints the stack trace and
	 * toasts the exception class along with its full message.
	 */
	public class DebugExceptionBehavior extends ExceptionBehavior {
		/**
		 * Surfaces all causes and uses the type messages.
		 */
		public DebugExceptionBehavior() {
			super();
			setFlags(true, false);
		}

		/**
		 * Shows a verbose error  
		 */
		@Override
		public void run() {
			synchronized (lock) {
				// Class.toString() prefixes "class ", so the output begins "class
				// com.zalvavik...".
				final String output = GTException.this.getClass() + ": " + getMessage();
				printStackTrace();
				
				showToast(output);
			}
		}
	} // ---end DebugExceptionBehavior definition
	
	
	
	/***************************** Abstractions ****************************/
	
	/**
	 * Is called upon construction and behavior switch,
	 * and sets the default resolve() flags
	 */
	public abstract void initializeFlags();
	
	/**
	 * @return	String representing the message assigned to this Exception type
	 */
	public abstract String getUserFriendlyMessage();
	
	/**
	 * @return	String representing the message assigned to this Exception type meant for output when not in user-friendly settings
	 */
	public abstract String getTypeMessage();
	
	
	/******************************** Static ******************************/
	
	/**
	 * GTException self-wrap function for common use cases;
	 * this is simply more readable than <b>new GTWrapperException(Throwable)</b>
	 * 
	 * @param ex	the exception to wrap
	 * 
	 * @return	the exception itself if it is a GTException, a GTWrapperException around it otherwise
	 */
	public static GTException wrapException(Exception ex) {
		// A null description makes the wrapper use the cause-only constructor.
		return GTException.wrapException(ex, null);
	}
	
	/**
	 * GTException self-wrap function with an optional description used
	 * as the wrapper's detail message.
	 * 
	 * @param ex			the exception to wrap
	 * @param description	the detail message of the wrapper, or null
	 * 
	 * @return	the exception itself if it is a GTException, a GTWrapperException around it otherwise
	 */
	public static GTException wrapException(Exception ex, String description) {
		// An existing GTException is returned unchanged, keeping its own flags and behavior, and
		// the description is ignored.
		return 
				((ex instanceof GTException) ?
						(GTException) ex :
						(description != null ?
								new GTWrapperException(description, ex) :
								new GTWrapperException(ex)));
	}

}
