/*
 * Blocks unaudit of a profit center group while it still has children with status "C" or is
 * referenced by a profit center. Each entity runs two independent existence checks against stored
 * data. Both checks can add a message, so one group may collect two errors.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterGroupUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (dynamicObject == null) {
                continue;
            }
            // 存在已审核的下级利润中心组，不能反审核
            QFilter filter = new QFilter("parent", "=", dynamicObject.getPkValue());
            filter.and(new QFilter("status", "=", "C"));
            if (QueryServiceHelper.exists("bd_profitcentergroup", new QFilter[]{filter})) {
                // 利润中心组“{0}/{1}”存在已审核的下级利润中心组，不能反审核。
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("利润中心组“%1$s/%2$s”存在已审核的下级利润中心组，不能反审核。",
                            "ProfitCenterGroupUnAuditOp_0", "bd-macc-opplugin"),
                        dynamicObject.getString("number"), dynamicObject.getString("name")));
            }
            // Any bd_profitcenter row that points at this group blocks, whatever that profit
            // center's own state. This check runs even when the child check above has already
            // failed.
            if (QueryServiceHelper.exists("bd_profitcenter", new QFilter[]{
                new QFilter("profitcentergroup", "=", dynamicObject.getPkValue())})) {
                // 利润中心组“{0}/{1}”已被“利润中心”引用，不能反审核。
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("利润中心组“%1$s/%2$s”已被“利润中心”引用，不能反审核。",
                            "ProfitCenterGroupUnAuditOp_1", "bd-macc-opplugin"),
                        dynamicObject.getString("number"), dynamicObject.getString("name")));
            }
        }
    }
}
