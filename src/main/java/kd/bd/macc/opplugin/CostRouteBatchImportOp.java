/*
 * Checks cost route bills before a batch import saves them. Each non-empty bill whose createorg is
 * null, or whose check throws, is removed from the list, with a failure logged at its start index
 * and its rows counted.
 */
package kd.bd.macc.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CostRouteBatchImportOp extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(CostRouteBatchImportOp.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();

        while(it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills stay in the list without any check.
            if (!bill.isEmpty()) {
                try {
                    JSONObject data = bill.getData();
                    // The test is on null only, so a createorg value that is present but empty
                    // passes.
                    if (data.get("createorg") == null) {
                        // Removing through the iterator keeps the loop valid while the list
                        // shrinks.
                        it.remove();
                        logger.log(bill.getStartIndex(), ResManager.loadKDString("导入失败。创建组织或者生产组织未填写,请检查。", "CostRouteBatchImportOp_0", "bd-macc-opplugin")).fail();
                        // The row count is the bill's span, end index minus start index plus one:
                        // rows 10 to 12 count as 3.
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    }
                } catch (Throwable throwable) {
                    // An exception while checking a bill removes it in the same way. The stack
                    // trace is logged only when the system parameter allows it, otherwise a
                    // generic message is logged, both at the bill's start index.
                    log.error(throwable);
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "CostRouteBatchImportOp_1", "bd-macc-opplugin"));
                    }

                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }
            }
        }

    }
}
