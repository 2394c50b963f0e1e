package support;

/**
 * Runs doInBackground, by default the job's run, on a thread of its own.
 */
public class BackgroundTask {
    private BackgroundJob job;

    public BackgroundTask() {
    }

    public BackgroundTask(BackgroundJob job) {
        this.job = job;
    }

    public Object doInBackground(Object... args) {
        return job.run(args);
    }

    public void execute(Object... args) {
        new TaskRunner(this, args).start();
    }
}
