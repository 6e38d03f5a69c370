/*
 * Looks up an org's company with a bos_org query and returns it in a map under the key "id".
 */
package kd.bd.macc.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织查询
 */
public class OrgHelper {

    /**
     * 组织所属公司：返回的map中"id"为公司ID，组织没有所属公司时为空map
     */
    public static Map<String, Long> getCompanyByOrgAndCorporation(Long orgId) {
        Map<String, Long> company = new HashMap<>(1);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "company",
                new QFilter("id", "=", orgId).toArray());
        // Only the first row is read; a missing org or a company id of 0 leaves the map empty.
        if (!orgs.isEmpty() && orgs.get(0).getLong("company") != 0L) {
            company.put("id", orgs.get(0).getLong("company"));
        }
        return company;
    }
}
