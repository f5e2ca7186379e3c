package com.elnoto.api.json;

/**
 * Request of firmware/getJobStatus and firmware/requestAbort.
 */
public class JobStatusRequest extends ElnotoJson
{
    public void setJobId(Long jobId)
    {
        addProperty("jobId", jobId);
    }
}
