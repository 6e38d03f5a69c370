/*
 * Validates the creating and manufacturing organizations of each entity. A missing creating org
 * adds an error and skips the rest; a missing manufacturing org passes. Otherwise the
 * manufacturing org is accepted when OrgHelper reports the creating org as its company, or when it
 * is the creating org after a duty filter or one of the orgs OrgUnitServiceHelper returns for the
 * creating org; if neither holds, an error is added.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.OrgHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CadBomAndRouterManuorgValidate  extends AbstractValidator{

    @Override
    public void validate()
    {
    	ExtendedDataEntity[] dataEntities = this.dataEntities;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			Object createorg = data.get("createorg");
			Object manuorg=data.get("manuorg");
			//校验创建组织是否填写
			if (createorg == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("请按要求填写创建组织", "CadBomAndRouterManuorgValidate_0", "bd-macc-opplugin"));
				continue;
			}
			if(manuorg!=null){
				//创建组织ID
				Long createorgId=getDataId(createorg);
				//生产组织ID
				Long manuorgId=getDataId(manuorg);
				List<Long> orgIdList=new ArrayList<Long>();
				// When the returned map is empty or holds no "id", isCorpOrg stays false and only
				// the list check below can pass the entity.
				Map<String, Long> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(manuorgId);
				boolean isCorpOrg=false;
				if (!companyByOrg.isEmpty() && companyByOrg.get("id") != null) {
					isCorpOrg=createorgId.equals(companyByOrg.get("id")); 
				}
				// The creating org itself counts only if it survives the duty filter; e.g.
				// creating org 100 with manufacturing org 100 passes here when 100 is kept.
				List<Long> useProOrg=OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(createorgId), "04");
				if(!CollectionUtils.isEmpty(useProOrg)){
					orgIdList.addAll(useProOrg);
				}
				List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10","04",createorgId, false);
				if(!CollectionUtils.isEmpty(productOrgs)){
					orgIdList.addAll(productOrgs);
				}
				// An error is added only when both the company match and the list membership fail.
				if(!isCorpOrg && !orgIdList.contains(manuorgId)){
					addErrorMessage(dataEntity, ResManager.loadKDString("创建组织与生产组织之间的生产职能和委托关系不正确，请检查。",
							"CadBomAndRouterManuorgValidate_2", "bd-macc-opplugin"));
				}
			}
		}
    }
    
    /**
     * Takes a loaded DynamicObject (its primary key), a Long, or anything whose text parses as a
     * long; text such as "abc" yields 0L instead of throwing.
     */
    private Long getDataId(Object data)
    {
        if(data instanceof DynamicObject) {
            return (Long)((DynamicObject) data).getPkValue();
        }else if (data instanceof Long) {
            return (Long)data;
        }
        try{
            return Long.parseLong(data.toString());
        }
        catch (Exception e){
            return 0L;
        }
    }

}
