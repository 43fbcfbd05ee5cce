// Stand-in for HoloEverywhere's AlertDialog (library not served by any registry): only the members
// this app calls. It lays out its title, message, custom view and buttons itself.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlertDialog extends Dialog {
	private CharSequence mTitle;
	private CharSequence mMessage;
	private View mView;
	private TextView mTitleView;
	private TextView mMessageView;
	/** Buttons by index -which - 1: positive, negative, neutral. */
	private final Button[] mButtons = new Button[3];

	protected AlertDialog(Context context) {
		this(context, 0);
	}

	/** A theme that is not a resource id (such as a theme constant) gives the default dialog theme. */
	protected AlertDialog(Context context, int theme) {
		super(context, (theme >>> 24) != 0 ? theme : 0);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		super.setTitle(title);
		show(mTitleView, title);
	}

	public void setMessage(CharSequence message) {
		mMessage = message;
		show(mMessageView, message);
	}

	/** Shows the text in the view once the dialog is created; no text hides the view. */
	private static void show(TextView view, CharSequence text) {
		if (view != null) {
			view.setText(text);
			view.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}

	void setView(View view) {
		mView = view;
	}

	/** A click calls the listener with this dialog and the button, then dismisses the dialog. */
	private void setButton(final int whichButton, CharSequence text, final OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(AlertDialog.this, whichButton);
				}
				dismiss();
			}
		});
		mButtons[-whichButton - 1] = button;
	}

	public Button getButton(int whichButton) {
		return mButtons[-whichButton - 1];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		mTitleView = new TextView(context);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		show(mTitleView, mTitle);
		root.addView(mTitleView);
		mMessageView = new TextView(context);
		mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mMessageView.setPadding(0, padding, 0, padding);
		show(mMessageView, mMessage);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(mMessageView);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (mView != null) {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			root.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		LinearLayout buttonBar = new LinearLayout(context);
		for (int which : new int[] { BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE }) {
			Button button = getButton(which);
			if (button != null) {
				buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		if (buttonBar.getChildCount() > 0) {
			root.addView(buttonBar);
		}
		setContentView(root);
	}

	public static class Builder {
		private final Context mContext;
		private final int mTheme;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private final CharSequence[] mButtonTexts = new CharSequence[3];
		private final OnClickListener[] mButtonListeners = new OnClickListener[3];

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int theme) {
			mContext = context;
			mTheme = theme;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		private Builder setButton(int whichButton, CharSequence text, OnClickListener listener) {
			mButtonTexts[-whichButton - 1] = text;
			mButtonListeners[-whichButton - 1] = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener listener) {
			return setButton(BUTTON_POSITIVE, mContext.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			return setButton(BUTTON_POSITIVE, text, listener);
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {
			return setButton(BUTTON_NEGATIVE, mContext.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			return setButton(BUTTON_NEGATIVE, text, listener);
		}

		public Builder setNeutralButton(int textId, OnClickListener listener) {
			return setButton(BUTTON_NEUTRAL, mContext.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
			return setButton(BUTTON_NEUTRAL, text, listener);
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(mContext, mTheme);
			if (mTitle != null) {
				dialog.setTitle(mTitle);
			}
			dialog.setMessage(mMessage);
			dialog.setView(mView);
			for (int i = 0; i < mButtonTexts.length; i++) {
				if (mButtonTexts[i] != null) {
					dialog.setButton(-i - 1, mButtonTexts[i], mButtonListeners[i]);
				}
			}
			return dialog;
		}
	}
}
