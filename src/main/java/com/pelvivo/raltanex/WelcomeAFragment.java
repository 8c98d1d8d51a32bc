/*
 * Fragment that inflates one image page and picks its Chinese or other-language picture through
 * MyStatics.isChinese.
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
public class WelcomeAFragment extends Fragment {

	private View view;
	Context context;
	ImageView imageView;
	/**
	 * The no-argument constructor lets the system recreate the fragment; context then stays null
	 * until onCreateView falls back to getActivity().
	 */
	public WelcomeAFragment(){
		
	}
	
	public WelcomeAFragment(Context context){
		this.context = context;
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the root's layout attributes are not resolved against the
        // container.
        view = inflater.inflate(R.layout.fragment_w_a,null); 
        imageView = (ImageView)view.findViewById(R.id.image_w_a);
        if (context == null)
        	context = getActivity();
        if(MyStatics.isChinese(context)){
        	imageView.setImageResource(R.drawable.image_pic1);
        }else{
        	imageView.setImageResource(R.drawable.image_pic1_en);
        }
        return view;
    }
}
