package lib.cron.scheduler;

import it.sauronsoftware.cron4j.Scheduler;

/**
 * The boot service's task scheduler: cron4j's Scheduler under the name its callers use.
 */
public class XmppHelper extends Scheduler {
}
