/*
 * Runs one long-poll loop for the RA at a given address on a dedicated single-thread executor.
 * startListening creates the poll process once, submits it, and waits at most one second to tell
 * an early failure from a live poll. stopListening interrupts the process through shutdownNow.
 * Each poll round GETs the RA's HighestLongSocket.jsp URI and turns any returned queue entry into
 * a local queue record, with its dates shifted by the clock difference between the RA and this
 * host. It then asks the RA to delete its copy and triggers the upload job. Rounds that bring no
 * data are padded to 60 seconds, and the loop ends only when interrupted or when the startup
 * lookup fails.
 */
package com.elnoto.fastalert;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.cysalio.communication.CACommunication;
import com.cysalio.quartz.FastQueueUploadJob;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.platform.BeanHolder;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.util.AnnotationLiteral;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

//***************************************************************************
// This class manages the FastCommunication for one RA
//***************************************************************************
public class FastCommunicatorManager {
	
	private static Logger log = Logger.getLogger(FastCommunicatorManager.class.getName());
	
	//*****************************************************
	// Attributes
	//*****************************************************
	InetAddress ipAddr;
	/**
	 * Set only once, by the first startListening; while it is non-null, later calls return false
	 * instead of starting a second process.
	 */
	private FastCommunicationProcess fastCommProc; // The Process of long-polling
	/**
	 * Used only for the one-second startup check in startListening.
	 */
	private Future futureResult;
	private ExecutorService threadExecutor;
	
	@Override
	public String toString() {
		// Includes isRunning(), so the text shows whether the poll thread is still inside pollRA.
		return "FastCommunicatorManager{" +
				"ipAddr=" + ipAddr.getHostAddress() +
				", Running: " + isRunning() +
				'}';
	}
	
	//*****************************************************
	// Constructors
	//*****************************************************
	public FastCommunicatorManager (InetAddress ipAddr) {
		super();
		this.ipAddr = ipAddr;
	}
	
	/**
	 * False before startListening and after the poll loop has exited for any reason, because run
	 * clears the flag in its finally.
	 */
	public boolean isRunning() {
		if (fastCommProc != null) {
			return fastCommProc.isRunning();
		}
		return false;
	}
	
	//*****************************************************
	// Getters
	//*****************************************************
	public InetAddress getIpAddr () {
		return ipAddr;
	}
	
	//*****************************************************
	// startListening
	// return true if listening was started, false if it's already listening
	// or the poll failed to start
	//*****************************************************
	public boolean startListening () {
		// A manager whose poll has ended is never restarted here; FastPollSetup replaces it with a
		// new manager instead.
		if (fastCommProc == null) {
			fastCommProc = new FastCommunicationProcess(ipAddr);
			
			// ThreadFactoryBuilder keeps a counter per built factory, so this manager's only
			// thread is named FastCommunicatorManager-0.
			threadExecutor = Executors.newSingleThreadExecutor(
					new ThreadFactoryBuilder().setNameFormat(getClass().getSimpleName().concat("-%d")).build());
			futureResult = threadExecutor.submit(fastCommProc);
			
			System.out.flush();
			
			try {
				// A normal return means run already finished within the second, for example after
				// a failed system-info lookup, and still yields true; isRunning then reports
				// false.
				futureResult.get(1, TimeUnit.SECONDS);
				
				return true;
			}
			catch (ExecutionException e) {
				// An ExecutionException means run threw a runtime exception within the first
				// second.
				log.error("", e);
				return false;
			}
			catch (InterruptedException e) {
				log.error("", e);
				log.debug("Interrupted!");
				return false;
			}
			catch (TimeoutException ex) {
				// the poll is still running after a second, so it is listening
				return true;
			}
		} else {
			return false;
		}
	}
	
	public void stopListening() {
		// shutdownNow interrupts the poll thread; the loop notices this at its next interrupt
		// check or while it sleeps.
		threadExecutor.shutdownNow();
	}
	
	//***********************************************************
	// Inner Class for the Long Poll
	//***********************************************************
	private static class FastCommunicationProcess implements Runnable {
		private static Logger log = Logger.getLogger(FastCommunicationProcess.class.getName());
		//*****************************************************
		// Attributes
		//*****************************************************
		private final InetAddress ipAddr;
		/**
		 * Volatile because the pool thread writes the flag and other threads read it through
		 * isRunning.
		 */
		private volatile boolean isRunning = false;
		/**
		 * These beans are looked up when startListening constructs the process, on the caller's
		 * thread.
		 */
		private CACommunication caCommunication =
				BeanHolder.getBean(CACommunication.class);
		private FastQueueUploadJob sendJob =
				BeanHolder.getBean(FastQueueUploadJob.class);
		private SystemInfoDao systemInfoDao =
				BeanHolder.getBean(SystemInfoDao.class);
		/**
		 * The Agent-qualified WebUtils instance is the one that performs the long-poll GET.
		 */
		private WebUtils webUtils =
				BeanHolder.getBean(WebUtils.class, new AnnotationLiteral<SecureContext.Agent>() {});
		private CAUtils caUtils =
				BeanHolder.getBean(CAUtils.class);
		
		//*****************************************************
		// Constructors
		//*****************************************************
		public FastCommunicationProcess (InetAddress ipAddr) {
			this.ipAddr = ipAddr;
		}
		//*****************************************************
		// run
		//*****************************************************
		public void run () {
			// isRunning is true only while pollRA runs; the finally clears it also when pollRA throws.
			// FastPollSetup replaces managers whose process reports false.
			isRunning = true;
			
			try {
				pollRA(ipAddr);
			} finally {
				isRunning = false;
			}
			
		}
		
		public boolean isRunning() {
			return isRunning;
		}
		
		//****************************************************
		// pollRA
		//****************************************************
		private void pollRA (InetAddress ipAddr) {
			URI url = null;
			try {
				// If the lookup fails, the method returns before the loop starts, so run ends at
				// once and isRunning becomes false.
				SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(ipAddr);
				url = systemInfoDto.getURI("/HighestLongSocket.jsp");
			} catch (URISyntaxException e) {
				log.error("Error building URI: ", e);
				return;
			} catch (SQLException e) {
				log.error("Could not get SystemInfo for " + ipAddr, e);
				return;
			}
			
			log.debug(ipAddr.getHostAddress()+" - Starting fastPoll for url: "+url);
			
			log.debug(ipAddr.getHostAddress() + " - INSIDE POLL RA: "+ipAddr.getHostAddress());
			while (true) {
				
				boolean fastQueueDataRecieved = false;
				// 60 seconds for long polling and 15 seconds for connect() timeout
				Long endTime = System.currentTimeMillis() + (60*1000);
				// Checked before each request, so an interrupt stops the loop without starting
				// another GET.
				if (Thread.currentThread().isInterrupted()) {
					log.debug(ipAddr.getHostAddress() + " - INTERRUPTED, BREAKING");
					break;
				}
				
				String getResult = null;
				try {
					// 60000 + 15000 gives a 75000 ms timeout, which lets the RA hold the request
					// for its full minute.
					Integer timeout = new Long(60 * 1000 + TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS)).intValue();
					HttpResponse response = webUtils.httpGet(url, timeout);

					StatusLine status = response.getStatusLine();
					log.debug("Got Response with statusCode=" + status.getStatusCode());
					
					// Any status other than 200 leaves getResult null, so the round skips
					// processing and goes to the wait step.
					if (status.getStatusCode() == 200) {
						getResult = IOUtils.toString(response.getEntity().getContent());
					} else {
						log.error("Failed to pollRA, httpGet status - [" + status.getStatusCode() + "] " +
						status.getReasonPhrase());
					}
				} catch (IOException | IllegalStateException ex) {
					// I/O failures are logged, and the loop carries on to the wait step rather
					// than ending.
					log.error("Error communicating with RA "+ipAddr.getHostAddress(), ex);
				}
				if (getResult != null) {

					// Gson returns null for an empty body, which is the case handled just below.
					QueueDto queueEntryFromRA = GsonUtils.getBasicGson().fromJson(getResult, QueueDto.class);
				
				
					if (queueEntryFromRA == null) {
						// We had some data from the node, but it wasn't the proper JSON for a QueueDto
						log.debug(ipAddr.getHostAddress() + "- RA had no fastqueue data");
					} else {
						// A fresh CompanyName wrapper is built for each entry, and the RA's JSON
						// is added to its site as a RecordingAgentV2.
						CompanyName fullJsonForAlertBlob = caUtils.generateAndPopulateCompanyName();
						fastQueueDataRecieved = true;
						RecordingAgentV2 blobFromFastAlert = GsonUtils.getVnnformatGson().fromJson(queueEntryFromRA.getJson(), RecordingAgentV2.class);
						fullJsonForAlertBlob.Command = "FAST_QUEUE";
						// Command stays FAST_QUEUE unless the entry's type is FAST_TRAP.
						if (queueEntryFromRA.getType().equals(QueueDto.AlertType.FAST_TRAP)) {
							fullJsonForAlertBlob.Command = "FAST_TRAP";
						}
					
						fullJsonForAlertBlob.site.addRecordingAgentV2Dot1(blobFromFastAlert);
					
						Date adjExpireDate;
						Date adjQueueDate;
							
						/* -------------------------------------------------------------------------
						Get the time difference and apply it to the queue and expire date
						----------------------------------------------------------------------------*/
						long timeDiffInMS = System.currentTimeMillis() -
								queueEntryFromRA.getCurrentDate().getTime();
							
						// Example: if the RA's current date reads 10:00:00 and the local clock
						// reads 10:00:05, the difference is +5000 ms, so an RA expiry of 10:05:00
						// is stored as 10:05:05.
						adjExpireDate = new Date(queueEntryFromRA.getExpireDate().getTime() +
								timeDiffInMS);
						adjQueueDate = new Date(queueEntryFromRA.getQueueDate().getTime() +
								timeDiffInMS);
					
						// Keep an unmodified copy of the entry for deleting it on the RA
						QueueDto queueForRADeletion;
						// The clone must be taken before setJsonViaObject and the date setters
						// change the entry, so the deletion request carries the RA's original
						// values.
						queueForRADeletion = (QueueDto) GeneralUtils.getDeepClone(queueEntryFromRA);
						
						try {
							
							queueEntryFromRA.setJsonViaObject(fullJsonForAlertBlob);
							
							queueEntryFromRA.setQueueDate(adjQueueDate);
							queueEntryFromRA.setExpireDate(adjExpireDate);
							
							QueueDao dao = BeanHolder.getBean(QueueDao.class);
						
							// The entry is stored locally before deletion; if addToQueue throws an
							// SQLException, the RA is not asked to delete the entry and no send is
							// triggered.
							dao.addToQueue(queueEntryFromRA);
							
							log.debug(ipAddr.getHostAddress()+ " - AddedToQueue");
							log.debug(GsonUtils.getPrettyBasicGson().toJson(queueEntryFromRA));
							
							// The result is only logged; a false or failed deletion does not undo
							// the local queue entry.
							Boolean deletedOnRA = caCommunication.deleteQueueObjectFromRA(ipAddr, queueForRADeletion);
							
							log.debug(ipAddr.getHostAddress()+" - Got FA: "+deletedOnRA);
							
							log.debug(ipAddr.getHostAddress()+" - Triggering fast alert queue send");
							
							// Triggering the upload job sends the newly queued entry without
							// waiting for its schedule.
							sendJob.trigger();
						
						} catch (SQLException|SchedulerException ex) {
							// A SchedulerException here comes from trigger, after the entry has
							// been stored and the deletion request sent.
							log.error("", ex);
						}
					}
				}
				// A second check, so an interrupt raised during the request or processing ends the
				// loop before any wait.
				if (Thread.currentThread().isInterrupted()) {
					log.debug(ipAddr.getHostAddress() + " - INTERRUPTED AFTER NORMAL AREA, BREAKING");
					break;
				}
				log.debug(ipAddr.getHostAddress() + " - Current Time: " + new Date(System.currentTimeMillis()));
				log.debug(ipAddr.getHostAddress() + " - End Time: " + new Date(endTime));
				// Only rounds without data wait. Example: a GET that fails after 2 s leads to a
				// sleep of about 58 s, while a round that received data starts the next GET at
				// once.
				if (System.currentTimeMillis() < endTime && !fastQueueDataRecieved) {
					long msWaitTime = endTime - System.currentTimeMillis();
					// Recomputed because time passes between the check above and this line.
					if (msWaitTime > 0) {
						log.debug(ipAddr.getHostAddress()+" - Waiting for "+(msWaitTime/1000.0) +" because the poll ended sooner than expected");
						try {
							Thread.sleep(msWaitTime);
						} catch (InterruptedException ex) {
							log.debug("Exception in the timeout during the wait");
							// An interrupt during the sleep clears the thread's interrupt flag, so
							// the loop breaks here instead of relying on the check at the top.
							break;
						}
						
					}
					
				}
			}
		}//end pollRA
	}//end inner class
	
}//end class
