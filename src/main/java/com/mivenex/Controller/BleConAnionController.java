package com.mivenex.Controller;

import android.content.Context;
import android.widget.TextView;

import com.mivenex.Utils.MyApplication;
import com.mivenex.jbs.R;

/**
 * Scan list of the anion purifier: BleConnController's list of the devices the scan finds; the
 * picked one is connected on the purifier's own link (MyApplication.bleAnion()), and the screen
 * goes back to the purifier's.
 */
public class BleConAnionController extends BleConnController {

	public BleConAnionController(Context baseContext) {
		super(baseContext);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		if (mListView != null) {
			mListView.setOnItemClickListener((parent, view, position, id) -> {
				MyApplication.bleAnion().connect(((TextView) view.findViewById(R.id.device_address)).getText().toString());
				MyApplication.getInstance().setBleCallback(null);
				ConfigActivity.topActivity().popController(true);
			});
		}
	}
}
