/*
 * Stops a root profit center group from being enabled while a different enabled root group of the
 * same type already exists. Each such entity gets one error. Groups that have a parent are skipped
 * without a query.
 */
package kd.bd.macc.opplugin;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterGroupEnableValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (dynamicObject == null) {
                continue;
            }
            // 当前层级是根节点才校验
            if (!CadEmptyUtils.isEmpty(dynamicObject.getLong("parent.id"))) {
                continue;
            }
            // The id filter leaves the entity itself out, so an already enabled root does not
            // clash with its own row. Parent 0 together with enable "1" selects the other enabled
            // roots.
            QFilter filter = new QFilter("id", "!=", dynamicObject.getPkValue());
            filter.and(new QFilter("parent", "=", 0L));
            filter.and(new QFilter("enable", "=", "1"));
            QFilter typeFilter = new QFilter("type", "=", dynamicObject.getString("type"));
            // Both filters are passed together, so a stored row must match id, parent, enable and
            // type at once. For example, enabling a root of type stdpcg fails if any other enabled
            // stdpcg root exists.
            if (QueryServiceHelper.exists("bd_profitcentergroup", new QFilter[]{filter, typeFilter})) {
                // Type "stdpcg" gets the standard-group wording; every other type gets the general
                // message.
                this.addErrorMessage(dataEntity,
                    "stdpcg".equals(dynamicObject.getString("type")) ? ResManager.loadKDString("已存在可用的根节点标准利润中心组，不能启用。",
                        "ProfitCenterGroupEnableValidator_0", "bd-macc-opplugin")
                        : ResManager.loadKDString("已存在可用的根节点利润中心组，不能启用。",
                            "ProfitCenterGroupEnableValidator_1", "bd-macc-opplugin"));
            }
        }
    }
}
