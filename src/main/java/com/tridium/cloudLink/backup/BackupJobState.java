package com.tridium.cloudLink.backup;

import java.util.concurrent.CompletableFuture;

import javax.baja.job.BJob;

/**
 * BackupJobState contains the state of the backup job and the notes which are used for
 * processing the backup.
 */
public class BackupJobState {
  /**
   * The three references are final and set only in the constructor, so they never change. The job
   * and future themselves may still change state.
   */
  private final BJob job;
  private final CompletableFuture<Void> future;
  private final String notes;

  /**
   * Creates a new instance of {@link BackupJobState}.
   *
   * @param job    job to be executed.
   * @param future future to be completed when the job is done.
   * @param notes  information associated with the backup.
   */
  public BackupJobState(BJob job, CompletableFuture<Void> future, String notes) {
    // No argument is checked, so a null job, future or note is stored as given.
    this.job = job;
    this.future = future;
    this.notes = notes;
  }

  public String getNotes() {
    return notes;
  }

  public BJob getJob() {
    return job;
  }

  public CompletableFuture<Void> getFuture() {
    return future;
  }
}
