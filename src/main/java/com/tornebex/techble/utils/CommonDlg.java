package com.tornebex.techble.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tornebex.techble.R;

/**
 * Holds one shared dialog for the whole app; each overload builds and shows it only when none
 * exists yet.
 */
public class CommonDlg {
	public static Dialog dlg = null;

	/** Frees the shared field when the back key or a touch outside closes a cancelable dialog. */
	public static final DialogInterface.OnCancelListener clearOnCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dlg = null;
		}
	};

	/**
	 * Closes the shared dialog if the given screen opened it. Screens call this as they are
	 * destroyed, so the field neither keeps a dead screen alive nor blocks later dialogs.
	 */
	public static void release(Context context) {
		if (dlg != null && ((ContextWrapper) dlg.getContext()).getBaseContext() == context) {
			dlg.dismiss();
			dlg = null;
		}
	}

	/***
	 * Custom Dialog
	 * 
	 * @param context
	 * @param msg
	 *            message text
	 * @param clickOKListener
	 *            listener for positive btn
	 * @param clickCancelListener
	 *            listener for negative btn
	 * 
	 */

	public static void Dialog(Context context, String msg,
			View.OnClickListener clickOKListener, View.OnClickListener clickCancelListener) {
		// While dlg is non-null this call does nothing, so dlg must be set back to null before any
		// later dialog can appear.
		if (dlg == null) {
			dlg = new Dialog(context);
			// Must come before setContentView, since a window feature cannot be requested once
			// content is set.
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// transparent window background
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dlg.setContentView(R.layout.custom_dialog);
			// The back key and outside touches don't close it, so the buttons are the only way
			// out.
			dlg.setCancelable(false);
			TextView tv_msg = (TextView) dlg
					.findViewById(R.id.dialog_msg);
			Button btnPositive = (Button) dlg
					.findViewById(R.id.dialog_btn_ok);
			Button btnNegative = (Button) dlg
					.findViewById(R.id.dialog_btn_cancel);
			tv_msg.setText(msg);
			// Nothing here dismisses the dialog; the listeners must do so themselves.
			btnPositive.setOnClickListener(clickOKListener);
			btnNegative.setOnClickListener(clickCancelListener);
			dlg.show();

		}
	}

	/***
	 * Custom Dialog
	 * 
	 * @param context
	 * @param msg
	 *            message text
	 * @param clickOKListener
	 *            listener for positive btn
	 * 
	 */
	public static void Dialog(Context context, String msg,
			View.OnClickListener clickOKListener) {
		if (dlg == null) {
			dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dlg.setContentView(R.layout.custom_dialog);
			dlg.setCancelable(false);
			TextView tv_msg = (TextView) dlg
					.findViewById(R.id.dialog_msg);
			Button btnPositive = (Button) dlg
					.findViewById(R.id.dialog_btn_ok);
			Button btnNegative = (Button) dlg
					.findViewById(R.id.dialog_btn_cancel);
			// Single-button variant: the cancel button is hidden and gets no listener.
			btnNegative.setVisibility(View.GONE);
			tv_msg.setText(msg);
			btnPositive.setOnClickListener(clickOKListener);
			dlg.show();
		}
	}
	
	/***
	 * Custom Dialog
	 * 
	 * @param context
	 * @param msg
	 *            message text
	 * @param clickOKListener
	 *            listener for positive btn
	 * 
	 */
	public static void Dialog(Context context, String msg, String textok,
			View.OnClickListener clickOKListener) {
		if (dlg == null) {
			dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dlg.setContentView(R.layout.custom_dialog);
			dlg.setCancelable(false);
			TextView tv_msg = (TextView) dlg
					.findViewById(R.id.dialog_msg);
			Button btnPositive = (Button) dlg
					.findViewById(R.id.dialog_btn_ok);
			Button btnNegative = (Button) dlg
					.findViewById(R.id.dialog_btn_cancel);
			btnNegative.setVisibility(View.GONE);
			tv_msg.setText(msg);
			btnPositive.setOnClickListener(clickOKListener);
			// The label comes from textok instead of the layout's own text.
			btnPositive.setText(textok);
			dlg.show();
		}
	}
	
	/***
	 * Custom Dialog
	 * 
	 * @param context
	 * @param msg
	 *            message text
	 * @param clickOKListener
	 *            listener for positive btn
	 * @param clickCancelListener
	 *            listener for negative btn
	 * 
	 */

	public static void Dialog(Context context, String msg, String textok, String textcancel,
			View.OnClickListener clickOKListener, View.OnClickListener clickCancelListener) {
		if (dlg == null) {
			dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dlg.setContentView(R.layout.custom_dialog);
			dlg.setCancelable(false);
			TextView tv_msg = (TextView) dlg
					.findViewById(R.id.dialog_msg);
			Button btnPositive = (Button) dlg
					.findViewById(R.id.dialog_btn_ok);
			Button btnNegative = (Button) dlg
					.findViewById(R.id.dialog_btn_cancel);
			tv_msg.setText(msg);
			btnPositive.setOnClickListener(clickOKListener);
			btnNegative.setOnClickListener(clickCancelListener);
			btnPositive.setText(textok);
			btnNegative.setText(textcancel);
			dlg.show();
		}
	}

}
