package crawler.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named crawl counters (fetched, emitted, discarded, ... items), safe to update from many threads.
 * The set of counters is fixed when the counters are created.
 */
public class Counters {

  private final Map<String, AtomicLong> counters;

  public Counters(String[] names) {
    this.counters = new LinkedHashMap<>(names.length);
    for (String name : names) {
      this.counters.put(name, new AtomicLong(0L));
    }
  }

  public Set<String> getCounterNames() {
    return counters.keySet();
  }

  /**
   * @param name the counter name
   * @return the live counter, for callers that increment it themselves
   */
  public AtomicLong getCounter(String name) {
    return counters.get(name);
  }

  public long get(String name) {
    return getCounter(name).get();
  }

  public void set(String name, long value) {
    getCounter(name).set(value);
  }

  public void inc(String name) {
    getCounter(name).incrementAndGet();
  }

  public void inc(String name, long delta) {
    getCounter(name).addAndGet(delta);
  }

  /**
   * @return a snapshot of these counters, not affected by later updates
   */
  public Counters deepCopy() {
    Counters copy = new Counters(counters.keySet().toArray(new String[0]));
    for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
      copy.set(e.getKey(), e.getValue().get());
    }
    return copy;
  }
}
