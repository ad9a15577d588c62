package org.belrito.mobilelinkcore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Key pad of the dialer: the twelve keys of DialpadBtnType in rows of three (1-9, *, 0, #).
 * A press reaches onBtnPressed, which hands the listener the key code and the DTMF tone code
 * (0-9, 10 for *, 11 for #).
 */
public class Dialpad extends LinearLayout implements DialpadController {

	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int tone);
	}

	public interface OnDialKeyLongListener {
		void onTrigger(int keyCode, int tone);
	}

	private OnDialKeyListener mListener = null;
	private OnDialKeyLongListener mLongListener = null;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		for (final DialpadBtnType type : DialpadBtnType.values()) {
			// Ids must start at 0 and run in order; the first key opens the first row, so row is
			// never null below.
			if (type.getId() % 3 == 0) {
				row = new LinearLayout(context);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			Button btn = new Button(context);
			btn.setText(label(type));
			// The tag holds the id string, e.g. "btn_5_id".
			btn.setTag(type.getBtnId());
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBtnPressed(type, (Button) v);
				}
			});
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Unconsumed, the press still ends as an ordinary click.
					if (mLongListener == null) {
						return false;
					}
					mLongListener.onTrigger(keyCode(type), tone(type));
					// Only 0 (+) and * (quick dial) have a long press of their own; other keys still type.
					return tone(type) == 0 || tone(type) == 10;
				}
			});
			row.addView(btn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		mListener = listener;
	}

	public void setOnDialKeyLongListener(OnDialKeyLongListener listener) {
		mLongListener = listener;
	}

	@Override
	public void onBtnPressed(DialpadBtnType type, Button btn) {
		if (mListener != null) {
			mListener.onTrigger(keyCode(type), tone(type));
		}
	}

	/** The key's character, taken from its id "btn_X_id". */
	private static String label(DialpadBtnType type) {
		// "btn_5_id" gives index 4, "5"; any other id shape gives a wrong label.
		return type.getBtnId().substring(4, 5);
	}

	private static int tone(DialpadBtnType type) {
		String l = label(type);
		// "*" gives 10, "#" 11, "7" 7; any other label throws NumberFormatException.
		return l.equals("*") ? 10 : l.equals("#") ? 11 : Integer.parseInt(l);
	}

	private static int keyCode(DialpadBtnType type) {
		String l = label(type);
		// KEYCODE_0 to KEYCODE_9 are consecutive, so "3" gives KEYCODE_3.
		return l.equals("*") ? KeyEvent.KEYCODE_STAR : l.equals("#") ? KeyEvent.KEYCODE_POUND : KeyEvent.KEYCODE_0 + Integer.parseInt(l);
	}
}
