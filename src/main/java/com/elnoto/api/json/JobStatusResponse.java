/*
 * Reads a job status back from a reply that extends JsonResponse.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.v2.libraries.utils.GsonUtils;

/**
 * Reply of firmware/getJobStatus and firmware/requestAbort ("jobStatus": JobStatus name).
 */
public class JobStatusResponse extends JsonResponse
{
    private static final String JOB_STATUS = "jobStatus";

    public FirmwareUpgradeDto.JobStatus getJobStatus()
    {
        // Gson reads the enum by its constant name and gives null when "jobStatus" is absent.
        return GsonUtils.getBasicGson().fromJson(get(JOB_STATUS), FirmwareUpgradeDto.JobStatus.class);
    }

    public boolean hasJobStatus()
    {
        return has(JOB_STATUS);
    }
}
