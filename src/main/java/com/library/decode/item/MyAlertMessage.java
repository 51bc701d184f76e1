/*
 * Builds and shows Android AlertDialogs from a title, a message string or custom View, and up to
 * three buttons. The full-argument overloads create a builder and always set the positive button.
 * They add the negative and neutral buttons only when those listeners are non-null, then show the
 * dialog and stop touches outside it from dismissing it. The shorter overloads fill in defaults
 * and delegate to them: the R.string.confirm label, the no-op listener nothing, and 0 for labels
 * that will not be read. Each shown dialog is stored in alg, overwriting the previous one, and the
 * overloads with an AlertDialog return type hand that field back.
 */
package com.library.decode.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.library.decode.R;

public class MyAlertMessage {
    private Context context;
    /**
     * Holds the dialog from the latest show call on this instance; the AlertDialog-returning
     * overloads return it so callers can dismiss or inspect it.
     */
    private AlertDialog alg;

    public MyAlertMessage(Context context) {
	super();
	this.context = context;
    }

    /**
     * Uses a custom View as the dialog body; name is the literal title text and the three int
     * arguments are string resource ids for the button labels.
     */
    public AlertDialog showalert(String name, View Message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel, DialogInterface.OnClickListener _neutral, int positiveString,
	    int negativeString, int neutralString) {
	AlertDialog.Builder showalert = new AlertDialog.Builder(context);
	showalert.setTitle(name);
	showalert.setView(Message);
	showalert.setPositiveButton(positiveString, _confirm);
	// The label ids are only read when their listener is non-null, which is why delegating
	// overloads can pass 0 for the negative and neutral labels alongside a null listener.
	if (_cancel != null) {
	    showalert.setNegativeButton(negativeString, _cancel);
	}
	if (_neutral != null) {
	    showalert.setNeutralButton(neutralString, _neutral);
	}
	try {
	    alg = showalert.show();
	    // Called after show() because it acts on the created dialog; afterwards only the buttons,
	    // or the back key for the other overloads, close it.
	    alg.setCanceledOnTouchOutside(false);
	} catch (Exception e) {
	}
	return alg;
    }

    /**
     * Same construction as the View overload, but also installs a key listener that keeps the back
     * key from dismissing the dialog. The back key is reported to the caller's onKeyListener
     * instead, when one is given.
     */
    public AlertDialog showNoKeyBackAlert(String name, View Message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel, DialogInterface.OnClickListener _neutral, int positiveString,
	    int negativeString, int neutralString, final DialogInterface.OnKeyListener onKeyListener) {
	AlertDialog.Builder showalert = new AlertDialog.Builder(context);
	showalert.setTitle(name);
	showalert.setView(Message);
	showalert.setPositiveButton(positiveString, _confirm);
	if (_cancel != null) {
	    showalert.setNegativeButton(negativeString, _cancel);
	}
	if (_neutral != null) {
	    showalert.setNeutralButton(neutralString, _neutral);
	}
	try {
	    alg = showalert.show();
	    alg.setCanceledOnTouchOutside(false);
	    alg.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onKeyListener!=null){
			    // The caller's return value is ignored; the outer listener decides the result on
			    // its own.
			    onKeyListener.onKey(dialog, keyCode, event);
			}
		    }
		    // Returning true marks every key event as handled, not only back, so no key reaches
		    // the dialog's default handling.
		    return true;
		}
	    });
	} catch (Exception e) {
	}
	return alg;
    }

    public AlertDialog showalert(String title, String message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel, DialogInterface.OnClickListener _neutral, int positiveString,
	    int negativeString, int neutralString) {
	AlertDialog.Builder showalert = new AlertDialog.Builder(context);
	showalert.setTitle(title);
	showalert.setMessage(message);
	showalert.setPositiveButton(positiveString, _confirm);
	if (_cancel != null) {
	    showalert.setNegativeButton(negativeString, _cancel);
	}
	if (_neutral != null) {
	    showalert.setNeutralButton(neutralString, _neutral);
	}
	try {
	    alg = showalert.show();
	    alg.setCanceledOnTouchOutside(false);
	} catch (Exception e) {
	}
	return alg;
    }

    /**
     * Same as the String overload, but title and message are string resource ids, and nothing is
     * returned.
     */
    public void showalert(int title, int message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel, DialogInterface.OnClickListener _neutral, int positiveString,
	    int negativeString, int neutralString) {
	AlertDialog.Builder showalert = new AlertDialog.Builder(context);
	showalert.setTitle(title);
	showalert.setMessage(message);
	showalert.setPositiveButton(positiveString, _confirm);
	if (_cancel != null) {
	    showalert.setNegativeButton(negativeString, _cancel);
	}
	if (_neutral != null) {
	    showalert.setNeutralButton(neutralString, _neutral);
	}
	try {
	    alg = showalert.show();
	    alg.setCanceledOnTouchOutside(false);
	} catch (Exception e) {
	}
    }

    public void showalert(int title, String message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel, DialogInterface.OnClickListener _neutral, int positiveString,
	    int negativeString, int neutralString) {
	AlertDialog.Builder showalert = new AlertDialog.Builder(context);
	showalert.setTitle(title);
	showalert.setMessage(message);
	showalert.setPositiveButton(positiveString, _confirm);
	if (_cancel != null) {
	    showalert.setNegativeButton(negativeString, _cancel);
	}
	if (_neutral != null) {
	    showalert.setNeutralButton(neutralString, _neutral);
	}
	try {
	    alg = showalert.show();
	    alg.setCanceledOnTouchOutside(false);
	} catch (Exception e) {
	}
    }

    /**
     * A listener that does nothing, so a button still appears and simply closes the dialog when
     * pressed.
     */
    private DialogInterface.OnClickListener nothing = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
    };

    public void showalert(String title, String message) {
	// Only a confirm button appears. The two zeros are never read because the cancel and neutral
	// listeners are null.
	showalert(title, message, nothing, null, null, R.string.confirm, 0, 0);
    }

    public void showalert(int title, int message) {
	showalert(title, message, nothing, null, null, R.string.confirm, 0, 0);
    }

    public AlertDialog showalert(String title, String message, DialogInterface.OnClickListener _confirm) {
	return showalert(title, message, _confirm, null, null, R.string.confirm, 0, 0);
    }

    public void showalert(int title, int message, DialogInterface.OnClickListener _confirm) {
	showalert(title, message, _confirm, null, null, R.string.confirm, 0, 0);
    }

    public void showalert(String title, String message, DialogInterface.OnClickListener _confirm,
	    int positiveString, int negativeString) {
	// Passing nothing as the cancel listener makes the non-null check add a negative button
	// labelled negativeString that only dismisses.
	showalert(title, message, _confirm, nothing, null, positiveString, negativeString, 0);
    }

    public void showalert(int title, int message, DialogInterface.OnClickListener _confirm, int positiveString,
	    int negativeString) {
	showalert(title, message, _confirm, nothing, null, positiveString, negativeString, 0);
    }

    public void showalert(int title, View Message, DialogInterface.OnClickListener _confirm) {
	// Resolves the title resource to text because the View-based overloads take the title as a
	// String.
	String name = context.getString(title);
	showalert(name, Message, _confirm, null, null, R.string.confirm, 0, 0);
    }

    public AlertDialog showalert(String name, View Message, DialogInterface.OnClickListener _confirm) {
	return showalert(name, Message, _confirm, null, null, R.string.confirm, 0, 0);
    }

    public AlertDialog showalert(String name, View Message, DialogInterface.OnClickListener _confirm,
	    DialogInterface.OnClickListener _cancel) {
	// Both button labels are fixed here: R.string.confirm for the positive button and
	// R.string.cancel for the negative one.
	return showalert(name, Message, _confirm, _cancel, null, R.string.confirm, R.string.cancel, 0);
    }

    public void showalert(int title, View Message) {
	String name = context.getString(title);
	showalert(name, Message, nothing, null, null, R.string.confirm, 0, 0);
    }

    public AlertDialog showalert(String name, View Message) {
	return showalert(name, Message, nothing, null, null, R.string.confirm, 0, 0);
    }

}
