package crawler.common.script;

import java.util.Arrays;

/**
 * The arguments of a script-function call and the type it must return.
 * Two instances are equal when they are of the same class and hold equal arguments,
 * which is what {@link ScriptRunner} caches results by.
 *
 * @param <T> the type the script function returns
 */
public abstract class ArgsAndReturnType<T> {

  public abstract Class<T> getReturnType();

  public abstract Object[] getArgs();

  /** @throws ScriptRunnerException if the arguments cannot be handed to the script */
  public abstract void validateArgs() throws ScriptRunnerException;

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (null == o || getClass() != o.getClass())
      return false;
    ArgsAndReturnType<?> other = (ArgsAndReturnType<?>) o;
    return getReturnType().equals(other.getReturnType()) && Arrays.deepEquals(getArgs(), other.getArgs());
  }

  @Override
  public int hashCode() {
    return 31 * getReturnType().hashCode() + Arrays.deepHashCode(getArgs());
  }
}
