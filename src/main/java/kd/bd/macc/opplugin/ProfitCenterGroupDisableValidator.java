/*
 * Blocks disabling a profit-center group while an enabled child group exists or a profit center
 * refers to it. Both queries run for each record, so one record can receive two messages, each
 * naming the group by number and name.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterGroupDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Records without a data entity are skipped and receive no message.
            if (dynamicObject == null) {
                continue;
            }

            // 存在可用的下级利润中心组
            QFilter filter = new QFilter("parent", "=", dynamicObject.getPkValue());
            // Only enabled children (enable = "1") block the disable; disabled child groups do
            // not.
            filter.and(new QFilter("enable", "=", "1"));
            if (QueryServiceHelper.exists("bd_profitcentergroup", new QFilter[]{filter})) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("利润中心组“%1$s/%2$s”存在可用的下级利润中心组，不能禁用。", "ProfitCenterGroupUnAuditOp_2", "bd-macc-opplugin")
                        , dynamicObject.getString("number"), dynamicObject.getString("name")));
            }
            // 已被“利润中心”引用
            if (QueryServiceHelper.exists("bd_profitcenter", new QFilter[]{new QFilter("profitcentergroup", "=", dynamicObject.getPkValue())})) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("利润中心组“%1$s/%2$s”已被“利润中心”引用，不能禁用。", "ProfitCenterGroupUnAuditOp_3", "bd-macc-opplugin")
                        , dynamicObject.getString("number"), dynamicObject.getString("name")));
            }
        }
    }
}
