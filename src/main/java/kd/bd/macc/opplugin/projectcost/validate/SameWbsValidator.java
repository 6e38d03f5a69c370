/*
 * Rejects carry-over entries that point back at the sender itself. For each bill, every WBS-type
 * entry whose target project and target WBS both equal the header's project and WBS gets an error
 * naming its 1-based row.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目费用结转规则 校验
 * 项目与WBS不能与发送方相同
 */
public class SameWbsValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject project = bill.getDynamicObject("project");
            DynamicObject wbs = bill.getDynamicObject("wbs");
            // A bill without a sender project is not checked at all, whatever its entries hold.
            if (project == null) {
                continue;
            }
            long sendProjectId = project.getLong("id");
            // 获取发送方WBS
            long sendWbsId = 0L;
            // A missing sender WBS counts as id 0. So an entry with the same project and no target
            // WBS also counts as identical to the sender.
            if (wbs != null) {
                sendWbsId = wbs.getLong("id");
            }
            // 校验结转规则分录中的项目和WBS不能与发送方同时相同
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                String carryType = entry.getString("carrytype");
                // WBS方式的承接规则
                if ("WBS".equals(carryType)) {
                    DynamicObject targetProject = entry.getDynamicObject("targetproject");
                    DynamicObject targetWbs = entry.getDynamicObject("targetwbs");
                    // Entries without a target project are skipped, even if they name a WBS.
                    if (targetProject == null) {
                        continue;
                    }
                    // 获取结转规则的项目和WBS
                    long projectId = targetProject.getLong("id");
                    long wbsId = 0L;
                    if (targetWbs != null) {
                        wbsId = targetWbs.getLong("id");
                    }
                    // Both ids must match to fail. For example, sender project 7 with WBS 0
                    // against target project 7 with WBS 12 passes, while a target of project 7
                    // with WBS 0 fails.
                    if (sendProjectId == projectId && sendWbsId == wbsId) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "费用结转规则第%s行项目与WBS不能与发送方项目与WBS相同。",
                                "SameWbsValidator_0", "bd-macc-opplugin"), i + 1));
                    }
                }
            }
        }
    }
}
