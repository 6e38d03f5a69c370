/*
 * Checks each route's process entries for an operation number repeated under the same parent
 * sequence, and adds an error for each repeat.
 */
package kd.bd.macc.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线操作校验：同一工序序列下工序号不能重复
 */
public class CadRouterOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject route = dataEntity.getDataEntity();
            // The set is created per route, so the same pair in two different routes is not
            // reported.
            Set<String> seqOperations = new HashSet<>(16);
            // Each repeat after the first is reported once per row.
            for (DynamicObject process : route.getDynamicObjectCollection("processentry")) {
                String parent = process.getString("parent");
                String operationNo = process.getString("operationno");
                // The key joins sequence and operation number, e.g. "1@10"; Set.add returns false
                // when the key is already present, which marks the repeat.
                if (!seqOperations.add(parent + "@" + operationNo)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序号“%2$s”重复。",
                            "CadRouterOpValidate_0", "bd-macc-opplugin"), parent, operationNo));
                }
            }
        }
    }
}
