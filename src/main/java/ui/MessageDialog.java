/*
 * Modal alert dialog that shows a message, an optional title and an OK button. It resets the
 * shared AppLog.messageShowing flag to false when it closes. onCreate inflates the layout and
 * registers the cancel and show listeners. onShow then fills the text views, which exist by that
 * point. An OK click or a cancel, such as from the back button, clears the flag.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.edilife.R;

import app.model.AppLog;

public class MessageDialog extends Dialog implements
		DialogInterface.OnShowListener, View.OnClickListener {
	private String message;

	private String title = null;
	private View contentView;

	public MessageDialog(Context activity, String msg) {
		super(activity, R.style.ic_MyDialog);
		this.message = msg;
	}

	@Override
	public void onClick(View v) {
		AppLog.messageShowing = false;
		cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 contentView = LayoutInflater.from(getContext()).inflate(
		 R.layout.ic_own_dialog_alert, null);

		// Outside taps are ignored, so the dialog closes through OK or the back button, and
		// either resets AppLog.messageShowing.
		this.setCanceledOnTouchOutside(false);
		setOnCancelListener(dialog -> AppLog.messageShowing = false);
		setContentView(contentView);
		setOnShowListener(this);
	}

	/**
	 * Views are looked up here because they exist only after setContentView in onCreate has run.
	 */
	@Override
	public void onShow(DialogInterface dialog) {

		((TextView)(findViewById(R.id.ic_alert_msg))).setText(message);
		
		// With no title, the title view is set GONE so that no empty header space is left.
		if (title != null){
			((TextView)(findViewById(R.id.ic_alert_tittle))).setText(title);
		}else{
			findViewById(R.id.ic_alert_tittle).setVisibility(View.GONE);
		}
		// OK routes to onClick, which clears the flag and then cancels the dialog, and the cancel
		// also fires the listener set in onCreate.
		findViewById(R.id.ic_ok).setOnClickListener(this);
	}
}
