package io.papermc.paper.threadedregions.scheduler;

/** Stand-in of the Paper/Folia API: a task handed to the task's own code; the plug-in calls nothing on it. */
public interface ScheduledTask {
}
