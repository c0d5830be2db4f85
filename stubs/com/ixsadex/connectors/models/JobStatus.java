// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.models;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of one job run: running until it ends (finished, stopped, aborted) or fails, its counters,
 * the failure if there was one, and when it ended.
 */
public class JobStatus {

  public enum State { RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION }

  private final String id;
  private volatile State state = State.RUNNING;
  private final Map<String, Long> counters = Collections.synchronizedMap(new TreeMap<>());
  private volatile Throwable failure;
  private volatile long endTime = -1;

  public JobStatus(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public State getState() {
    return state;
  }

  public boolean isOneOf(State... states) {
    return Arrays.asList(states).contains(state);
  }

  public void setCounter(String name, Number value) {
    counters.put(name, value == null ? 0L : value.longValue());
  }

  public Map<String, Long> getCounters() {
    synchronized (counters) {
      return new TreeMap<>(counters);
    }
  }

  /** Ends the job with the given state; a job that has already ended keeps its state. */
  public synchronized void end(State state) {
    if (this.state == State.RUNNING) {
      this.state = state;
      this.endTime = System.currentTimeMillis();
    }
  }

  /** Ends the job as failed with the given cause. */
  public synchronized void failed(Throwable cause) {
    this.failure = cause;
    this.state = State.EXCEPTION;
    if (endTime < 0) {
      endTime = System.currentTimeMillis();
    }
  }

  public Throwable getFailure() {
    return failure;
  }

  /** @return when the job ended (epoch millis), or -1 while it runs */
  public long getEndTime() {
    return endTime;
  }

  @Override
  public String toString() {
    return "JobStatus(" + id + ", " + state + ", " + getCounters() + (failure == null ? "" : ", " + failure) + ")";
  }
}
