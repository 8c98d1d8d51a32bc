/*
 * One welcome page that shows a single picture, choosing the Chinese or the English version by the
 * current locale's language.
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
public class WelcomeBFragment extends Fragment {
	private View view;
	private ImageView imageView;
	private Context context;

	/**
	 * Used when the page is created in code; the context is read only in onCreateView, to pick the
	 * picture.
	 */
	public WelcomeBFragment(Context context) {
		super();
		this.context = context;
	}

	// 系统重建时用; context 取自所在的 Activity
	public WelcomeBFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle bundle) {
		view = inflater.inflate(R.layout.fragment_w_b, null);
		imageView = (ImageView) view.findViewById(R.id.image_w_b);

		// Without this fallback, a page built through the no-argument constructor would pass null
		// to isChinese.
		if (context == null)
			context = getActivity();
		if(MyStatics.isChinese(context)){
			imageView.setImageResource(R.drawable.image_pic2);
		}else{
			imageView.setImageResource(R.drawable.image_pic2_en);
		}
		return view;
	}
}
