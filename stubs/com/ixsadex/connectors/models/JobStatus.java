// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.models;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of one job run: running until it ends (finished, stopped, aborted) or fails, its counters,
 * and the failure if there was one.
 */
public class JobStatus {

  public enum State { RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION }

  private final String id;
  private volatile State state = State.RUNNING;
  private final Map<String, Long> counters = Collections.synchronizedMap(new TreeMap<>());
  private volatile Throwable failure;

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
    }
  }

  /** Ends the job as failed with the given cause. */
  public synchronized void failed(Throwable cause) {
    this.failure = cause;
    this.state = State.EXCEPTION;
  }

  public Throwable getFailure() {
    return failure;
  }

  @Override
  public String toString() {
    return "JobStatus(" + id + ", " + state + ", " + getCounters() + (failure == null ? "" : ", " + failure) + ")";
  }
}
