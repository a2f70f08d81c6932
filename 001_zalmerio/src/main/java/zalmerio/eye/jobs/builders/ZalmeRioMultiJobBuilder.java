package zalmerio.eye.jobs.builders;

/** Builds a group job (ZalmeRioQueueGroupJob) whose children are built by single-job builders. */
public abstract class ZalmeRioMultiJobBuilder extends ZalmeRioJobBuilder
{
}
