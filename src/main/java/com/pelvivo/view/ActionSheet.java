/*
 * Shows a bottom menu of buttons over a dimmed background. Builder collects the titles and the
 * outside-tap flag into the arguments Bundle, and show adds the fragment under TAG on the back
 * stack. onCreateView builds the views itself, attaches them to the activity's content view and
 * returns null. Tapping a button, an allowed outside tap or the back key pops the entry.
 * onDestroyView then plays the exit animation, removes the views after DURATION ms and calls
 * onDismiss, saying whether a non-cancel button closed the sheet.
 */
package com.pelvivo.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvivo.xiaoyi.R;

/**
 * 底部弹出的按钮菜单 (iOS 风格), 样式取自当前主题的 ActionSheet 属性
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String TAG = "actionSheet";
	private static final String ARG_CANCEL_TITLE = "cancel_title";
	private static final String ARG_OTHER_TITLES = "other_titles";
	private static final String ARG_CANCELABLE_OUTSIDE = "cancelable_outside";
	private static final int DURATION = 250;

	private ActionSheetListener mListener;
	private ViewGroup mGroup;
	private View mView, mBg, mCancel;
	private LinearLayout mPanel;
	/**
	 * Set on the first dismiss, so repeated taps during the exit animation pop the back stack only
	 * once.
	 */
	private boolean dismissed;
	/**
	 * Stays true unless a non-cancel button is tapped, so the back key or an outside tap reports
	 * isCancel as true.
	 */
	private boolean isCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout parent = new FrameLayout(getActivity());
		mBg = new View(getActivity());
		mBg.setBackgroundColor(Color.argb(136, 0, 0, 0));
		mBg.setOnClickListener(this);
		parent.addView(mBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mPanel = new LinearLayout(getActivity());
		mPanel.setOrientation(LinearLayout.VERTICAL);
		parent.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		createItems();
		mView = parent;
		// Placed on top of the activity's root content view rather than in a fragment container,
		// so the sheet covers that whole content area.
		mGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
		mGroup.addView(mView);
		mBg.startAnimation(alpha(0, 1));
		mPanel.startAnimation(translate(1, 0));
		return null;
	}

	// 按主题属性生成按钮 (主题未设置时用默认值)
	private void createItems() {
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet,
				R.attr.actionSheetStyle, 0);
		Drawable background = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
		if (background != null)
			mPanel.setBackground(background);
		// Defaults scale with density; for example at density 2 the padding is 20 px, spacing 2
		// px, cancel margin 20 px and text 32 px.
		int padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, (int) (10 * density));
		mPanel.setPadding(padding, padding, padding, padding);
		int spacing = a.getDimensionPixelSize(R.styleable.ActionSheet_otherButtonSpacing, (int) density);
		int marginTop = a.getDimensionPixelSize(R.styleable.ActionSheet_cancelButtonMarginTop, (int) (10 * density));
		// The value is already in pixels, which is why createButton applies it with
		// COMPLEX_UNIT_PX.
		float textSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, (int) (16 * density));
		int otherColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, Color.rgb(30, 130, 255));
		int cancelColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, Color.rgb(30, 130, 255));

		String[] titles = getArguments().getStringArray(ARG_OTHER_TITLES);
		for (int i = 0; titles != null && i < titles.length; i++) {
			int bg;
			// Chooses the background by position: a lone title gets the single shape, otherwise
			// the first gets top, the last bottom and the rest middle; three titles give top,
			// middle, bottom.
			if (titles.length == 1)
				bg = R.styleable.ActionSheet_otherButtonSingleBackground;
			else if (i == 0)
				bg = R.styleable.ActionSheet_otherButtonTopBackground;
			else if (i == titles.length - 1)
				bg = R.styleable.ActionSheet_otherButtonBottomBackground;
			else
				bg = R.styleable.ActionSheet_otherButtonMiddleBackground;
			Button button = createButton(titles[i], a.getDrawable(bg), otherColor, textSize);
			// The tag holds the index that onClick passes to onOtherButtonClick.
			button.setTag(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (i > 0)
				params.topMargin = spacing;
			mPanel.addView(button, params);
		}

		// The cancel button is always added after the other titles, separated by marginTop;
		// without setCancelButtonTitle its title is null.
		mCancel = createButton(getArguments().getString(ARG_CANCEL_TITLE),
				a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground), cancelColor, textSize);
		((Button) mCancel).setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = marginTop;
		mPanel.addView(mCancel, params);
		a.recycle();
	}

	private Button createButton(String title, Drawable background, int textColor, float textSize) {
		Button button = new Button(getActivity());
		button.setBackground(background != null ? background : new ColorDrawable(Color.WHITE));
		button.setAllCaps(false);
		button.setText(title);
		button.setTextColor(textColor);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		return button;
	}

	private Animation alpha(float from, float to) {
		Animation animation = new AlphaAnimation(from, to);
		animation.setDuration(DURATION);
		// Keeps the end state after finishing, so the shown sheet stays in place and the leaving
		// one stays hidden until removed.
		animation.setFillAfter(true);
		return animation;
	}

	private Animation translate(float fromY, float toY) {
		// Y offsets are fractions of the panel's own height: 1 means fully below its resting
		// place, 0 means at rest.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		animation.setFillAfter(true);
		return animation;
	}

	@Override
	public void onClick(View v) {
		// getBoolean defaults to false, so outside taps are ignored unless
		// setCancelableOnTouchOutside(true) was called.
		if (v == mBg && !getArguments().getBoolean(ARG_CANCELABLE_OUTSIDE))
			return;
		// Only buttons built from the titles list get here; the background and the cancel button
		// fall through to dismiss with isCancel still true.
		if (v != mBg && v != mCancel) {
			isCancel = false;
			if (mListener != null)
				mListener.onOtherButtonClick(this, (Integer) v.getTag());
		}
		dismiss();
	}

	private void dismiss() {
		if (dismissed)
			return;
		dismissed = true;
		// Pops back to and including the entry named TAG, which tears the fragment down and so
		// runs onDestroyView.
		getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// 返回键或 dismiss 后移除视图并通知
	@Override
	public void onDestroyView() {
		mPanel.startAnimation(translate(0, 1));
		mBg.startAnimation(alpha(1, 0));
		// Copied into finals for the delayed Runnable; removal waits DURATION ms so the exit
		// animations can play first.
		final View view = mView;
		final ViewGroup group = mGroup;
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				group.removeView(view);
			}
		}, DURATION);
		if (mListener != null)
			mListener.onDismiss(this, isCancel);
		super.onDestroyView();
	}

	public static class Builder {

		private Context mContext;
		private FragmentManager mFragmentManager;
		private Bundle args = new Bundle();
		private ActionSheetListener mListener;

		private Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(int strId) {
			args.putString(ARG_CANCEL_TITLE, mContext.getString(strId));
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			args.putStringArray(ARG_OTHER_TITLES, titles);
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			args.putBoolean(ARG_CANCELABLE_OUTSIDE, cancelable);
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public void show() {
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			// The listener goes into a field, not the arguments Bundle, so it is not restored if
			// the system recreates the fragment.
			sheet.mListener = mListener;
			// Added with no container, since onCreateView places the views itself; addToBackStack
			// lets the back key close the sheet.
			mFragmentManager.beginTransaction().add(sheet, TAG).addToBackStack(TAG).commit();
		}
	}

	public interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}
