package com.tridium.cloudLink.schedule;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BScheduleChannel;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIToCloudSchedulePolicy defines interface for BCloudSchedulePolicy (export)
 */
@NiagaraType
public interface BIToCloudSchedulePolicy extends BInterface
{
  BScheduleChannel getChannel();

  BOrd getScheduleReference();

  BControlSchedule validatePolicyReferences();

  String getFaultCause();

  BAbsTime getCloudVersion();

  void setCloudVersion(BAbsTime v);

  BCompletableFutureWrapper sendToCloud(BBoolean force);

  final int MIN_EXPORT_TIMEOUT = 30; //second(s)
  final int MAX_EXPORT_TIMEOUT = 300; //second(s)

  ////////////////////////////////////////////////////////////////
  // Send (to cloud)
  ////////////////////////////////////////////////////////////////

  public Optional<BControlSchedule> getToCloudSchedule();

  /**
   * Send schedule value to Niagara Cloud
   */
  public default BCompletableFutureWrapper doSend(BBoolean force) {
    BCloudSchedulePolicy policy = (BCloudSchedulePolicy)this;

    if (!policy.isRunning()) {
      return BCompletableFutureWrapper.make(CompletableFuture.completedFuture(false));
    }
    policy.executeInProgress();
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    try {
      final String errors = executeExportPolicy(force.getBoolean());
      if (errors.isEmpty()) {
        policy.executeOk();
        future.complete(true);
      } else {
        policy.executeFail(errors);
        future.complete(false);
      }
    } catch (Exception ex) {
      BCloudSchedulePolicy.log.log(Level.WARNING,
              String.format("Failed to export schedule %s - %s", policy.getDisplayName(null), ex.getMessage()),
              BCloudSchedulePolicy.log.isLoggable(Level.FINE) ? ex : null);
      future.completeExceptionally(ex);
      policy.executeFail(ex);
    }

    return BCompletableFutureWrapper.make(future);
  }

  /**
   * Validate schedule and send to cloud
   */
  public default String executeExportPolicy(boolean force) throws ExecutionException, InterruptedException, TimeoutException
  {
    BCloudSchedulePolicy policy = (BCloudSchedulePolicy)this;

    BScheduleChannel channel = getChannel();
    if (channel == null) {
      return BCloudSchedulePolicy.lex.getText("schedule.policy.channel.notFound");
    }

    BControlSchedule schedule = validatePolicyReferences();
    if (schedule == null) {
      BCloudSchedulePolicy.log.log(Level.INFO, String.format("Schedule export policy %s failed due to schedule reference validation error", policy.getDisplayName(null)));
      return getFaultCause();
    }

    // check if the schedule is excluded by tag
    if (TagUtil.hasTag(schedule, CloudLinkConstants.EXCLUDED)) {
      BCloudSchedulePolicy.log.fine(() -> String.format("Schedule export skipped for policy %s, target schedule %s is excluded by tag", policy.getDisplayName(null), getScheduleReference().encodeToString()));
      return "";
    }

    // check if the policy is excluded by tag
    if (TagUtil.hasTag(policy, CloudLinkConstants.EXCLUDED)) {
      BCloudSchedulePolicy.log.fine(() -> String.format("Schedule export skipped for policy %s, policy %s is excluded by tag", policy.getDisplayName(null), getScheduleReference().encodeToString()));
      return "";
    }

    // Skip unless forced or the local copy was modified after the last cloud version
    final BAbsTime modificationTime = (BAbsTime)schedule.get("lastModified");
    if (!force && !modificationTime.isAfter(getCloudVersion())) {
      BCloudSchedulePolicy.log.fine(() -> String.format("Schedule export skipped for policy %s, target schedule %s is already up to date", policy.getDisplayName(null), getScheduleReference().encodeToString()));
      return "";
    }

    channel.sendSchedule(this).get(computeExportTimeout(policy), TimeUnit.SECONDS);

    final BChannelConfig channelConfig = channel.getChannelConfig();
    if (channelConfig instanceof IUploadChannelConfig && ((IUploadChannelConfig)channelConfig).getUploadToCloud()) {
      setCloudVersion(modificationTime);
    }

    return "";
  }

  static long computeExportTimeout(BCloudSchedulePolicy policy) {
    //automatically calculate the timeout based on custom interval

    // The default timeout in seconds
    long newTimeout = 300;

    final BTriggerMode triggerMode = policy.getExecutionTime().getTriggerMode();

    if (triggerMode.getType().is(BIntervalTriggerMode.TYPE)) {
      final BIntervalTriggerMode intervalTriggerMode = triggerMode.as(BIntervalTriggerMode.class);
      int tempIntervalInSeconds = intervalTriggerMode.getInterval().getSeconds();

      if (tempIntervalInSeconds < MIN_EXPORT_TIMEOUT) {
        newTimeout = MIN_EXPORT_TIMEOUT;
      } else if (tempIntervalInSeconds <= MAX_EXPORT_TIMEOUT) {
        //80 percentage of the interval time
        newTimeout = (tempIntervalInSeconds * 80) / 100;
      }
    }

    return newTimeout;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BIToCloudSchedulePolicy.class);
}
