/*
 * Builds a bottom sheet in code: builder() creates the dialog, the scrolling item list and the
 * Cancel row, the setters change the dialog, addSheetItem only records items, and show() turns the
 * recorded items into rows. builder() must run before any setter or show, because those use the
 * dialog it creates. Items added after a show appear only on the next show.
 */
package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices that rises from the bottom of the screen: one row per addSheetItem, in the
 * order added, and a Cancel row. Tapping a row closes the sheet and calls its listener with the
 * row's number (1 for the first item).
 * Use: new ActionSheetDialog(ctx).builder().setCancelable(..).addSheetItem(..)...show().
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		/**
		 * The hex string is parsed with Color.parseColor when rows are built, and an item given a
		 * null color is drawn in this one.
		 */
		Blue("#037BFF");

		private final String name;

		SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public interface OnSheetItemClickListener {
		/**
		 * which is 1 for the first item added, 2 for the second, and so on; the Cancel row never
		 * calls it.
		 */
		void onClick(int which);
	}

	static class SheetItem {
		final String name;
		final OnSheetItemClickListener listener;
		final SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
			this.name = name;
			this.color = color;
			this.listener = listener;
		}
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private TextView txt_cancel;
	private final List<SheetItem> sheetItemList = new ArrayList<>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		int pad = DensityUtil.dip2px(context, 8f);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		ScrollView scroll = new ScrollView(context);
		lLayout_content = new LinearLayout(context);
		lLayout_content.setOrientation(LinearLayout.VERTICAL);
		lLayout_content.setBackgroundColor(Color.WHITE);
		scroll.addView(lLayout_content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The Cancel row sits outside the scroll view, so it stays visible when many items make
		// the list scroll. A tap on it only dismisses the sheet.
		txt_cancel = newRow(context.getString(R.string.action_sheet_cancel), Color.BLACK);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 48f));
		lp.topMargin = pad;
		root.addView(txt_cancel, lp);
		txt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The minimum width of the screen width, together with LEFT|BOTTOM gravity and x = y = 0
		// below, makes the sheet span the full width flush with the bottom edge, even when its
		// items are short.
		root.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.x = 0;
			wlp.y = 0;
			window.setAttributes(wlp);
		}
		return this;
	}

	private TextView newRow(String text, int color) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(18);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.WHITE);
		return tv;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	/** Fills the rows (first item is number 1) and shows the sheet. */
	private void setSheetItems() {
		// Rows are rebuilt from the item list on each show, so clearing first keeps a second show
		// from duplicating them.
		lLayout_content.removeAllViews();
		int h = DensityUtil.dip2px(context, 48f);
		for (int i = 0; i < sheetItemList.size(); i++) {
			// Rows are numbered from 1: the third item added (i = 2) reports 3 to its listener.
			final int index = i + 1;
			final SheetItem item = sheetItemList.get(i);
			SheetItemColor color = item.color == null ? SheetItemColor.Blue : item.color;
			TextView row = newRow(item.name, Color.parseColor(color.getName()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed before the listener runs, and an item with no
					// listener only closes it.
					dialog.dismiss();
					if (item.listener != null)
						item.listener.onClick(index);
				}
			});
			// A 1-pixel divider goes above every row except the first, so n items get n − 1
			// dividers.
			if (i > 0) {
				View line = new View(context);
				line.setBackgroundColor(context.getResources().getColor(R.color.devide_line));
				lLayout_content.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			lLayout_content.addView(row, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, h));
		}
	}

	/**
	 * Rows are built here rather than in addSheetItem, so the list reflects every item added up to
	 * this call.
	 */
	public void show() {
		setSheetItems();
		dialog.show();
	}
}
