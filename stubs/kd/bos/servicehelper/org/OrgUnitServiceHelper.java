/*
 * Stand-in for the platform: organizations are the store's bos_org rows, each with its duties as
 * an entry "duties" (rows with "duty"), and delegations are bos_org_relation rows (fromviewtype,
 * toviewtype, fromorg, toorg).
 */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The organizations of the list that hold the duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        return Store.select("bos_org", "id", new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("duties.duty", "=", duty)})
                .stream().map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * The organizations of view type toViewType to which the organization delegates under view
     * type fromViewType.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return Store.select("bos_org_relation", "toorg", new QFilter[]{new QFilter("fromviewtype", "=", fromViewType),
                new QFilter("toviewtype", "=", toViewType), new QFilter("fromorg", "=", orgId)})
                .stream().map(row -> row.getLong("toorg")).distinct().collect(Collectors.toList());
    }
}
