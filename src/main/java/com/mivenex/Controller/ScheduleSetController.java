package com.mivenex.Controller;

import android.content.Context;
import android.view.Gravity;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsField;

/**
 * Adds or edits one schedule: the form shows the schedule row passed in as fields (empty for a
 * new one); its save action sends it. A successful add or update reply (addcode / updcode) closes
 * the form, so the schedule list gets the reply too; a failed one shows the server's message and
 * keeps the form open.
 */
public class ScheduleSetController extends FormController {

    public ScheduleSetController(Context context) {
        super(context);
        _trans = "schedule_set";
    }

    @Override
    protected TreeNode formData() {
        return parms();
    }

    @Override
    public void onNotify(TreeNode config, TreeNode response) {
        String code = response.get("sys_head.code");
        if (!code.isEmpty() && (code.equals(_vcfg.get("addcode")) || code.equals(_vcfg.get("updcode")))) {
            if (UtilsField.getSucceed(response, 1)) {
                ControllerHelper.popControler(this, true);
            } else {
                ToastUtil.makeText(UtilsField.getRetMsg(response), Gravity.CENTER);
            }
            return;
        }
        super.onNotify(config, response);
    }
}
