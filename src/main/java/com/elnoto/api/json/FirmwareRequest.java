/*
 * Carries a whole firmware file as Base64 text beside the job and RA target records, each turned
 * into JSON by the basic Gson.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Request of firmware/sendFirmware: the file ("file" Base64, "fileName"), the job ("job") and the RA target ("target").
 */
public class FirmwareRequest extends ElnotoJson
{
    public void addFile(File file)
    {
        try {
            // The whole file is read into memory and the text grows by a third: 3 bytes become 4
            // characters.
            addProperty("file", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            // When reading fails, the error is thrown unchecked and no fileName is set.
            throw new UncheckedIOException(e);
        }
        addProperty("fileName", file.getName());
    }

    public void addJobDetails(FirmwareUpgradeDto job)
    {
        add("job", GsonUtils.getBasicGson().toJsonTree(job));
    }

    public void addTargetDetails(FirmwareUpgradeDto.RATarget target)
    {
        add("target", GsonUtils.getBasicGson().toJsonTree(target));
    }
}
