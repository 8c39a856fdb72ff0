/*
 * Builds a labelled list row whose tap opens a wheel picker with one to three columns, and
 * converts between the chosen entry and the value stored in a field node. create lays out the row,
 * fills the option maps from a remote datasource, the language table, the device list, a numeric
 * range or the node's own option config, and then loads the starting value. The picker's select
 * listener, setField, updateField and the datasource delegate all read and write the shared
 * _val/_key state and the lookup maps. Two modes replace normal lookup: task_time packs hour,
 * minute, a third-column index and the switch into one number, and half_byte packs two indexes
 * into two nibbles.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorListPicker extends IViewCreator {
	Map<String, String>			_mkey 		= new TreeMap<String, String>();
	Map<String, String>			_mval 		= new TreeMap<String, String>();
	Map<String, TreeNode>		_mvals 		= new TreeMap<String, TreeNode>();
	List<String>				_opts  		= new ArrayList<String>();
	Map<String, String>			_mkey2 		= new TreeMap<String, String>();
	ArrayList<String>			_opt2		= new ArrayList<String>();
    ArrayList<ArrayList<String>> _opts2;
    ArrayList<ArrayList<ArrayList<String>>> _opts3;

    int		_size1 = 0, _size2 = 0, _size3 = 0;
	String	_key = "", _val = "", _val2 = "";
	String	_lastval = null, _dkey = "", _dval = "";
	int		_min, _max, _selidx = 0, _task_time;
	String  _path = "";
    TreeNode ptree;
	RelativeLayout			_layout;
	TextView				_picker, _label;
	OptionsPickerView 		_poView;
    SwitchButton            _switch;

	@Override
	public void changeLang(TreeNode node) {
		_label.setText(Lang.get(_node,"label"));
	}

	@Override
	public boolean verify() {
		return false;
	}
	
    @Override
    public int create(int vidx, final MyRelativeLayout parent, TreeNode node, Rect rcptr, float ratio) //scale
    {
        TreeNode node1 = new TreeNode();
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rcptr);
        _node = node;
        _parent = parent;
        initSizeFlat();

        _label = new TextView(parent.getContext());
        _layout = new RelativeLayout(parent.getContext());
        _picker = new TextView(parent.getContext());
        styleLabel(_label);
        styleFieldLabel(_picker);
        styleListBackground(_layout, rcptr);
        styleSeparator(_layout, rcptr);
        addListIcon(_layout, rcptr);
        setListLabelLayoutParams(_layout, _label, rcptr, ratio);
        setListTextLayoutParams(_layout, _picker, rcptr, ratio);

        // Switch
        if(_node.get("switch").equals("1"))
        {
            _switch = new SwitchButton(parent.getContext());
            RelativeLayout.LayoutParams prApt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            prApt.leftMargin = rcptr.width() - DensityUtil.dip2px(parent.getContext(),70);
            prApt.topMargin = (int)(rcptr.height() * 0.15);
            prApt.height = (int)(rcptr.height() * 0.7);
            prApt.width = (int)((float)prApt.height * 1.8f);
            _switch.setThumbMargin(-1,-1,-1,-1);
            _switch.setAnimationDuration(300);
            _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
            _layout.addView(_switch, prApt);
        }
        else
        {
            addListArrow(_layout, rcptr);
            // The arrow is a refresh control: it reruns the datasource action and sends the result
            // to the shared delegate, which rebuilds the options.
            if(_arrow != null && _node.has("datasource")) {
                _arrow.setClickable(true);
                _arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CmdHelper.viewAction(_vidx, _widget, _node.node("datasource.action"), delegate, _trans);
                    }
                });
            }
        }

        _label.setText(Lang.get(node,"label"));
        String label1 = Lang.get(node,"label1");
        String label2 = Lang.get(node,"label2");
        String label3 = Lang.get(node,"label3");
		_poView = new OptionsPickerView.Builder(parent.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        // In this mode the value holds the minutes of the day in the low bits, the
                        // third-column index shifted left by 13, and 0x8000 when the switch is on.
                        // For example, 08, 30 and the third entry with the switch on give 0x8000 +
                        // 0x4000 + 510 = 0xC1FE. updateTaskTime then decodes that value back,
                        // which refreshes _val, the switch and the text.
                        if(_node.get("mode").equals("task_time")) {
                            int cv = ((_switch != null && _switch.isChecked()) ? 0x8000:0) + (options3 << 13) + (options1 * 60 + options2);
                            // _task_time leaves out the switch bit, because setField adds it from
                            // the switch state when the value is saved.
                            _task_time = (options3 << 13) + (options1 * 60 + options2);
                            updateTaskTime(cv);
                            String time = String.format("%02d:%02d-%02d%s", options1, options2, (options3 + 1) * 10, Lang.get("lang.common.unit.minute2"));
                            _picker.setText(time);
                        } else if(_node.get("mode").equals("half_byte")) {
                            // Each index is stored one-based in its own nibble, so picking the
                            // third and fifth entries gives 3*16 + 5 = 53, that is 0x35.
                            _val   = "" + ((options1 + 1) * 16 + options2 + 1);
                            _picker.setText(Lang.get(_node,"label1") + (options1 + 1) + ","
                                          + Lang.get(_node,"label2") + (options2 + 1));
                        } else {
                            // The first-column value has the second-column value appended as a
                            // string when a second column exists. For example "3" and "5" give
                            // "35", not a sum.
                            _val   = _mkey.get(_opts.get(options1));
                            if(_opt2.size() > options2) {
                                _val += _mkey2.get(_opt2.get(options2));
                            }
                            if(_node.has("initsave") && !_node.get("initsave").isEmpty()) {
                                UtilsVar.setString("field." + _node.get("initsave"), _val);
                            }
                            if(_node.has("action")) {
                                _selidx = options1;
                                // When an action is configured, the text and binding change only
                                // after the action finishes. The callback rebuilds _val from the
                                // first column alone, so any second-column suffix is dropped
                                // there.
                                CmdHelper.viewAction(_vidx, _widget, _node, new IAction.Delegate() {
                                    public void finishExecute(int id, TreeNode cfg) {
                                        _picker.setText(_opts.get(_selidx));
                                        _val   = _mkey.get(_opts.get(_selidx));
                                        if(ViewHelper.hasBind(_node)) {
                                            ViewHelper.setBind(_vidx, _node, _val);
                                        }
                                        if(_node.getInt("notifyupdate") > 0) {
                                            TreeNode node2 = new TreeNode();
                                            node2.set(_node.get("field"), _val);
                                            ViewHelper.updateField(_vidx, node2);
                                        }
                                    }

                                    public void beginExecute(int id, TreeNode cfg) {
                                    }

                                    public void endExecute(int id, TreeNode cfg) {
                                    }

                                    public void exceptinExecute(int id, TreeNode cfg) {
                                    }
                                }, _trans);
                            } else {
                                _picker.setText(_opts.get(options1));
                                _val = _mkey.get(_opts.get(options1));
                                if(ViewHelper.hasBind(_node)) {
                                    ViewHelper.setBind(_vidx, _node, _val);
                                }
                                if(_node.getInt("notifyupdate") > 0) {
                                    TreeNode node2 = new TreeNode();
                                    node2.set(_node.get("field"), _val);
                                    ViewHelper.updateField(_vidx, node2);
                                }
                            }
                        }
					}
				})
				.setLabels(label1, label2, label3)
				.setTitleText(Lang.get(node,"label")).build();

        // The datasource path fills the list asynchronously, so at this point _opts is still empty
        // and the delegate later sets the real options and selection.
        if(_node.has("datasource")) {
            CmdHelper.ctrlAction(_widget, _node.get("datasource.action"), delegate, _vidx, _trans);
        } else if(_node.get("options").equals("language")) {
            TreeNode lang = Lang.node("lang.sys.language");
            Iterator<String> keys = lang.enumerator(-14).iterator();
            // A non-empty def entry is put first under the value "00". The loop below skips the
            // code, lang and def keys so they do not appear as languages.
            if(!lang.get("def").isEmpty()) {
                _opts.add(lang.get("def"));
                _mkey.put(lang.get("def"), "00");
                _mval.put("00", lang.get("def"));
                if(_val.isEmpty()) {
                    _dval  = _val = "00";
                    _dkey = _key = lang.get("def");
                }
            }
            while(keys.hasNext()) {
                String key = keys.next();
                if(key.equals("code") || key.equals("lang") || key.equals("def")) continue;
                _opts.add(lang.get(key));
                _mkey.put(lang.get(key), key);
                _mval.put(key, lang.get(key));
                if(_val.isEmpty()) {
                    _dval  = _val = key;
                    _dkey = _key = lang.get(key);
                }
            }
        } else if(_node.get("options").equals("termlist")) {
            TreeNode node2 = UtilsField.devices();
            Iterator<String> it2 = node2.enumerator(-14).iterator();
            while(it2.hasNext()) {
                TreeNode node3 = node2.node(it2.next());
                _opts.add(UtilsField.getTName(node3));
                _mkey.put(UtilsField.getTName(node3), UtilsField.getTid(node3));
                _mval.put(UtilsField.getTid(node3), UtilsField.getTName(node3));
                if(_val.isEmpty()) {
                    _dval = _val = UtilsField.getTid(node3);
                    _dkey = _key = UtilsField.getTName(node3);
                }
            }
        } else if(_node.get("options").equals("termaster")) {
            TreeNode node2 = UtilsField.devices();
            Iterator<String> it2 = node2.enumerator(-14).iterator();
            while(it2.hasNext()) {
                TreeNode node3 = node2.node(it2.next());
                if(node3.getInt("auth_end") > 0) continue;
                _opts.add(UtilsField.getTName(node3));
                _mkey.put(UtilsField.getTName(node3), UtilsField.getTid(node3));
                _mval.put(UtilsField.getTid(node3), UtilsField.getTName(node3));
                if(_val.isEmpty()) {
                    _dval = _val = UtilsField.getTid(node3);
                    _dkey = _key = UtilsField.getTName(node3);
                }
            }
        } else if(_node.get("options").equals("range")) {
            _min = _node.getInt("min");
            _max = _node.getInt("max");
            for(int i = _min; i <= _max; i++) {
                _opts.add(i + _node.get("unit"));
                _mkey.put(i + _node.get("unit"), "" + i);
                _mval.put("" + i, i + _node.get("unit"));
            }
            _val = "" + _min;
        } else {
            // Reads static options from the node config. defval/defkey are the fallback, and when
            // defval is empty the first accepted option is used instead. Entries are kept only
            // when their platform is empty or contains "ads".
            TreeNode scfg = _node.node("option");
            Iterator<String> keys = scfg.enumerator(-14).iterator();
            _dval  = _val = _node.get("defval");
            _dkey = _key = Lang.get(_node, "defkey");
            while(keys.hasNext()) {
                TreeNode node2 = scfg.node(keys.next());
                if(node2.get("platform").isEmpty() || node2.get("platform").contains("ads")) {
                    _opts.add(Lang.get(node2, "key"));
                    _mkey.put(Lang.get(node2, "key"), node2.get("val"));
                    _mval.put(node2.get("val"), Lang.get(node2,"key"));
                    if(_val.isEmpty()) {
                        _dval  = _val = node2.get("val");
                        _dkey = _key = Lang.get(node2, "key");
                    }
                }
            }
        }

        // _size1 is recorded here but is not read anywhere in this class.
        _size1 = _opts.size();

        if(_node.has("option2")) {
            // Every first-column entry shares the same _opt2 list, so the second column is the
            // same whatever is chosen in the first.
            _opts2 = new ArrayList<ArrayList<String>>();
            TreeNode scfg = _node.node("option2");
            Iterator<String> keys = scfg.enumerator(-14).iterator();
            while(keys.hasNext()) {
                TreeNode node2 = scfg.node(keys.next());
                _mkey2.put(Lang.get(node2, "key"), node2.get("val"));
                _opt2.add(Lang.get(node2, "key"));
            }
            _size2 = _opt2.size();
            for(String str1 : _opts) {
                _opts2.add(_opt2);
            }
        }

        if(_node.has("option3")) {
            // The third column is built per first-column entry, with one copy of the option3 list
            // for each entry of the first _opts2 list. It therefore depends on _opts2 having been
            // built from option2.
            _opts3 = new ArrayList<ArrayList<ArrayList<String>>>();
            TreeNode scfg = _node.node("option3");
            Iterator<String> keys = scfg.enumerator(-14).iterator();
            ArrayList<String> opts3 = new ArrayList<String>();
            while(keys.hasNext()) {
                TreeNode node2 = scfg.node(keys.next());
                opts3.add(Lang.get(node2, "key"));
            }
            _size3 = opts3.size();
            for(String str1 : _opts) {
                ArrayList<ArrayList<String>> pro_o3_city = new ArrayList<ArrayList<String>>();
                Iterator<ArrayList<String>> it2 = _opts2.iterator();
                Iterator<String> it3 = it2.next().iterator();
                while(it3.hasNext()) {
                    it3.next();
                    pro_o3_city.add(opts3);
                }
                _opts3.add(pro_o3_city);
            }
        }

		_poView.setPicker(_opts, _opts2, _opts3);
		// Showing the first entry also resets _val to its value, overriding the default picked
		// during filling. _dkey/_dval keep that default as the fallback for updateField.
		if(!_opts.isEmpty()) {
			_picker.setText(_opts.get(0));
			_val   = _mkey.get(_opts.get(0));
		}
		
		_layout.setClickable(true);
		_picker.setPadding(5, 0, 0, 0);
		// Disabled rows get no listeners, so the picker can never open for them, although they
		// still show a value.
		if(!node.get("disabled").equals("1")) {
			_picker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_poView.show();
				}
			});
			_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_poView.show();
				}
			});
		}

        // The row is placed at the exact rectangle given by the caller, in the parent's
        // coordinates.
        RelativeLayout.LayoutParams prApt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prApt.leftMargin = rcptr.left;
        prApt.topMargin = rcptr.top;
        prApt.width = rcptr.width();
        prApt.height = rcptr.height();
        parent.addView(_layout, prApt);

        // 绑定数据处理
		if(ViewHelper.hasBind(node)) {
            if(ViewHelper.hasBind(node)) {
                node1.set(_node.get("field"), ViewHelper.getBind(node));
                updateField(node1);
            }
		} else if(_node.has("format") && _node.has("format.struct")) {
            node1.clear();
            updateField(node1);

        /* 时间设置 */
        } else if(_node.get("mode").equals("task_time")) {
            updateTaskTime(-1);
        } else if(_node.has("initload")) {
            String value = UtilsVar.getString("field." + _node.get("initload"));
            node1.set(_node.get("field"), value);
            updateField(node1);
        } else if(_node.has("def")) {
            node1.set(_node.get("field"), _node.get("def"));
            updateField(node1);
        }

        return rcptr.height();
    }

    /**
     * A negative argument means "load from the current device through the formatter". If there is
     * no device, no format or the text does not parse, the method returns without changing
     * anything.
     */
    public void updateTaskTime(int task_time) {
        if(task_time < 0 && _node.has("format")) {
            TreeNode dev = UtilsField.curdev();
            if(dev != null) {
                String ibuf = FormatterHelper.get(_node, dev);
                try {
                    task_time = Integer.parseInt(ibuf);
                } catch (Exception e) {
                }
            }
        }
        if(task_time < 0) return ;

        // The raw value, switch bit included, is kept as four upper-case hex digits. For example
        // 0xC1FE becomes "C1FE", and the switch is checked because the value is at least 0x8000.
        _val = String.format("%04X", task_time);
        if(_switch != null) _switch.setChecked(task_time >= 0x8000);
        // For 0xC1FE: removing the switch gives 0x41FE; bits 13 and 14 give the third index 2; the
        // low 12 bits give 510 minutes, which is 08:30. Minutes are capped at 1439 (23:59).
        task_time &= 0x7FFF;
        int task_dcc = (task_time & 0x6000) >> 13;
        task_dcc &= 3;
        task_time &= 0xFFF;
        if(task_time >= 1440) task_time = 1439;
        int task_hh = task_time / 60;
        int task_mm = task_time % 60;
        // Each index is clamped to the last entry of its column so setSelectOptions never gets an
        // index past the lists built in create.
        if(task_hh >= _opts.size()) task_hh = _opts.size() - 1;
        if(task_mm >= _size2)  task_mm = _size2 - 1;
        if(task_dcc >= _size3) task_dcc = _size3 - 1;

        _poView.setSelectOptions(task_hh, task_mm, task_dcc);
        String time = String.format("%02d:%02d-%02d%s", task_hh, task_mm, (task_dcc + 1) * 10, Lang.get("lang.common.unit.minute2"));
        _picker.setText(time);
        // _task_time is rebuilt from the clamped values, so a clamped input is saved in its
        // corrected form.
        _task_time = (task_dcc << 13) + task_hh * 60 + task_mm;
    }

    @Override
    public boolean setField(TreeNode node) {
        if(_node.get("mode").equals("task_time")) {
            int v = _task_time;
            if(_switch != null && _switch.isChecked()) v += 0x8000;
            node.set(_node.get("field"), String.format("%04X", v));
            return true;
        } else if(_node.get("mode").equals("half_byte")) {
            // half_byte also writes each nibble under field_0 and field_1. For example 53 gives 3
            // and 5. A value that does not parse writes only the raw field.
            node.set(_node.get("field"), _val);
            try {
                int val = Integer.parseInt(_val);
                node.set(_node.get("field") + "_0", "" + ((val & 0xF0) >> 4));
                node.set(_node.get("field") + "_1", "" + (val & 0x0F));
            } catch (Exception e) {
            }
        }
        if(!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), _val);
        }
        if(_picker != null && node != null) {
            // With a format.type the formatter alone writes the value. With any other format the
            // raw value is also written to field after the formatter.
            if(!_node.get("format.type").isEmpty()) {
                FormatterHelper.set(_node, node, _val);
            } else if(_node.has("format")) {
                FormatterHelper.set(_node, node, _val);
                node.set(_node.get("field"), _val);
            } else {
                node.set(_node.get("field"), _val);
            }
            // Range rows always write the plain number over whatever the formatter wrote.
            if(_node.get("options").equals("range")) {
                node.set(_node.get("field"), _val);
            } else if(_mvals.get(_val) != null && _node.has("datasource.fields")) {
                TreeNode fields = _node.node("datasource.fields");
                TreeNode data = _mvals.get(_val);
                Iterator<String> keys = fields.enumerator(-1).iterator();
                while(keys.hasNext()) {
                    String val = keys.next();
                    if(!val.isEmpty()) {
                        node.set(val, data.get(fields.get(val)));
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void saveField() {
        // 绑定数据
        if(ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_vidx, _node, _val);
        }
        if(!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), _val);
        }
    }

    @Override
    public boolean updateField(TreeNode node) {
        String ibuf = null;
        String field = _node.get("field");
        if(_picker != null) {
            if(_node.get("mode").equals("task_time")) {
                updateTaskTime(-1);
                return true;
            } else if(field.equals("btpkerate")) {
                field = _node.get("field");
            }

            // 是否绑定有数据
            if (ViewHelper.hasBind(_node)) {
                ibuf = ViewHelper.getBind(_node);
            } else {
                ibuf = FormatterHelper.get(_node, node);
            }
            if(ibuf.isEmpty() || field.isEmpty()) {
                return true;
            } else if(_node.get("mode").equals("half_byte")) {
                // Shows the two nibbles with their labels. For example 53 (0x35) shows label1
                // followed by 3 and label2 followed by 5.
                try {
                    int val = Integer.parseInt(ibuf);
                    _picker.setText(Lang.get(_node,"label1") + ((val & 0xF0) >> 4) + ","
                                  + Lang.get(_node,"label2") + (val & 0x0F));
                } catch (Exception e) {
                }
                return true;
            }

            // A value missing from _mval falls back to the default key and value, so the picker
            // never shows raw unknown data.
            String skey = _mval.get(ibuf);
            if(skey != null && !skey.isEmpty()) {
                _val = ibuf;
                _key = skey;
            } else {
                _key = _dkey; _val = _dval;
            }
            _lastval = _val;
            _picker.setText(_key);
            // With optionvar set, the resolved value is written back into node, replacing the
            // incoming value with the default when the lookup failed.
            if(_node.get("optionvar").equals("1")) {
                node.set(_node.get("field"), _val);
            }
        }
        return true;
    }

	@Override
	public String getLabel() {
		return null;
	}

    /**
     * Handles the datasource reply for both the initial load and the arrow refresh. It clears and
     * rebuilds the option maps from body.rows, using datasource.key as the shown text and
     * datasource.val as the stored value. _mvals is not cleared here, so rows from earlier replies
     * stay reachable by value.
     */
    IAction.Delegate delegate = new IAction.Delegate() {
        public void finishExecute(int id, TreeNode cfg) {
            TreeNode rows = cfg.node("body.rows");
            String key = _node.get("datasource.key");
            String val = _node.get("datasource.val");
            Iterator<String> keys = rows.enumerator(-14).iterator();
            _dval = _val = _node.get("defval");
            _dkey = _key = Lang.get(_node, "defkey");
            _mkey.clear(); _mval.clear(); _opts.clear();
            while(keys.hasNext()) {
                String name = keys.next();
                TreeNode node = rows.node(name);
                _opts.add(node.get(key));
                _mkey.put(node.get(key), node.get(val));
                _mval.put(node.get(val), node.get(key));
                _mvals.put(node.get(val), node);

                if(_val.isEmpty()) {
                    _dval = _val = node.get(val);
                    _dkey = _key = node.get(key);
                }
            }

            // The second and third columns are left as built in create, and only the first column
            // changes.
            _poView.setPicker(_opts, _opts2, _opts3);
            if(!_opts.isEmpty()) {
                _picker.setText(_opts.get(0));
                _val = _mkey.get(_opts.get(0));
            }
            // Bound rows then reapply the bound value, because showing the first row above
            // replaced the selection.
            if(ViewHelper.hasBind(_node)) {
                updateField(cfg);
            }
        }

        public void beginExecute(int id, TreeNode cfg) {
        }

        public void endExecute(int id, TreeNode cfg) {
        }

        public void exceptinExecute(int id, TreeNode cfg) {
        }
    };

}
