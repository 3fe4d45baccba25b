/*
 * Spring FactoryBean that builds a Shiro filter-chain section: it parses the static
 * filterChainDefinitions text as an Ini, takes its default unnamed section, and adds one entry for
 * each SysPermission with a non-blank URL and token. As a non-singleton, the section is rebuilt on
 * each request for the bean.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.List;

import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.service.base.SysPermissionServiceI;

import org.apache.shiro.config.Ini;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class XbrlChainFilterBuff implements FactoryBean<Ini.Section> {

	public static String filterChainDefinitions;
	/**
	 * The 0 inside the brackets is replaced with a token, so token user:edit gives
	 * authc,perms[user:edit].
	 */
	public final static String PREMISSION_STRING = "authc,perms[0]";
	@Autowired
	private SysPermissionServiceI sysPermissionService;
	
	@Override
	public Ini.Section getObject() throws Exception {
		Ini ini = new Ini();
		ini.load(filterChainDefinitions);
		Ini.Section section = ini.getSection("");
		List<SysPermission> sysPermissions = sysPermissionService.find("from SysPermission");
		if(sysPermissions!=null && sysPermissions.size()>0){
			for(SysPermission sysPermission:sysPermissions){
				if(sysPermission.getUrl()!=null&&sysPermission.getToken()!=null&&!"".equals(sysPermission.getUrl().trim())&&!"".equals(sysPermission.getToken().trim())){
					String permission = PREMISSION_STRING.replaceFirst("0", sysPermission.getToken().trim());
					// A URL already in the loaded definitions is overwritten by the database
					// entry.
					section.put(sysPermission.getUrl().trim(), permission);
				}
			}
		}
		return section;
	}

	@Override
	public Class<?> getObjectType() {
		return this.getClass();
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	public String getFilterChainDefinitions() {
		return filterChainDefinitions;
	}

	/**
	 * Writes the static field, so every instance shares the last value set; it must be set before
	 * getObject runs.
	 */
	public void setFilterChainDefinitions(String filterChainDefinitions) {
		XbrlChainFilterBuff.filterChainDefinitions = filterChainDefinitions;
	}

}
