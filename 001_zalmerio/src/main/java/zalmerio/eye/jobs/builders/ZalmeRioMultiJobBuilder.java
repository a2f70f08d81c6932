package zalmerio.eye.jobs.builders;

/** Builds a group job of child jobs. */
public abstract class ZalmeRioMultiJobBuilder extends ZalmeRioJobBuilder
{
}
