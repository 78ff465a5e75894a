/*
 * Click listener whose onClick ignores every click.
 */
package com.raltanor.control;

import android.view.View;

class ClickListenerStub implements View.OnClickListener {

	@Override
	public void onClick(View view) {
	}

}
