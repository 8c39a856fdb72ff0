package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.speech.SpeechRecognizer;

/**
 * Hold-to-talk button, like the voice tab: pressing starts speech recognition and shows
 * "image.selected", releasing ends it and cancelling drops it, both back to "image.normal".
 */
public class CreatorAbsVoice extends IViewCreator {

	LImageView _view;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _view = new LImageView(parent.getContext());
		_view.setImage(_node.get("image.normal"));
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SpeechRecognizer.begin();
					if (!_node.get("image.selected").isEmpty()) {
						_view.setImage(_node.get("image.selected"));
					}
					// Consumed, so the rest of the gesture comes here too.
					return true;
				case MotionEvent.ACTION_UP:
					SpeechRecognizer.finish();
					_view.setImage(_node.get("image.normal"));
					break;
				case MotionEvent.ACTION_CANCEL:
					SpeechRecognizer.cancel();
					_view.setImage(_node.get("image.normal"));
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_view, lp);
		return 0;
	}
}
