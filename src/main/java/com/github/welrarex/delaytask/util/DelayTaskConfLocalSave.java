/*
 * Keeps local snapshot files for delay-task configuration in one directory that is chosen once,
 * when the singleton is created at class load. The constructor runs ensureDelaytaskPath, which
 * rewrites ROOT_PATH to the chosen directory. readSnapshots and snapshots then build each file
 * path as getDelaytaskPath plus "/" plus the file name. Both are synchronized on the singleton, so
 * a read never interleaves with a write.
 */
package com.github.welrarex.delaytask.util;

import com.github.welrarex.toolbox.ToolBox;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 延时任务的相关配置的本地缓存
 * 
 */
public class DelayTaskConfLocalSave {
    private static final Logger logger = LoggerFactory.getLogger(DelayTaskConfLocalSave.class);
    /**
     * Static initializers run in textual order, so this must stay above instance: the constructor
     * reads and rewrites it, and it would still be null if instance came first.
     */
    static String ROOT_PATH = "/data/welrarex/midware";
    private static DelayTaskConfLocalSave instance = new DelayTaskConfLocalSave();

    private DelayTaskConfLocalSave() {
        ensureDelaytaskPath();
    }

    public static DelayTaskConfLocalSave getInstance() {
        return instance;
    }

    /**
     * 从本地快照文件中读取数据
     * @param filename 文件名称
     * @return 快照数据
     */
    public synchronized String readSnapshots(String filename) throws Exception {
        // The filename is appended as given, so it is read from the directory ensureDelaytaskPath
        // settled on.
        String filepath = ToolBox.Strings.concat(getDelaytaskPath(), "/", filename);
        return ToolBox.Files.readAsString(new File(filepath), "UTF-8");
    }

    /**
     * 把内容保存到本地快照文件
     * @param filename 文件名
     * @param content 快照内容
     */
    public synchronized void snapshots(String filename, String content) throws Exception {
        String filepath = ToolBox.Strings.concat(getDelaytaskPath(), "/", filename);
        // The whole content is passed as a single list element, so the file holds exactly the text
        // the caller supplied.
        ToolBox.Files.writeLines(new File(filepath), Arrays.asList(content), false);
    }

    public String getDelaytaskPath() {
        return ROOT_PATH;
    }

    /**
     * 确保有可用的延时任务的本地存储目录
     */
    static void ensureDelaytaskPath() {
        try {
            File root = new File(ROOT_PATH);
            ToolBox.Files.tryMakeDirs(root);

            // Cases are tried in order. An existing delaytask subdirectory is reused; failing
            // that, the subdirectory is created under a writable root; failing that, a path under
            // the working directory is used. With user.dir "/app", for example, the fallback is
            // "/app/.welrarex/midware/delaytask", and with a blank user.dir the path stays
            // relative.
            File destDir = new File(ROOT_PATH + "/delaytask");
            if (root.exists() && destDir.exists() && destDir.isDirectory()) {
                ROOT_PATH = ROOT_PATH + "/delaytask";
            } else if (root.exists() && root.canWrite()) {
                ROOT_PATH = ROOT_PATH + "/delaytask";
                ToolBox.Files.ensureDirectory(ROOT_PATH);
            } else {
                ROOT_PATH = ".welrarex/midware/delaytask";
                String parentPath = ToolBox.Systems.getSystemProperty("user.dir", "");
                if (ToolBox.Strings.isNotBlank(parentPath)) {
                    ROOT_PATH = parentPath + System.getProperty("file.separator") + ".welrarex/midware/delaytask";
                }
                ToolBox.Files.ensureDirectory(ROOT_PATH);
            }
        } catch (Exception e) {
            // Errors are only logged, so ROOT_PATH keeps whatever value it had reached, and later
            // reads or writes fail at that path.
            logger.error("Failed to init delaytask directory: " + ROOT_PATH, e);
        }
    }
}
