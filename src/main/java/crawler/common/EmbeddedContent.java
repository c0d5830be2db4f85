/*
 * Wraps one Content built from an ID and optional raw bytes and forwards field, type-check and
 * raw-content calls to it, so both objects show the same state. Its only state of its own is a
 * flag marking the ID as integer-based, and the wrapped Content does not record it. It also
 * defines the separator that CrawlItem uses to join counters and parent IDs, and it compares and
 * hashes by the wrapped content's ID.
 */
package crawler.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class EmbeddedContent {

  // Embedded ID delimiter
  public static final String SEP = "^";
  /**
   * Derived from SEP so the char and string forms always agree: CrawlItem searches for the char
   * when decoding and joins with the string when encoding.
   */
  public static final char SEP_CHAR = SEP.charAt(0);

  private final Content c;
  /**
   * False until markAsIntegerID is called, and nothing here sets it back. It is not copied into
   * the wrapped Content, so callers of toContent() do not see it.
   */
  private boolean isIntegerID;

  /**
   * Creates embedded content with the given ID and no raw content.
   *
   * @param id the embedded content ID
   */
  public EmbeddedContent(String id) {
    this(id, null);
  }

  public EmbeddedContent(String id, byte[] rawContent) {
    // The second Content argument is fixed at 0L for every embedded item.
    c = new Content(id, 0L, rawContent);
  }

  /**
   * Returns the backing content this instance delegates to.
   *
   * @return the backing content
   */
  public Content toContent() {
    // Returns the same instance, not a copy, so field changes made through either object show up
    // in the other.
    return c;
  }

  public boolean isIntegerID() {
    return isIntegerID;
  }

  public void markAsIntegerID() {
    this.isIntegerID = true;
  }

  public String getID() {
    return c.getID();
  }

  public boolean hasRawContent() {
    return c.hasRawContent();
  }

  public byte[] getRawContent() {
    return c.getRawContent();
  }

  /**
   * Acts on the shared Content, so raw bytes dropped here are also gone from toContent().
   */
  public void nullifyRawContent() {
    c.nullifyRawContent();
  }

  public boolean isDedupeable() {
    return this.c.isDedupeable();
  }

  public void setDedupeable(boolean dedupeable) {
    this.c.setDedupeable(dedupeable);
  }

  public boolean hasField(String fieldName) {
    return c.hasField(fieldName);
  }

  public Collection<String> getFieldNames() {
    return c.getFieldNames();
  }

  public Collection<Content.Field<?>> getFields() {
    return c.getFields();
  }

  public void setField(Content.Field<?> field) {
    c.setField(field);
  }

  /**
   * When given a List, Java picks the List overload below rather than wrapping the list as a
   * single varargs value.
   */
  public void set(String name, Object... values) {
    c.set(name, values);
  }

  /**
   * Takes a raw List, so element types are not checked at compile time on this path.
   */
  public void set(String name, List values) {
    c.set(name, values);
  }

  public void setString(String name, String value) {
    c.setString(name, value);
  }

  public void setStrings(String name, String... values) {
    c.setStrings(name, values);
  }

  public void setStrings(String name, List<String> values) {
    c.setStrings(name, values);
  }

  public void setNumber(String name, Number value) {
    c.setNumber(name, value);
  }

  public void setNumbers(String name, Number... values) {
    c.setNumbers(name, values);
  }

  public void setNumbers(String name, List<Number> values) {
    c.setNumbers(name, values);
  }

  public void setInt(String name, Integer value) {
    c.setInt(name, value);
  }

  public void setInts(String name, Integer... values) {
    c.setInts(name, values);
  }

  public void setInts(String name, List<Integer> values) {
    c.setInts(name, values);
  }

  public void setLong(String name, Long value) {
    c.setLong(name, value);
  }

  public void setLongs(String name, Long... values) {
    c.setLongs(name, values);
  }

  public void setLongs(String name, List<Long> values) {
    c.setLongs(name, values);
  }

  public void setFloat(String name, Float value) {
    c.setFloat(name, value);
  }

  public void setFloats(String name, Float... values) {
    c.setFloats(name, values);
  }

  public void setFloats(String name, List<Float> values) {
    c.setFloats(name, values);
  }

  public void setDouble(String name, Double value) {
    c.setDouble(name, value);
  }

  public void setDoubles(String name, Double... values) {
    c.setDoubles(name, values);
  }

  public void setDoubles(String name, List<Double> values) {
    c.setDoubles(name, values);
  }

  public boolean isStringField(String fieldName) {
    return c.isStringField(fieldName);
  }

  public boolean isNumberField(String fieldName) {
    return c.isNumberField(fieldName);
  }

  public boolean isIntField(String fieldName) {
    return c.isIntField(fieldName);
  }

  public boolean isLongField(String fieldName) {
    return c.isLongField(fieldName);
  }

  public boolean isFloatField(String fieldName) {
    return c.isFloatField(fieldName);
  }

  public boolean isDoubleField(String fieldName) {
    return c.isDoubleField(fieldName);
  }

  public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
    return c.isFieldOfType(fieldName, requestedType);
  }

  public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
    return c.isFieldCastableTo(fieldName, requestedType);
  }

  public boolean isInsertable(String fieldName, Object o) {
    return c.isInsertable(fieldName, o);
  }

  public boolean isInsertableType(String fieldName, Class<?> requestedType) {
    return c.isInsertableType(fieldName, requestedType);
  }

  public void addFieldValue(String fieldName, Object value) {
    c.addFieldValue(fieldName, value);
  }

  public void removeField(String fieldName) {
    c.removeField(fieldName);
  }

  public void clearAllFields() {
    c.clearAllFields();
  }

  public Content.Field<?> getField(String fieldName) {
    return c.getField(fieldName);
  }

  /**
   * The typed accessors pass requestedType through unchanged; any conversion or failure for a
   * mismatched type comes from Content.
   */
  public <T> Content.Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
    return c.getFieldAs(fieldName, requestedType);
  }

  public List<?> getFieldValue(String fieldName) {
    return c.getFieldValue(fieldName);
  }

  public Object getFirstFieldValue(String fieldName) {
    return c.getFirstFieldValue(fieldName);
  }

  public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
    return c.getFieldValueAs(fieldName, requestedType);
  }

  public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
    return c.getFirstFieldValueAs(fieldName, requestedType);
  }

  public String getFirstString(String fieldName) {
    return c.getFirstString(fieldName);
  }

  public List<String> getStrings(String fieldName) {
    return c.getStrings(fieldName);
  }

  public Number getFirstNumber(String fieldName) {
    return c.getFirstNumber(fieldName);
  }

  public List<Number> getNumbers(String fieldName) {
    return c.getNumbers(fieldName);
  }

  public Integer getFirstInt(String fieldName) {
    return c.getFirstInt(fieldName);
  }

  public List<Integer> getInts(String fieldName) {
    return c.getInts(fieldName);
  }

  public Long getFirstLong(String fieldName) {
    return c.getFirstLong(fieldName);
  }

  public List<Long> getLongs(String fieldName) {
    return c.getLongs(fieldName);
  }

  public Float getFirstFloat(String fieldName) {
    return c.getFirstFloat(fieldName);
  }

  public List<Float> getFloats(String fieldName) {
    return c.getFloats(fieldName);
  }

  public Double getFirstDouble(String fieldName) {
    return c.getFirstDouble(fieldName);
  }

  public List<Double> getDoubles(String fieldName) {
    return c.getDoubles(fieldName);
  }

  /**
   * toSimpleMap and toString show only the wrapped content, so the integer-ID flag appears in
   * neither.
   */
  public LinkedHashMap<String, Object> toSimpleMap() {
    return c.toSimpleMap();
  }

  @Override
  public String toString() {
    return c.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Equality uses only the ID and ignores fields, raw bytes and the integer-ID flag, so two
    // wrappers with the same ID are equal even if their content differs.
    return this == o || (o instanceof EmbeddedContent && ((EmbeddedContent) o).getID().equals(getID()));
  }

  @Override
  public int hashCode() {
    return getID().hashCode();
  }
}
