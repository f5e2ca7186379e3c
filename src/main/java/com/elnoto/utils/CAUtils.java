/*
 * Reads the collector agent's stored settings to build the CompanyName/Site report and to find the
 * VNN address. generateAndPopulateCompanyName copies the collector agent row, then fills each
 * optional extra in its own try, so a failing source leaves only that field unset. getVNNIP falls
 * back from the database to vnnip.txt and then to a fixed default.
 */
package com.elnoto.utils;

import com.cysalio.updatetools.UpdateTools;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.proxy.ProxyDao;
import com.elnoto.db.proxy.ProxyDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.libraries.vnnjsonobjects.Site;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CAUtils {
	private static Logger log = Logger.getLogger(CAUtils.class.getName());
	
	@Inject
	private ConfigDao confDao;
	@Inject
	private CacheDao cacheDao;
	@Inject
	private CollectorAgentDao dao;
	@Inject
	private UpdateTools updateTools;
	@Inject
	private SharedUpdateUtils sharedUpdateUtils;
	@Inject
	private ProxyDao proxyDao;
	
	public CompanyName generateAndPopulateCompanyName() {
		CompanyName company = new CompanyName();
		company.site = new Site();

		// If the collector agent row cannot be read, everything in this block is skipped and the
		// result carries only an empty Site plus caVersion.
		try {
			CollectorAgentDto dto = dao.getCollectorAgent();
			company.companyName = dto.getCompanyName();
			company.site.name = dto.getSiteId();
			company.site.siteKey = dto.getSiteKey();
			company.site.siteVMS = dto.getSiteVms();
			company.site.siteAddress = dto.getSiteAddress();
			company.site.siteEmail = dto.getSiteEmail();
			company.site.vnnUrl = dto.getVnnIp();
			try {
				company.site.siteId=confDao.getValueByKey("VNN_SITE_ID");
			} catch( Exception ex) {
			}	
			try {
				company.site.addObjectToDebug("CacheLen", cacheDao.getCacheCount() );
			}catch(Exception ex) {
			}
			try {
				company.site.caTomcatVersion = BasicConfig.getTomcatVersion();
			}catch(Exception e){
			}		
			try {
				company.site.racaFilesVersions = updateTools.getRACAFilesVersions();
			} catch (Exception ex){
			}
			try {
				// Unlike the other extras, a failure here is logged. isUsingProxy is true for any
				// non-null proxy URL, including an empty string.
				ProxyDto proxyDto = proxyDao.getProxyInfo();
				// only report whether a proxy is configured
				company.site.isUsingProxy = proxyDto.getProxyUrl() != null;
			}catch(Exception e){
				log.error("",e);
			}
		} catch ( Exception ex) {
		}
		
		// Set outside every try, so it is present even when all database reads fail.
		company.site.caVersion = Integer.toString(SharedUpdateUtils.getAgentVersion());
		return company;		
	}
	
	public String getVNNIP(){
		// A null address in the stored row is returned as is. Only an exception moves on to
		// vnnip.txt, whose contents are returned untrimmed, and then to the default URL.
		try{
			CollectorAgentDto dto = dao.getCollectorAgent();			
			return dto.getVnnIp();
		}catch (Exception ex){
			log.debug("Couldn't get VNN IP from DB");
			if( FileSystemUtils.FileExists("vnnip.txt")){
				return FileSystemUtils.ReadTextFile("vnnip.txt");
			}
			return "https://vnn-host.example";
		}		
	
	}
}
