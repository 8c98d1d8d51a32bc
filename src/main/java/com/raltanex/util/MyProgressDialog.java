/*
 * Shows a dialog with a text and five images in which one highlighted image steps along like a
 * moving light. A background thread sends a message every 300 ms while flags is true. The Handler
 * lights imageView[i] and darkens the one before it. dismiss, cancel and the back key clear flags
 * to stop that thread. initDialog must build the views before the Handler gets a message.
 */
package com.raltanex.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;

public class MyProgressDialog {
	ImageView imageView1, imageView2, imageView3, imageView4, imageView5;
	/**
	 * The loop condition for the animation thread. It is cleared to stop the thread, and the
	 * thread sets it true again as it exits.
	 */
	boolean flags;
	/**
	 * The index of the next image to light, kept in 0 to 4.
	 */
	int i = 1;
	ImageView[] imageView;
	Dialog dialog;
	TextView DialogText;
	Context context;
	Handler handler;

	public MyProgressDialog(Context context) {
         // Built with no Looper argument, so it runs on the constructing thread's Looper;
         // construct this on the UI thread.
         handler = new Handler() {
        	 @Override
        	 public void handleMessage(Message msg) {
                 imageView[i].setImageDrawable(MyProgressDialog.this.context.getResources().getDrawable(
                         R.drawable.progress_online));
                 // (i + 4) % 5 is the previous index, so for i = 0 it darkens imageView[4].
                 imageView[(i + 5-1) % 5].setImageDrawable(MyProgressDialog.this.context
                         .getResources().getDrawable(R.drawable.progress_offline));
                 i++;
                 // Wraps after the increment: 4 goes to 5, then back to 0.
                 i = (i + 5) % 5;
                 super.handleMessage(msg);
             }
         };

		this.context = context;
		flags = true;
		// The cancel listener is set here so a cancelled dialog also stops the animation.
		dialog = new Dialog(context,R.style.dialog);
		dialog.setOnCancelListener(onCancelListener);

	}

	public void initDialog(String text) {
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.myprogressdialog, null);
			dialog.setContentView(view);
			DialogText = (TextView) dialog.findViewById(R.id.dialogtext);  
	        DialogText.setText(text);
			imageView1 = (ImageView) dialog
					.findViewById(R.id.progress_imageview1);
			imageView2 = (ImageView) dialog
					.findViewById(R.id.progress_imageview2);
			imageView3 = (ImageView) dialog
					.findViewById(R.id.progress_imageview3);
			imageView4 = (ImageView) dialog
					.findViewById(R.id.progress_imageview4);
			imageView5 = (ImageView) dialog
					.findViewById(R.id.progress_imageview5);
			imageView = new ImageView[] { imageView1, imageView2, imageView3,
					imageView4, imageView5 };
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits 200 ms before the first frame. flags is checked only between
						// sleeps, so one message may still arrive just after dismissal.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					while (flags) {
						handler.sendEmptyMessage(0);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					flags = true;
				}
			}).start();
			dialog.show();

		} catch (Exception e) {
			// If a view lookup fails before the thread starts, no thread runs and the dialog is
			// not shown.
			e.printStackTrace();
		}
	}

	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			flags = false;
			dialog.dismiss();
		}
	};

	public void dismiss() {
		flags = false;
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void isTouchOut(boolean isTouchout) {
		dialog.setCanceledOnTouchOutside(isTouchout);
	}

	public void isCanCeable(boolean isCanCeable) {
		dialog.setCancelable(isCanCeable);
	}
	/**
	 * 获取返回按键
	 */
	public void GetKeyBack(){
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
		    @Override
		    public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event)
		    {
		        // The back key stops the animation and dismisses the dialog. Returning false
		        // leaves the key event unconsumed.
		        if (keyCode==KeyEvent.KEYCODE_BACK)
		        {
		        	flags = false;
		        	dialog.dismiss();
		        }
				return false;   
		    }
		});
	}
}
