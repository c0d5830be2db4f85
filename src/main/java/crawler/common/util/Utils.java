package crawler.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the crawler's classes.
 *
 * The blocking helpers (sleep, joins, queues, futures) turn an interrupt into a RuntimeException
 * (keeping the thread's interrupt flag set), so that an interrupted crawler thread ends.
 */
public class Utils {
  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  public static final String NEWLINE = System.lineSeparator();

  // characters that may stay as they are in a URI (unreserved, reserved, and '%' of existing escapes)
  private static final String URI_LEGAL_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

  private Utils() {
  }

  //////////////////////////////////////////////////////////////////////////
  // threads, queues and futures
  //////////////////////////////////////////////////////////////////////////

  /** Re-sets the thread's interrupt flag and ends the current work with a RuntimeException. */
  public static void handleInterrupt(InterruptedException e) {
    Thread.currentThread().interrupt();
    throw new RuntimeException("Interrupted", e);
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      handleInterrupt(e);
    }
  }

  /**
   * @param startNanos start time, from {@link System#nanoTime()}
   * @param timeoutMS timeout in milliseconds
   * @return true if at least timeoutMS milliseconds have passed since startNanos
   */
  public static boolean timeout(long startNanos, int timeoutMS) {
    return System.nanoTime() - startNanos >= TimeUnit.MILLISECONDS.toNanos(timeoutMS);
  }

  /** Waits until the thread has ended. */
  public static void doThreadJoin(Thread thread) {
    try {
      thread.join();
    } catch (InterruptedException e) {
      handleInterrupt(e);
    }
  }

  /** Waits until the (already shut down) executor has terminated. */
  public static void waitForTermination(ExecutorService executor) {
    try {
      while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
        LOG.debug("Still waiting for an executor to terminate...");
      }
    } catch (InterruptedException e) {
      handleInterrupt(e);
    }
  }

  /** Takes the head of the queue, waiting for one if needed. */
  public static <T> T dequeue(BlockingQueue<T> queue) {
    try {
      return queue.take();
    } catch (InterruptedException e) {
      handleInterrupt(e);
      return null;
    }
  }

  /** Takes the head of the queue, waiting up to timeoutMS milliseconds; null if none came. */
  public static <T> T dequeue(BlockingQueue<T> queue, long timeoutMS) {
    try {
      return queue.poll(timeoutMS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      handleInterrupt(e);
      return null;
    }
  }

  /** Puts the element into the queue, waiting for space if needed. */
  public static <T> void enqueue(BlockingQueue<T> queue, T element) {
    try {
      queue.put(element);
    } catch (InterruptedException e) {
      handleInterrupt(e);
    }
  }

  /**
   * Waits for the future's result. A RuntimeException or Error thrown by the task is re-thrown as it is,
   * any other exception is wrapped in a RuntimeException.
   */
  public static <T> T getFuture(Future<T> future) {
    try {
      return future.get();
    } catch (InterruptedException e) {
      handleInterrupt(e);
      return null;
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException)
        throw (RuntimeException) cause;
      if (cause instanceof Error)
        throw (Error) cause;
      throw new RuntimeException(cause);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // strings
  //////////////////////////////////////////////////////////////////////////

  /** Indents every line of s by the given number of tabs. */
  public static String tab(String s, int tabs) {
    StringBuilder indent = new StringBuilder();
    for (int i = 0; i < tabs; i++)
      indent.append('\t');
    StringBuilder sb = new StringBuilder();
    String[] lines = s.split("\\r?\\n");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0)
        sb.append(NEWLINE);
      sb.append(indent).append(lines[i]);
    }
    return sb.toString();
  }

  /**
   * Percent-encodes (UTF-8) the characters that may not appear in a URI, such as spaces and non-ASCII
   * characters, and leaves the rest (including existing %XX escapes) as they are.
   */
  public static String encodeURL(String url) {
    StringBuilder sb = new StringBuilder(url.length());
    for (int i = 0; i < url.length(); ) {
      int cp = url.codePointAt(i);
      if (cp < 128 && URI_LEGAL_CHARS.indexOf(cp) >= 0) {
        sb.append((char) cp);
      } else {
        for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8))
          sb.append('%').append(String.format("%02X", b & 0xff));
      }
      i += Character.charCount(cp);
    }
    return sb.toString();
  }

  /** Equality that compares arrays (of any type, nested) by their elements. */
  public static boolean arrayOrObjectEquals(Object o1, Object o2) {
    return Objects.deepEquals(o1, o2);
  }

  /** String form that lists the elements of arrays (of any type, nested). */
  public static String arrayOrObjectToString(Object o) {
    if (null != o && o.getClass().isArray()) {
      String s = Arrays.deepToString(new Object[] { o });
      return s.substring(1, s.length() - 1);
    }
    return String.valueOf(o);
  }

  /**
   * Compiles the regexes once and gives each thread its own matchers for them.
   *
   * @param regexes regular expressions
   * @param flags {@link Pattern} flags, e.g. {@link Pattern#CASE_INSENSITIVE}
   */
  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes, int flags) {
    final List<Pattern> patterns = regexes.stream().map(r -> Pattern.compile(r, flags)).toList();
    return ThreadLocal.withInitial(() -> {
      Set<Matcher> matchers = new LinkedHashSet<>();
      for (Pattern p : patterns)
        matchers.add(p.matcher(""));
      return matchers;
    });
  }

  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes) {
    return makeThreadLocalMatchers(regexes, 0);
  }

  //////////////////////////////////////////////////////////////////////////
  // bytes
  //////////////////////////////////////////////////////////////////////////

  /** Deflate-compresses the bytes. */
  public static byte[] compress(byte[] bytes) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
      out.write(bytes);
    }
    return bos.toByteArray();
  }

  /** Reverses {@link #compress(byte[])}. */
  public static byte[] decompress(byte[] bytes) throws IOException {
    try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
      return IOUtils.toByteArray(in);
    }
  }

  /** Serializes the strings: their count, then each one as its UTF-8 length and bytes (null as length -1). */
  public static byte[] stringArrayToByteArray(String[] strings) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bos)) {
      out.writeInt(strings.length);
      for (String s : strings) {
        if (null == s) {
          out.writeInt(-1);
        } else {
          byte[] b = s.getBytes(StandardCharsets.UTF_8);
          out.writeInt(b.length);
          out.write(b);
        }
      }
    }
    return bos.toByteArray();
  }

  /** Reverses {@link #stringArrayToByteArray(String[])}. */
  public static String[] byteArrayToStringArray(byte[] bytes) throws IOException {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      String[] strings = new String[in.readInt()];
      for (int i = 0; i < strings.length; i++) {
        int len = in.readInt();
        if (len >= 0) {
          byte[] b = new byte[len];
          in.readFully(b);
          strings[i] = new String(b, StandardCharsets.UTF_8);
        }
      }
      return strings;
    }
  }
}
