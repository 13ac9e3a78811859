/*
 * Singleton that queues report texts on one background thread, so ReportTasks run one at a time in
 * submission order.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Reporter {

    private static final Reporter instance = new Reporter();

    private final String project;
    private final String projectTag;

    private final ExecutorService executor;

    private Reporter() {
        executor = Executors.newSingleThreadExecutor();

        // Read on first getInstance; before ProjectConfig.init this gives "unknown" and tag
        // "unknown-app-android".
        project = ProjectConfig.getInstance().getString("value/report/proj", "unknown");
        projectTag = project + "-" + ProjectConfig.getInstance().getString("value/report/tag", "app-android");
    }

    public static Reporter getInstance() {
        return instance;
    }

    public void report(String content) {
        executor.submit(new app.task.ReportTask(project, projectTag, "info", content));
    }
}
