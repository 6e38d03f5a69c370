/* Stand-in for the platform: a batch import, which saves each remaining bill as a row of its entity. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import standin.Store;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The data lists a map with the "id" of each saved bill. */
    public ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (ImportBillData bill : billdatas) {
            if (bill.isEmpty()) {
                continue;
            }
            DynamicObject row = Store.toDynamicObject(Store.type(billFormId), bill.getData());
            Store.save(row);
            saved.add(Map.of("id", row.getPkValue()));
        }
        return ApiResult.success(saved);
    }
}
