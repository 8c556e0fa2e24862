/*
 * Hidden EditText that relays text input between the soft keyboard and NativeService. The
 * constructor stores the newest instance in a static field that every static method uses, so one
 * Editer must be constructed before any of them is called. startInputBoard moves the box near the
 * given position, loads text, shows the keyboard and tells NativeService that input started; the
 * TextWatcher callbacks then forward each edit as a deletion or a change. closeInputBoard hides
 * the keyboard, returns focus to the GL view and reports the close.
 */
package com.lorrelio.android.render;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lorrelio.android.AppContext;
import com.lorrelio.android.NativeService;

public class Editer   extends EditText implements TextWatcher {

	/**
	 * Replaced by each new Editer, so the static methods act on the most recently constructed one.
	 */
	private static Editer			editer = null;
	private static InputMethodManager inputmm = null;
	/**
	 * An itype equal to this gets a numeric keyboard; any other value gives plain text.
	 */
	private static int __ime_number = 1;
	
	private static boolean inputMethodOpened = false;
	
	private boolean startChange; // 开始改变
	
	
    public Editer(Context context) {
        super(context);
        editer = this;
        startChange = false;
        inputmm = (InputMethodManager)AppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        int options = this.getImeOptions();
        // NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor; NO_ENTER_ACTION
        // keeps the enter key from being turned into an action.
        this.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d("editer", "editer  layout:" + changed + ", " + left + ", " + top + ", " + right + ", " + bottom);
	}

	public static void startInputBoard(String forshow, int top, int itype){
		if(editer.requestFocus()) {
			int __tbheight = editer.getHeight();
			int type = (itype == __ime_number) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editer.getLayoutParams();
	    	// Puts the box's bottom edge 10 px below top: with height 50 and top 400, topMargin is
	    	// 360 and the bottom is at 410.
	    	params.topMargin = top - __tbheight + 10;
	    	editer.setLayoutParams(params);
	    	editer.requestLayout();
			editer.setInputType(type);
			// Clears any length limit left by an earlier setMaxLength.
			editer.setFilters(new InputFilter[]{}); 
			// The watcher is detached while the initial text is set, so loading it is not reported
			// to NativeService as an edit.
			editer.removeTextChangedListener(editer);
			editer.setText(forshow);
			editer.addTextChangedListener(editer);
			inputmm.showSoftInput(editer,0);
			Log.d("editer", "editer showSoftInput");
			NativeService.onInputPanelStart();
			inputMethodOpened = true;
		}
	}
	
	public static void closeInputBoard() {
		editer.removeTextChangedListener(editer);
		inputmm.hideSoftInputFromWindow(editer.getWindowToken(), 0);
		Log.d("editer", "editer hideSoftInput");
		editer.clearFocus();
		AppContext.getGLView().requestFocus();
		NativeService.onInputPanelClose();
		inputMethodOpened = false;
	}

	public static void onPause() {
		closeInputBoard();
	}
    
	
	public static int cursorMoveto(int position) {
		editer.setSelection(position);
		Log.d("editer", "editer cursor position:" + position);
		return 0;
	}
	
	public static int cursorSeelct(int range, int count) {
		// Selects count characters from position range, e.g. (2, 3) selects 2 to 5.
		editer.setSelection(range, range + count);
		return 0;
	}
	
	public static void setMaxLength(int maxlength){
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxlength);
		editer.setFilters(FilterArray);
	}
	
	
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	// Ensures onTextChanged reports only changes that beforeTextChanged announced.
    	startChange = true; 
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(startChange) {
        	startChange = false;
            // Deleting two characters at index 3 gives count 0 and before 2, reported as
            // onInputDeleteText(3, 2); typing "a" at index 5 gives count 1 and before 0, reported
            // as the change "a" at 5.
            if(count == 0 && before > 0) {
            	//事实上是before的删除，并没有新的code产生，此处先发送删除
            	NativeService.onInputDeleteText(start, before);
            }else {
                CharSequence targetText = s.subSequence(start, start+count);
            	NativeService.onInputChangeText(targetText.toString(), start, before);
            }
        }
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		startChange = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key closes the input panel; returning true marks every key as consumed after
		// the superclass has seen it.
		super.onKeyDown(keyCode, event);
		Log.d("onKeyDown","keyCode:"+keyCode);
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			closeInputBoard();
			break;

		}
		return true;
	}
}
