/*
 * Refuses to delete a project kind that a project uses. A first pass collects the kind ids of all
 * bills in the batch. Two batch queries then find which of them bd_project references through
 * group and pmpd_project references through pjtype. A second pass reports each bill whose kind is
 * in that union and names the kind.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectCalcRuleDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 收集项目分类ID集合
		Set<Object> projectKindIds = new HashSet<>();
		// Bills with no project kind, or with no primary key value, are left out and never get a
		// message.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// 获取项目分类
			DynamicObject projectKind = bill.getDynamicObject("projectkind");
			if (projectKind != null) {
				Object projectKindId = projectKind.getPkValue();
				if (projectKindId != null) {
					projectKindIds.add(projectKindId);
				}
			}
		}
		
		// 如果项目分类ID集合为空，无需查询，直接返回
		if (projectKindIds.isEmpty()) {
			// With no kind ids there is nothing to check, and no query is run.
			return;
		}
		
		// 收集被引用的项目分类ID
		Set<Object> referencedKindIds = new HashSet<>();
		// 查询bd_project表
		QFilter bdFilter = new QFilter("group", "in", projectKindIds);
		DynamicObjectCollection bdResults = QueryServiceHelper.query("bd_project", "group.id", new QFilter[] { bdFilter });
		for (DynamicObject result : bdResults) {
			Object groupId = result.get("group.id");
			if (groupId != null) {
				referencedKindIds.add(groupId);
			}
		}
		
		// 查询pmpd_project表
		QFilter pmpdFilter = new QFilter("pjtype", "in", projectKindIds);
		// Results from both tables go into one set, so a kind used in either table blocks its
		// deletion.
		DynamicObjectCollection pmpdResults = QueryServiceHelper.query("pmpd_project", "pjtype.id", new QFilter[] { pmpdFilter });
		for (DynamicObject result : pmpdResults) {
			Object pjtypeId = result.get("pjtype.id");
			if (pjtypeId != null) {
				referencedKindIds.add(pjtypeId);
			}
		}
		
		// 如果被引用的项目分类ID集合为空，无需校验，直接返回
		if (referencedKindIds.isEmpty()) {
			// If no kind is referenced, every bill passes.
			return;
		}
		
		// 校验每条数据记录，直接在循环内报错
		String errorMsg = ResManager.loadKDString("%s失败，项目分类“%s”已被项目引用，不允许删除。", "ProjectCalcRuleDeleteValidator_0", "bd-macc-opplugin");
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject projectKind = bill.getDynamicObject("projectkind");
			if (projectKind != null) {
				Object projectKindId = projectKind.getPkValue();
				if (projectKindId != null && referencedKindIds.contains(projectKindId)) {
					String projectKindName = projectKind.getString("name");
					// The first %s takes the operation name and the second takes the kind's name
					// field.
					String error = String.format(errorMsg, getOperationName(), projectKindName);
					addErrorMessage(dataEntity, error);
				}
			}
		}
	}
}
