/*
 * Passes project, tag, level and content to one LogUploader and returns its sendLog result, so the
 * upload runs on whichever executor takes the task.
 */
package app.task;

import com.melvimex.ggwin.net.request.LogUploader;

import java.util.concurrent.Callable;

/**
 * Sends one log report to the log server.
 */
public class ReportTask implements Callable<Boolean> {
    private final String project;
    private final String tag;
    private final String level;
    private final String content;

    public ReportTask(String project, String tag, String level, String content) {
        this.project = project;
        this.tag = tag;
        this.level = level;
        this.content = content;
    }

    @Override
    public Boolean call() {
        return new LogUploader(project, tag, level, content).sendLog();
    }
}
