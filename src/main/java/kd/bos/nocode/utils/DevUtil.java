package kd.bos.nocode.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Writes designs as deployable files into {dir}/metadata: an app as {appId}.app (its deployable metadata),
 * a form as {formId}.dym (its designer JSON), each on one line.
 */
public class DevUtil {
    private DevUtil() {
    }

    /** Writes the app's design; scene names the export it is part of. */
    public static void expAppMetadata(String appId, String dir, String scene) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app == null) {
            throw new IllegalArgumentException("应用不存在：" + appId);
        }
        AbstractDesignMeta design = new AbstractDesignMeta();
        design.setId(appId);
        design.setDataXml(new MetadataSerializer("AppModel").buildDiffXml(app, null));
        DeployAppMetadata deploy = new DeployAppMetadata();
        deploy.setDesignMetas(Collections.singletonList(design));
        write(dir, appId + ".app", new DcxmlSerializer(DeployAppMetadata.getDCBinder()).serializeToString(deploy, null));
    }

    /** Writes the form's design; scene names the export it is part of. */
    public static void expFormMetadata(String formId, String dir, String scene) {
        Object design = MetadataDao.loadDesignerMetadata(formId);
        if (design == null) {
            throw new IllegalArgumentException("表单不存在：" + formId);
        }
        write(dir, formId + ".dym", SerializationUtils.toJsonString(design));
    }

    private static void write(String dir, String name, String text) {
        try {
            Path folder = Paths.get(dir, "metadata");
            Files.createDirectories(folder);
            Files.write(folder.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
