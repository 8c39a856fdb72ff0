/*
 * Shows a labelled list row whose text opens an address wheel picker and holds a province, city
 * and district value. The three data keys come from the node's province, city and district
 * entries, and default to those same words. field selects which of the three the row displays.
 * After a pick, the current values of this view index are gathered through ViewHelper.setField and
 * the three keys are overwritten. The result is then passed to ViewHelper.updateField for the same
 * index. setField and updateField copy the three values out of and into form data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorListAddressPicker extends IViewCreator {
	
	TextView		_label;
	RelativeLayout	_layout;
	
	TextView		_picker;
	
	String	_fprovince = "";
	String	_fcity = "";
	String	_fcounty = "";
	String	_province = "";
	String	_city = "";
	String	_county = "";
	String	_field;

	@Override
	public void changeLang(TreeNode lang) {
		_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent
						, TreeNode node, Rect prect, float rate) {

		_vidx	 = vidx;
		_trans	 = parent.trans();
		_prect	 = new Rect(prect);
		_node	 = node;
		_parent	 = parent;

		// Uses initSizeFlat; the row layout below is placed with prect directly.
		initSizeFlat();
		
		_label  = new TextView(parent.getContext());
		_layout = new RelativeLayout(parent.getContext());
		_picker	= new TextView(parent.getContext());
		
		_fprovince = _node.get("province");
		_fcity = _node.get("city");
		_fcounty = _node.get("district");
		if (_fprovince.isEmpty()) {
			_fprovince = "province";
		}
		if (_fcity.isEmpty()) {
			_fcity = "city";
		}
		if (_fcounty.isEmpty()) {
			_fcounty = "district";
		}
		
		_field = _node.get("field");

		styleLabel(_label);
		styleFieldLabel(_picker);
		
		styleListBackground(_layout, prect);

		styleSeparator(_layout, prect);
		addListIcon(_layout, prect);
		
		setListLabelLayoutParams(_layout, _label, prect, rate);
		setListTextLayoutParams(_layout, _picker, prect, rate);
		addListArrow(_layout, prect);
	
		// The arrow runs the datasource action only when an arrow was added and the node has a
		// datasource.
		if (_arrow != null && _node.has("datasource")) {
			_arrow.setClickable(true);
			_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node.node("datasource.action"), null, _trans);
				}});
		}
		
		_label.setText(Lang.get(node, "label"));
		
		_layout.setClickable(true);
		_picker.setPadding(5, 0, 0, 0); 

		// With disabled set to 1 the text gets no click handler, so the picker cannot be opened.
		if (!node.get("disabled").equals("1")) {
			_picker.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AddressPicker picker = new AddressPicker(MainActivity.topActivity());
					picker.setAddressMode(0);
					TreeNode data = new TreeNode();
					// Gathers the current field values of this view index, so the picker opens on
					// the stored province, city and district.
					ViewHelper.setField(_vidx, data);

					picker.setDefaultValue(data.get(_fprovince), data.get(_fcity), data.get(_fcounty));

					picker.setOnAddressPickedListener(new OnAddressPickedListener() {
						@Override
						public void onAddressPicked(ProvinceEntity province, CityEntity city, CountyEntity county) {
							// All three names are formatted with the first wheel's formatItem.
							_province = picker.getFirstWheelView().formatItem(province);
							_city = picker.getFirstWheelView().formatItem(city);
							_county = picker.getFirstWheelView().formatItem(county);
							TreeNode data = new TreeNode();
							// Values are gathered again, so the node passed on also carries the
							// other fields, with only the three address keys replaced.
							ViewHelper.setField(_vidx, data);

							// The comparison is against the literal names, so a field other than
							// province, city or district leaves the text unchanged here.
							if (_field.equals("province")) {
								_picker.setText(_province);
							}
							if (_field.equals("city")) {
								_picker.setText(_city);
							}
							if (_field.equals("district")) {
								_picker.setText(_county);
							}
							data.set(_fprovince, _province);
							data.set(_fcity, _city);
							data.set(_fcounty, _county);
							ViewHelper.updateField(_vidx, data);
						}
					});
					picker.show();
				}
			});
		}
		
		{
			RelativeLayout.LayoutParams prm;
			prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT
					, RelativeLayout.LayoutParams.MATCH_PARENT);

			prm.leftMargin	= 		prect.left;
			prm.topMargin	=	 	prect.top;
			prm.width		= 		prect.width();
			prm.height		= 		prect.height();
		
			parent.addView(_layout, prm);
		}
		// Returns the full rectangle height, so the caller advances past the row.
		return prect.height();
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode data) {
		// Returns false before create has run or with no data; otherwise writes all three keys,
		// even when they are empty.
		if (_picker == null || data == null) {
			return false;
		}
		data.set(_fprovince, _province);
		data.set(_fcity, _city);
		data.set(_fcounty, _county);
		return true;
	}

	@Override
	public void saveField() {
		
	}
	
	@Override
	public boolean updateField(TreeNode data) {

		String	field = _node.get("field");
		// Only data carrying all three keys updates the row; partial data leaves it as it is. The
		// text comes from the key named by field, so with field city the city value is shown.
		if (_picker != null && data.has(_fprovince) && data.has(_fcity) && data.has(_fcounty)) {
			_province = data.get(_fprovince);
			_city = data.get(_fcity);
			_county = data.get(_fcounty);
			_picker.setText(data.get(field));
		}
		return true;
	}
}
