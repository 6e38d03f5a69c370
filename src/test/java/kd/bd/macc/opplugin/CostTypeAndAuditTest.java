/*
 * Covers the cost type unaudit check and the audit-stamping plug-ins, reading results from
 * Runner.Result and the saved rows from Cases.stored.
 */
package kd.bd.macc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Runner;

public class CostTypeAndAuditTest {

    @Test
    public void costTypeUnauditIsRefusedOncePerReferringTable() {
        StringBuilder tables = new StringBuilder();
        // Seven tables each hold two rows that point at cost type 10.
        for (String table : new String[]{"cad_matcostinfo", "cad_subelement_material", "cad_outsourceprice", "cad_purprices",
                "cad_resourcerate", "cad_bomsetting", "cad_routersetting"}) {
            tables.append(table).append(":[{id:1,costtype:{id:10}},{id:2,costtype:{id:10}}],");
        }
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.CostTypeUnAuditOpPlugin", "cad_costtype", "unaudit",
                "tables:{" + tables + "},data:[{id:10,number:'CT01'},{id:11,number:'CT02'}]");
        // There is one message per referring table, not one per row, and CT02, which nothing
        // references, is the only row left.
        assertEquals(Arrays.asList(
                "row 1: “物料成本信息”已引用该成本类型，不能反审核。",
                "row 1: “成本子要素与物料对应表”已引用该成本类型，不能反审核。",
                "row 1: “产品委外标准价目表”已引用该成本类型，不能反审核。",
                "row 1: “产品采购标准价目表”已引用该成本类型，不能反审核。",
                "row 1: “资源标准工时费率表”已引用该成本类型，不能反审核。",
                "row 1: “成本BOM设置”已引用该成本类型，不能反审核。",
                "row 1: “成本工艺路线设置”已引用该成本类型，不能反审核。"), result.messages);
        assertEquals(1, result.rows.length);
        assertEquals(11L, result.rows[0].getPkValue());
    }

    @Test
    public void baseAuditStampsTheUserAndDateAndSaves() {
        Cases.run("kd.bd.macc.opplugin.BaseAuditOpPlugin", "bd_costitem", "audit", "data:[{id:5,number:'A'}]");
        DynamicObject saved = Cases.stored("bd_costitem").get(0);
        // The auditor is stored as the text "1", the user that Cases.run passes.
        assertEquals("1", saved.get("auditor"));
        assertEquals("1", saved.get("auditor_id"));
        assertNotNull(saved.get("auditdate"));
    }

    @Test
    public void baseUnauditClearsTheStampsAndSaves() {
        Cases.run("kd.bd.macc.opplugin.BeseUnAuditOpPlugin", "bd_costitem", "unaudit",
                "data:[{id:5,number:'A',auditor:'1',auditor_id:'1',auditdate:'2024-01-31'}]");
        DynamicObject saved = Cases.stored("bd_costitem").get(0);
        // The three stamps are cleared, while other fields such as number are saved unchanged.
        assertNull(saved.get("auditor"));
        assertNull(saved.get("auditor_id"));
        assertNull(saved.get("auditdate"));
        assertEquals("A", saved.get("number"));
    }

    /**
     * Declares bd_stamped with audit, cancel and enable fields, three of them bound to bos_user,
     * and one user U1 with id 1.
     */
    private static final String STAMPED = "metadata:{bd_stamped:{auditor:{base:'bos_user'},audittime:{},canceler:{base:'bos_user'},"
            + "canceltime:{},enableuser:{base:'bos_user'}}},tables:{bos_user:[{id:1,number:'U1',name:'张三'}]},";

    @Test
    public void auditAndDisableStampTheDeclaredFieldsOrTheirFallbacks() {
        Cases.run("kd.bd.macc.opplugin.AuditUnauditEnableDisableOp", "bd_stamped", "audit", STAMPED + "data:[{id:5}]");
        DynamicObject audited = Cases.stored("bd_stamped").get(0);
        // The user field resolves to U1 and audittime is filled, while auditdate, which bd_stamped
        // does not declare, stays null.
        assertEquals("U1", audited.getString("auditor.number"));
        assertNotNull(audited.get("audittime"));
        assertNull(audited.get("auditdate"));

        Cases.run("kd.bd.macc.opplugin.AuditUnauditEnableDisableOp", "bd_stamped", "disable",
                STAMPED + "data:[{id:5,enableuser:{id:1}}]");
        DynamicObject disabled = Cases.stored("bd_stamped").get(0);
        // Disabling clears the enabling user and stamps the canceler and the cancel time.
        assertNull(disabled.get("enableuser"));
        assertEquals("U1", disabled.getString("canceler.number"));
        assertNotNull(disabled.get("canceltime"));
    }

    @Test
    public void unauditAndEnableClearTheDeclaredFields() {
        Cases.run("kd.bd.macc.opplugin.AuditUnauditEnableDisableOp", "bd_stamped", "unaudit",
                STAMPED + "data:[{id:5,auditor:{id:1},audittime:'2024-01-31'}]");
        DynamicObject unaudited = Cases.stored("bd_stamped").get(0);
        assertNull(unaudited.get("auditor"));
        assertNull(unaudited.get("audittime"));

        Cases.run("kd.bd.macc.opplugin.AuditUnauditEnableDisableOp", "bd_stamped", "enable",
                STAMPED + "data:[{id:5,canceler:{id:1},canceltime:'2024-01-31'}]");
        DynamicObject enabled = Cases.stored("bd_stamped").get(0);
        // Enabling stamps enableuser and clears canceler and canceltime, while the undeclared
        // enabledate stays null.
        assertEquals("U1", enabled.getString("enableuser.number"));
        assertNull(enabled.get("canceler"));
        assertNull(enabled.get("canceltime"));
        assertNull(enabled.get("enabledate"));
    }
}
