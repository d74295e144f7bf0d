package smile.android.api.push.firebase;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import smile.android.api.mainclasses.ClientSingleton;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Only jobs tagged "singIn" do any work; any other tag finishes at once.
        if ("singIn".equals(jobParameters.getTag())) {
            try {
                // A failed sign-in is only printed. The job still reports no pending work and no
                // retry.
                ClientSingleton.getClassSingleton().getClientConnector().signIn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
