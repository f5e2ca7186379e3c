package com.elnoto.web.servlet;

import com.cysalio.quartz.ShareConfigToRAs;
import com.cysalio.utils.RaCaUpdateAndSend;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.RequestUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The class is a servlet, used to set configuration information (specifically:
 * Cache size, Interval length, and fast interval switch setting) Depending on
 * the setting specified by the user.
 */

@WebServlet("/setConfig")
public class SetConfigServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(SetConfigServlet.class.getName());

	public static final String SEND_INTERVAL = "SEND_INTERVAL";
	public static final String CACHE_SIZE = "CACHE_SIZE";

	public static final String FAST_CAMERA_INTERVAL = "FAST_CAMERA_INTERVAL";

	Boolean configDataSet = false;
	@Inject
	private ConfigDao configDao;

	@Inject
	private RaCaUpdateAndSend raCaUpdateAndSend;

	@Inject
	private CAConfigService configService;

	@Inject
	private CacheDao cacheDao;

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// extract sent values:
		String cacheSize = RequestUtils.findParameterByName(request, CACHE_SIZE);
		String sendInterval = RequestUtils.findParameterByName(request, SEND_INTERVAL);
		String fastCameraInterval = RequestUtils.findParameterByName(request, FAST_CAMERA_INTERVAL);

		try {

			String oldCacheSize = configDao.getValueByKey("CacheSize");
			String oldSendInterval = configDao.getValueByKey("IntervalLength");
			String oldFastPollCameraInterval = configDao.getValueByKey("CameraFastAlert");

			// a send interval that is no number stores nothing
			int newSendTime = Integer.parseInt(sendInterval);

			// Update DB with new values:
			configDao.addOrUpdateKeyValue("CacheSize", cacheSize);
			configDao.addOrUpdateKeyValue("IntervalLength", sendInterval);
			configDao.addOrUpdateKeyValue("CameraFastAlert", fastCameraInterval);

			if (!oldCacheSize.equals(cacheSize)) {
				cacheDao.shrinkToMaxIfNeeded();
			}
			if (!oldSendInterval.equals(sendInterval)) {
				raCaUpdateAndSend.setSendTime(newSendTime);
			}
			if (!oldFastPollCameraInterval.equals(fastCameraInterval)) {

				// Notify Remote Alert the settings have changed, then tell the CAConfigService to modify itself (which changes the msgservice's values)
				log.debug("We are changing the fastPoll interval to: " + fastCameraInterval);
				ShareConfigToRAs raShare = new ShareConfigToRAs();
				raShare.trigger();
				configService.enableOrDisableFastAlertingViaConfig();

			}

			// Set attribute for success message and send back to config.jsp
			configDataSet = true;
			request.setAttribute("configDataSet", configDataSet);

		} catch (Exception e) {
			log.error("", e);
		}

		request.getRequestDispatcher("config.jsp").forward(request, response);

	}
}
