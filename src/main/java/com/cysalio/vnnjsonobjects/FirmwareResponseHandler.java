/*
 * Handles the firmware part of a cloud reply, which is a JSON array of upgrade jobs whose targets
 * object is keyed by address. handle reshapes each job's targets into a list through
 * translateTargets, deserializes the jobs with Gson, then matches them by id against every stored
 * job. Stored jobs only get their abort flag synced. New jobs get a folder, a firmware download
 * from the path built by getFirmwarePath, a verification check and then rows for the job and its
 * targets. Stored jobs missing from the reply go to cleaningDatabaseJobs, which deletes their
 * targets, firmware folder and row, and then the upgrade job is started if isJobRunning reports it
 * idle.
 */
package com.cysalio.vnnjsonobjects;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.cysalio.quartz.FirmwareUpgradeJob;
import com.cysalio.updatetools.UpdateTools;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwTargetDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CFUMService;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

/**
 * ResponseParser finds this bean among all ResponseHandler implementations and calls handle with
 * the value under the key returned by getKey.
 */
@Default
@ApplicationScoped
public class FirmwareResponseHandler extends ResponseHandler {

    private Logger log = Logger.getLogger(FirmwareResponseHandler.class);
 

    private static final String BASE_PATH_TEST = "https://s3.amazonaws.com/example-testing/";
    private static final String BASE_FIXED_PATH = "vk1.firmware.example/firmware-repository";
    private static final String BASE_PROXY_PATH = "files1.firmware.example";

    /**
     * getFirmwarePath appends this to the collector agent's VNN IP, and handle appends the
     * firmware id after it to form the download location.
     */
    private static final String BASE_PATH = "/elnoto-firmware-files/";


    @Inject
    private CollectorAgentDao collectorAgentDao;
    /**
     * Holds the upgrade jobs; handle compares the reply against every row it returns.
     */
    @Inject
    private FwUpgradeJobDao dao;
    @Inject
    private UpdateTools updateTools;
    
    /**
     * Cloud-context WebUtils, used only to download firmware files into the job folder.
     */
    @Inject
    @SecureContext.Cloud
    private WebUtils webUtils;

    /**
     * Holds RATarget rows, which are linked to their job through the jobId column and deleted by
     * that column.
     */
    @Inject
    private FwTargetDao targetDao;

     /**
      * Run at the end of handle so that newly stored jobs are processed.
      */
     @Inject
    private FirmwareUpgradeJob firmwareUpgradeJob;
     
     @Inject
     private CFUMService cfumService;

    /**
     * Name of the top-level reply field that this handler receives.
     */
    @Override
    String getKey() {
        return "firmware";
    }

    /**
     * Expects an array of objects that each have a targets object. getAsJsonArray and
     * getAsJsonObject throw IllegalStateException on any other shape, and a missing targets field
     * fails on null before anything is stored.
     */
    @Override
    public void handle(JsonElement jsonElement) {       
        //Translate targets format because GSON doesn't play nicely with dynamic objects.
        JsonArray json = new JsonArray();
        for(JsonElement jobElement : jsonElement.getAsJsonArray()){
            JsonObject job = jobElement.getAsJsonObject();
            // Replaces the targets object in place, so {"a": X} becomes
            // [{"ipAddress":"a","targets":X}], which Gson can bind to FirmwareUpgradeDto's target
            // list.
            job.add("targets", translateTargets(job.get("targets").getAsJsonObject()));
            json.add(job);
        }	
        log.info("New translated jobs json structure: " + json);
        Gson gson = GsonUtils.getBasicGson();
        // Reading into a set keeps jobs that are equal under FirmwareUpgradeDto's equals only
        // once.
        HashSet<FirmwareUpgradeDto> cloudJobs = gson.fromJson(json, new TypeToken<HashSet<FirmwareUpgradeDto>>(){}.getType());

        // Holds every stored job keyed by id. Matched jobs are removed below, so whatever remains
        // is cleaned up. If the query fails this reply is not handled: stored jobs can't be told
        // from new ones.
        HashMap<Long,FirmwareUpgradeDto> completedJobs = new HashMap<Long, FirmwareUpgradeDto>();

        //First check if old jobs already exist, if yes, check for abort and if not, download file and create new job
        try {
            for(FirmwareUpgradeDto dto : dao.queryForAll()){
                completedJobs.put(dto.getId(), dto);
            }
        }catch (SQLException e){
            log.error("Exception getting data from db", e);
            return;
        }

        for(FirmwareUpgradeDto job : cloudJobs) {
            // remove both finds the stored copy and takes it out of the cleanup map, so jobs that
            // are still in the reply are not deleted.
            FirmwareUpgradeDto savedJob = completedJobs.remove(job.getId());
            if(savedJob != null){
               log.info(job.getId() + " job already exists, checking for abort");
               // The abort flag is the only field copied onto a stored job, and the row is written
               // only when the flag differs.
               if(savedJob.isAbort() != job.isAbort()) {
                   savedJob.setAbort(job.isAbort());
                   try {
                       dao.update(savedJob);
                   } catch (SQLException e) {
                       log.error("Unable to update abort status of existing job", e);
                   }
               }
               continue;
            }else{
                log.info("Looks like we have got a new job " + job.getId());

                //Get base path from database
                String base_path = getFirmwarePath();
                // getFirmwarePath returns null when the collector agent lookup fails, which the
                // check below handles.
                log.debug("Base Path for S3: " + base_path);

                log.debug("Job FW: " + job.getFirmware().getId());

                StringBuilder builder = new StringBuilder();
                // One folder per job, named by its id under the RACA files path.
                // cleaningDatabaseJobs later deletes it as the parent of the firmware file.
                String filePath = builder.append(UpdateTools.getRACAFilesPath()).append(File.separator).append(job.getId()).toString();


                File firmwareFolder = new File(filePath);
                // mkdir returns false instead of throwing when the folder exists or cannot be
                // created.
                firmwareFolder.mkdir();

                if (base_path == null) {
                	log.error("No firmware path found!");
                	// Without a base path no firmware can be downloaded, so the loop over the
                	// reply stops here.
                	break;
                }else{
                    //Download the firmware file into the job folder
                    String firmwarePath = webUtils.downloadFile(base_path + job.getFirmware().getId(), filePath);
                    // The returned path is stored on the firmware so that cleanup can later find
                    // the file and its folder.
                    job.getFirmware().setFilePath(firmwarePath);

                    //Now check for file integrity
                    boolean verified = job.getFirmware().isFileVerified();

                    // Only verified firmware gets a job row; an unverified file is deleted and
                    // CFUM receives a cancel event.
                    if(verified){
                        // The receipt time is stamped before the job row is created.
                        job.setJobDate(new Date());
                        try {
                            //First create job then targets (ToDo: Transaction Management)
                            dao.create(job);

                            try {
                            	List<FirmwareUpgradeDto.RATarget> raTargets = job.getTargets();
                            	// Each target is tied to the new job's id and starts as Pending.
                            	// createOrUpdate means a target that is already stored is
                            	// overwritten instead of failing.
                            	for(FirmwareUpgradeDto.RATarget raTarget : raTargets ) {
                            		raTarget.setJobId(job.getId());
                            		raTarget.setStatus(FirmwareUpgradeDto.JobStatus.Pending);
                                    targetDao.createOrUpdate(raTarget);
                            	}
                            } catch (SQLException e1) {
                            	//Ugly transaction management facility; delete newly created job and all targets
                                log.error("Exception creating targets for new job", e1);
                                // Undoes the partial save: targets already written for this job
                                // are deleted first, then the job row. Rethrowing sends control to
                                // the outer catch, which logs the failure and records an event.
                                targetDao.delete(targetDao.queryForEq("jobId", job.getId()));
                                dao.deleteById(job.getId());
                                throw e1;
                            }
                        } catch (SQLException e) {
                            log.error("Exception creating new job:"+ job.getId(), e);
                            String eventName = "Could not save Job[" + job.getId() + "] due to - " + e.getMessage();
                            RockonTracker.addEvent(new Events(eventName, "cfum event", "457871684687454", "error", job.getId().toString()));
                            // Skips to the next job, so one failed save does not stop the others.
                            continue;
                        }
                    }else{
                    	// The file is removed before the cancel event because the job will never
                    	// be stored.
                    	job.getFirmware().deleteFirmwareFile();
                        //Tell CFUM That the job failed because file couldn't be verified
                        cfumService.addAgentCancelEvent(job, CFUMEvents.FAILED_FILE_VERIFICATION);
                    }
                }
            }
        }

        // What remains are stored jobs whose ids were absent from this reply.
        cleaningDatabaseJobs(completedJobs.values());
        // Starts the upgrade run straight away, and only when one is not already in progress, so
        // jobs stored above are picked up.
        if(!firmwareUpgradeJob.isJobRunning()) {
			try {
				firmwareUpgradeJob.execute(null);
			} catch (JobExecutionException e) {
		        log.error("Failed to start the firmware upgrade job", e);
			}
        }
    }

    /**
     * Turns the address-keyed map into a list in the map's entry order: each key becomes ipAddress
     * and its value becomes targets. An empty object gives an empty array.
     */
    private JsonArray translateTargets(JsonObject targetsMap) {
        JsonArray targetsList = new JsonArray();
        for(Map.Entry<String, JsonElement> raMapEntry : targetsMap.entrySet()) {
            JsonObject raListEntry = new JsonObject();

            raListEntry.addProperty("ipAddress", raMapEntry.getKey());
            raListEntry.add("targets", raMapEntry.getValue());

            targetsList.add(raListEntry);
        }
        return targetsList;
    }

    /**
     * Returns the collector agent's VNN IP followed by BASE_PATH, or null after logging when the
     * lookup throws SQLException.
     */
    private String getFirmwarePath(){
        try {
            return collectorAgentDao.getCollectorAgent().getVnnIp() + BASE_PATH;
        } catch (SQLException e) {
            log.error("Exception in getting firmware path", e);
        }
        return null;
    }


    /**
     * For each job it deletes the targets first, then the folder, then the job row. The catch is
     * outside the loop, so one SQLException stops the rest, and the remaining jobs stay stored and
     * come back on the next reply.
     */
    private void cleaningDatabaseJobs(Collection<FirmwareUpgradeDto> firmwareUpgradeDtos){

        try{
            for(FirmwareUpgradeDto dto : firmwareUpgradeDtos){
                log.info("clearing data for the completed job: " + dto.getId());

                //Delete all related targets
                List<FirmwareUpgradeDto.RATarget> raTargets = targetDao.queryForEq("jobId", dto.getId());
                targetDao.delete(raTargets);

                //Now, delete firmware file and its folder
                File firmwareFile = new File(dto.getFirmware().getFilePath());
                // A file that is already gone skips the folder step but still lets the database
                // rows be deleted.
                if(firmwareFile.exists()){
                    try {
                        //Deleting task folder
                        FileUtils.deleteDirectory(firmwareFile.getParentFile());
                        log.info("Successfully deleted firmware file for job: " + dto.getId());
                    } catch (IOException ex) {
                        log.error("Error in deleting firmware file folder", ex);
                    }
                }

                //Finally delete the job
                dao.delete(dto);
            }

        }catch (SQLException e){
            log.error("Error cleaning database jobs", e);
        }

    }

}
