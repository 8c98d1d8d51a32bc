/*
 * Creates a bare activity with no layout or behaviour of its own.
 */
package com.pelvivo.usermsg;

import android.app.Activity;
import android.os.Bundle;

//消息中心
public class MsgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
