/*
 * Dialog whose only addition is that its caller must choose the theme resource.
 */
package com.quamevo.android.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 使用指定主题的Dialog
 */
public class DefaultDialog extends Dialog {

	public DefaultDialog(Context context, int theme) {
		super(context, theme);
	}
}
