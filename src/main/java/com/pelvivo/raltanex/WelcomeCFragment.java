/*
 * Third welcome page: an ImageView showing one of two images, chosen by whether
 * MyStatics.isChinese reports a Chinese setting for the context.
 */
package com.pelvivo.raltanex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

@SuppressLint("ValidFragment")
public class WelcomeCFragment extends Fragment {
	private View view;
	// 找控件
	private View findViewById(int id) {
		return view.findViewById(id);
	}

	private ImageView imageView;

	private Context context;
	public WelcomeCFragment(Context context) {
		super();
		this.context = context;
	}

	// 系统重建时用; context 取自所在的 Activity
	public WelcomeCFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle bundle) {
		// Inflating with a null parent means the root's layout_ attributes are not applied from
		// the container.
		view = inflater.inflate(R.layout.fragment_w_c, null);
		imageView = (ImageView) view.findViewById(R.id.image_w_c);

		// Only set when the one-argument constructor was used; otherwise the host activity is
		// used.
		if (context == null)
			context = getActivity();
		if(MyStatics.isChinese(context)){
			imageView.setImageResource(R.drawable.image_pic3);
		}else{
			imageView.setImageResource(R.drawable.image_pic3_en);
		}
		return view;
	}
}
