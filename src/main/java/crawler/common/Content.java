/*
 * Models one crawled item bound for an index: its identity (id, last-modified time, signature),
 * optional raw bytes, outgoing links, embedded content, indexing hints, and a map of named, typed,
 * multi-valued fields held as Field objects. The constructors set the starting state. Content with
 * no discard message gets the id, the last-modified time and a positive byte length copied into
 * fields straight away, while discarded content starts with no fields at all. The typed setters
 * all pass through setField, which replaces any field of the same name. The typed getters go
 * through getFieldAs, which demands an exact class match. validate, toSimpleMap and toString read
 * the fields back and treat REQUIRED_FIELDS specially.
 */
package crawler.common;

import com.ixsadex.apollo.common.util.SimpleStringInterner;

import crawler.common.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstraction of a document to be indexed.
 */
public class Content {

  // common and re-usable field names
  public static final String ID_FIELD = "id";
  public static final String LAST_MODIFIED_FIELD = "lastModified";
  /**
   * The constructors never write this name as a field; the signature lives only in the member.
   */
  public static final String SIGNATURE_FIELD = "signature";
  public static final String MIME_TYPE_FIELD = "mimeType";
  public static final String CHAR_SET_FIELD = "charSet";
  public static final String BODY_FIELD = "body";
  public static final String FETCHED_DATE_FIELD = "fetchedDate";
  public static final String LENGTH_FIELD = "length";
  public static final String PARENT_FIELD = "parent";
  /**
   * createDiscardContent writes the discard message under this name when it copies metadata into
   * fields.
   */
  public static final String DISCARD_REASON_FIELD = "_lw_skipped_reason_s";
  
  /**
   * validate demands each of these. The constructors supply id and lastModified for content that
   * is not discarded, so body is the one a caller must add. toSimpleMap and toString skip these
   * names in their field loops.
   */
  public static final String[] REQUIRED_FIELDS = {ID_FIELD, LAST_MODIFIED_FIELD, BODY_FIELD};  
  
  /**
   * The cast picks the raw-content constructor over the discard-message one, since a bare null
   * fits both String and byte[]. These sentinels therefore are not discarded and carry id and
   * lastModified fields (0), with no length field. Because equals matches on id alone, any Content
   * with id "__DELETED__" equals this one.
   */
  public static final Content DELETED = new Content("__DELETED__", 0L, (byte[])null);
  public static final Content INTERRUPTED = new Content("__INTERRUPTED__", 0L, (byte[])null);
  
  /* Identity fields */
  private String id;
  /**
   * getLastModified and toSimpleMap read this member, not the lastModified field.
   */
  private long lastModified;
  private String signature;

  /* Required if this item will be discarded */
  private String discardMessage;

  /* Optional fields */
  private byte[] rawContent;
  /**
   * Null until setLinks or addLinks runs; hasLinks tests only for null, so an empty set still
   * counts as having links.
   */
  private Set<String> links;
  /**
   * Keyed by field name. The protected constructor leaves this null.
   */
  private Map<String,Field<?>> fields;
  
  /**
   * Link-to-signature pairs, created lazily by addLinkMap; a repeated link keeps only its latest
   * signature.
   */
  private Map<String,String> linksMap;
  /**
   * The only map initialised at its declaration, so it exists even after the protected
   * constructor.
   */
  private Map<String,Set<String>> fieldHints = new HashMap<String,Set<String>>();
  private boolean dedupeable;
  private EmbeddedContentContainer ecc;
  /**
   * Names the field a deletion matches on. It defaults to id, and delete stays false until
   * setDeleteByField is called.
   */
  private String deleteByField = ID_FIELD;
  private boolean delete;

  /**
   * Create a Document that is to be indexed (i.e. has some raw content)
   * 
   * @param id The application-specific ID of this document.
   * @param lastModified When the document was last modified in it's source.
   * @param rawContent The raw content of the document.
   */
  public Content(String id, long lastModified, byte[] rawContent) {
    // Null signature and null discard message, so this content is not discarded and gets its id,
    // lastModified and length fields.
    this(id, lastModified, null, rawContent, null);
  }
  
  /**
   * Create a Document that is to be indexed (i.e. has some raw content)
   * 
   * @param id The application-specific ID of this document.
   * @param lastModified When the document was last modified in it's source.
   * @param signature A hash-code of the rawContent to detect the same version.
   * @param rawContent The raw content of the document.
   */
  public Content(String id, long lastModified, String signature, byte[] rawContent) {
    this(id, lastModified, signature, rawContent, null);
  }
    
  /**
   * Create a Document that will be dropped (i.e. does not have any raw content)
   * 
   * @param id The application-specific ID of this document.
   * @param lastModified When the document was last modified in it's source.
   * @param discardMessage Informational message indicating why the document will be discarded.
   */
  public Content(String id, long lastModified, String discardMessage) {
    // A non-null discardMessage marks the content discarded, so the private constructor sets no
    // fields.
    this(id, lastModified, null, null, discardMessage);
  }
  
  /**
   * Create a Document that will be dropped (i.e. does not have any raw content) but include
   * the metadata as fields of the document
   * 
   * @param id The application-specific ID of this document.
   * @param lastModified When the document was last modified in it's source.
   * @param signature A hash-code of the rawContent to detect the same version.
   * @param discardMessage Informational message indicating why the document will be discarded.
   * @param metadata Fields to set on the document; may be null.
   */
  public static Content createDiscardContent(String id, long lastModified, String signature, String discardMessage, Map<String,Object> metadata) {
    // The four-argument constructor yields a discarded instance with an empty field map.
    Content content = new Content(id, lastModified, signature, discardMessage);
    // With null or empty metadata the result keeps no fields at all, not even id.
    if (metadata != null && !metadata.isEmpty()) {
      // Values that are already Lists become the field values directly; anything else is wrapped
      // as a one-element list, so a String "pdf" becomes ["pdf"]. Each field is Object-typed, so
      // isStringField is false for it and getFirstString throws.
      metadata.forEach((key,value) -> content.set(key, value instanceof List ? (List) value : Arrays.asList(value)));
      // Written after the metadata, so these String-typed fields overwrite any id or reason key
      // the metadata held.
      content.setString(Content.ID_FIELD, id);
      content.setString(Content.DISCARD_REASON_FIELD, discardMessage);
    }

    return content;
  }  
  
  /**
   * Create a Document that will be dropped (i.e. does not have any raw content)
   * 
   * @param id The application-specific ID of this document.
   * @param lastModified When the document was last modified in it's source.
   * @param signature A hash-code of the rawContent to detect the same version.
   * @param discardMessage Informational message indicating why the document will be discarded.
   */
  public Content(String id, long lastModified, String signature, String discardMessage) {
    this(id, lastModified, signature, null, discardMessage);
  }  

  /**
   * Used by subclass constructors.
   */
  protected Content() {}
  
  /**
   * All public constructors end here; only the protected no-argument constructor bypasses it.
   */
  private Content(String id, long lastModified, String signature, byte[] rawContent, String discardMessage) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.rawContent = rawContent;
    this.discardMessage = discardMessage;
    // Created before isDiscarded is checked because the setString and setLong calls below put into
    // it.
    this.fields = new HashMap<String,Field<?>>();
    // New content may be deduplicated unless setDedupeable(false) is called later.
    this.dedupeable = true;
    
    if (!isDiscarded()) {
      setString(ID_FIELD, id);
      setLong(LAST_MODIFIED_FIELD, lastModified);
      // A 2048-byte array yields a length field of 2048L; null or empty arrays add no length
      // field.
      long length = (null == rawContent ? 0 : rawContent.length);
      if (length > 0) {
        setLong(LENGTH_FIELD, length);
      }      
    }    
  }
  
  public String getID() {
    return this.id;
  }
  
  public long getLastModified() {
    return this.lastModified;
  }
  
  public boolean hasSignature() {
    // An empty signature counts as absent.
    return (null != signature && signature.length() > 0);
  }
  
  public String getSignature() {
    return signature;
  }
  
  public void setSignature(String signature) {
    this.signature = signature;
  }
  
  public void setDeleteByField(String deleteByField) {
    // Choosing a field also flags the content for deletion; no method here clears the flag.
    this.delete = true;
    this.deleteByField = deleteByField;
  }
  
  public String getDeleteByField() {
    return deleteByField;
  }
  
  public boolean delete() {
    return delete;
  }
  
  public boolean hasRawContent() {
    return (null != rawContent);
  }
  
  public byte[] getRawContent() {
    return this.rawContent;
  }
  
  public void setRawContent(byte[] rawContent) {
    // The length field is rewritten only for a non-empty array; null or empty input leaves any
    // earlier length field in place.
    this.rawContent = rawContent;
    long length = (null == rawContent ? 0 : rawContent.length);
    if (length > 0) {
      setLong(LENGTH_FIELD, length);
    }
  }
  
  public void nullifyRawContent() {
    // Drops only the bytes; any length field stays.
    rawContent = null;
  }
  
  public boolean isDiscarded() {
    // Discarded means only that a message is present; an empty string still counts.
    return (null != discardMessage);
  }
  
  public String getDiscardMessage() {
    return discardMessage;
  }
  
  public void setDiscardMessage(String discardMessage) {
    this.discardMessage = discardMessage;
  }
  
  public boolean hasLinks() {
    return (null != links);
  }
  
  public Set<String> getLinks() {
    return links;
  }
  
  public void setLinks(String... links) {
    // Copies into a new HashSet, replacing any earlier links and dropping duplicates.
    this.links = new HashSet<String>(Arrays.asList(links));
  }

  public void setLinks(Collection<String> links) {
    this.links = new HashSet<String>(links);
  }
  
  public void addLink(String link) {
    this.addLinks(Collections.singletonList(link));
  }

  public void addLinks(String... links) {
    this.addLinks(Arrays.asList(links));
  }

  public void addLinks(Collection<String> links) {
    // Creates the set on first use, so addLink works before setLinks.
    if (null == getLinks())
      this.links = new HashSet<String>();
    this.links.addAll(links);
  }
  
  public void addLinkMap(String link, String signature) {
    if (linksMap == null)
      linksMap = new HashMap<String,String>();
    linksMap.put(link, signature);
  }
  
  public Map<String, String> getLinksMap() {
    return linksMap;
  }
  
  public void setLinksMap(Map<String, String> linksMap) {
    this.linksMap = linksMap;
  }
  
  public boolean hasMapLinks() {
    return linksMap != null;
  }
  
  public boolean isDedupeable() {
    return dedupeable;
  }
  
  /**
   * Marks whether this doc may be deduplicated against other docs.
   * @param dedupeable Whether or not this doc is dedupeable.
   *        Defaults to true.
   */
  public void setDedupeable(boolean dedupeable) {
    this.dedupeable = dedupeable;
  }
  
  public boolean hasEmbeddedContent() {
    return (null != ecc);
  }
  
  /**
   * Containers should call this method if a document embeds
   * other types of documents (e.g. zip, tar, etc).
   * @param ec The embedded content associated with this Document.
   */
  public void setEmbeddedContent(EmbeddedContent... ec) {
    ecc = new EmbeddedContentSet(ec);
  }

  public void setEmbeddedContent(Iterable<EmbeddedContent> ec) {
    ecc = new EmbeddedContentSet(ec);
  }
  
  public void setEmbeddedContent(Iterator<EmbeddedContent> ec) {
    ecc = new EmbeddedContentSet(ec);
  }
  
  public void setEmbeddedContent(EmbeddedContentContainer ecc) {
    this.ecc = ecc;
  }
  
  public EmbeddedContentContainer getEmbeddedContent() {
    return ecc;
  }
  
  public boolean hasField(String fieldName) {
    return fields.containsKey(fieldName);
  }
  
  public Collection<String> getFieldNames() {
    // Returns a copy of the names, so removing from it leaves the content unchanged.
    return new ArrayList<String>(fields.keySet());
  }
  
  public Collection<Field<?>> getFields() {
    // The list is a copy but the Field objects are shared, so editing their values changes this
    // content.
    return new ArrayList<Field<?>>(fields.values());
  }
  
  public void setField(Field<?> field) {
    // An existing field with this name is replaced, whatever its type.
    fields.put(field.getName(), field);
  }
  
  public void set(String name, Object ... values) {
    set(name, Arrays.asList(values));
  }
  
  public void set(String name, @SuppressWarnings("rawtypes") List values) {
    // Always Object-typed, even if every value is a String, so the typed getters reject it.
    setField(new Field<Object>(name, values, Object.class));
  }
  
  public void setString(String name, String value) {
    setStrings(name, Collections.singletonList(value));
  }
  
  public void setStrings(String name, String ... values) {
    setStrings(name, Arrays.asList(values));
  }
  
  public void setStrings(String name, List<String> values) {
    // String-typed, so isStringField and getStrings accept it. Field copies the value list.
    setField(new Field<>(name, values, String.class));
  }
  
  public void setNumber(String name, Number value) {
    setNumbers(name, Collections.singletonList(value));
  }
  
  public void setNumbers(String name, Number ... values) {
    setNumbers(name, Arrays.asList(values));
  }
  
  public void setNumbers(String name, List<Number> values) {
    setField(new Field<>(name, values, Number.class));
  }
  
  public void setInt(String name, Integer value) {
    setInts(name, Collections.singletonList(value));
  }
  
  public void setInts(String name, Integer ... values) {
    setInts(name, Arrays.asList(values));
  }
  
  public void setInts(String name, List<Integer> values) {
    setField(new Field<>(name, values, Integer.class));
  }
  
  public void setLong(String name, Long value) {
    setLongs(name, Collections.singletonList(value));
  }
  
  public void setLongs(String name, Long ... values) {
    setLongs(name, Arrays.asList(values));
  }
  
  public void setLongs(String name, List<Long> values) {
    // setLong routes here, so the constructor's lastModified and length fields are Long-typed.
    // getFirstLong reads them, but getFirstNumber throws because the types must match exactly.
    setField(new Field<>(name, values, Long.class));
  }
  
  public void setFloat(String name, Float value) {
    setFloats(name, Collections.singletonList(value));
  }
  
  public void setFloats(String name, Float ... values) {
    setFloats(name, Arrays.asList(values));
  }
  
  public void setFloats(String name, List<Float> values) {
    setField(new Field<>(name, values, Float.class));
  }
  
  public void setDouble(String name, Double value) {
    setDoubles(name, Collections.singletonList(value));
  }
  
  public void setDoubles(String name, Double ... values) {
    setDoubles(name, Arrays.asList(values));
  }
  
  public void setDoubles(String name, List<Double> values) {
    setField(new Field<>(name, values, Double.class));
  }
  
  public boolean isStringField(String fieldName) {
    return isFieldOfType(fieldName, String.class);
  }
  
  public boolean isNumberField(String fieldName) {
    return isFieldOfType(fieldName, Number.class);    
  }

  public boolean isIntField(String fieldName) {
    return isFieldOfType(fieldName, Integer.class);    
  }
  
  public boolean isLongField(String fieldName) {
    return isFieldOfType(fieldName, Long.class);    
  }
  
  public boolean isFloatField(String fieldName) {
    return isFieldOfType(fieldName, Float.class);    
  }
  
  public boolean isDoubleField(String fieldName) {
    return isFieldOfType(fieldName, Double.class);    
  }
    
  public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
    // An exact class test: a Long field is not a Number field here, so use isFieldCastableTo for
    // that check.
    return (hasField(fieldName) && getField(fieldName).isOfType(requestedType));
  }

  public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
    // True when the field's type is the requested type or a subtype; a Long field is castable to
    // Number.
    return (hasField(fieldName) && getField(fieldName).isCastableTo(requestedType));
  }
  
  public boolean isInsertable(String fieldName, Object o) {
    // o must be non-null, since its class is read.
    return isInsertableType(fieldName, o.getClass());
  }
  
  public boolean isInsertableType(String fieldName, Class<?> requestedType) {    
    // An absent field accepts any type, which matches addFieldValue creating the field on first
    // use.
    return (hasField(fieldName) == false || getField(fieldName).isInsertableType(requestedType));
  }
  
  /**
   * Appends one value, creating the field on first use with the value's own class as its type.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void addFieldValue(String fieldName, Object value) {
    if (!hasField(fieldName)) {
      // The first value fixes the type. Adding Integer 5 makes an Integer field, and a later Long
      // 7L is rejected below. A null first value makes an Object field that takes anything.
      setField(new Field(fieldName, value, (null == value ? Object.class : value.getClass())));
    } else {
      Field field = getField(fieldName);
      // Null is added to any existing field without a type check.
      if (null == value || field.isInsertableType(value.getClass())) {
        field.addValue(value);
      } else {
        throw new IllegalArgumentException("Type mis-match for field '"+fieldName+
            "': cannot cast "+value.getClass().getName()+" to "+field.getTypeBound().getName());
      }      
    }
 
  }
  
  public void removeField(String fieldName) {
    fields.remove(fieldName);
  }
  
  public void clearAllFields() {
    // Also removes the id, lastModified and length fields, so validate fails afterwards until they
    // are set again; the id and lastModified members stay untouched.
    fields.clear();
  }
  
  public Field<?> getField(String fieldName) {
    return fields.get(fieldName);
  }

  @SuppressWarnings("unchecked")
  public <T> Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
    // An absent field yields null rather than an exception.
    Field<T> fieldT = null;
    if (hasField(fieldName)) {      
      Field<?> field = getField(fieldName);
      // Requires an exact match, so requesting Number on a Long field throws below.
      if (field.isOfType(requestedType)) {
        // The unchecked cast holds because the type bound equals the requested class.
        fieldT = (Field<T>)field;
      } else {
        throw new IllegalArgumentException("Type mis-match for field '"+fieldName+
            "': expected "+requestedType.getName()+" but found "+field.getTypeBound().getName());
      }
    } 
    return fieldT;
  }
  
  public List<?> getFieldValue(String fieldName) {
    // Returns the Field's live list, not a copy; returns null if the field is absent.
    return hasField(fieldName) ? getField(fieldName).getValues() : null;
  }
  
  public Object getFirstFieldValue(String fieldName) {
    // Stays null both when the field is absent and when its list is empty.
    Object value = null;
    if (hasField(fieldName)) {
      List<?> values = getFieldValue(fieldName);
      if (values.size() > 0)
        value = values.get(0);
    }    
    return value;
  }
  
  public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
    List<T> valuesT = null;
    if (hasField(fieldName)) 
      valuesT = getFieldAs(fieldName, requestedType).getValues();
    return valuesT;
  }
  
  public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
    T value = null;
    if (hasField(fieldName)) {    
      List<T> values = getFieldValueAs(fieldName, requestedType);
      // getFieldValueAs has already thrown by this point if the type does not match.
      if (values.size() > 0)
        value = values.get(0);
    }   
    return value;
  }
  
  public String getFirstString(String fieldName) {
    return getFirstFieldValueAs(fieldName, String.class);
  }
  
  public List<String> getStrings(String fieldName) {
    return getFieldValueAs(fieldName, String.class);
  }
  
  public Number getFirstNumber(String fieldName) {
    return getFirstFieldValueAs(fieldName, Number.class);
  }
  
  public List<Number> getNumbers(String fieldName) {
    return getFieldValueAs(fieldName, Number.class);
  }

  public Integer getFirstInt(String fieldName) {
    return getFirstFieldValueAs(fieldName, Integer.class);
  }
  
  public List<Integer> getInts(String fieldName) {
    return getFieldValueAs(fieldName, Integer.class);
  }
  
  public Long getFirstLong(String fieldName) {
    return getFirstFieldValueAs(fieldName, Long.class);
  }

  public List<Long> getLongs(String fieldName) {
    return getFieldValueAs(fieldName, Long.class);
  }

  public Float getFirstFloat(String fieldName) {
    return getFirstFieldValueAs(fieldName, Float.class);
  }

  public List<Float> getFloats(String fieldName) {
    return getFieldValueAs(fieldName, Float.class);
  }

  public Double getFirstDouble(String fieldName) {
    return getFirstFieldValueAs(fieldName, Double.class);
  }

  public List<Double> getDoubles(String fieldName) {
    return getFieldValueAs(fieldName, Double.class);
  }
  
  /**
   * Adds processing hints for a field.
   * 
   * @param name of the field
   * @param hints the hints to add
   */
  public void addFieldHints(String name, String... hints) {
    _addFieldHints(name, Arrays.asList(hints));
  }
  
  /**
   * Adds processing hints for a field.
   * 
   * @param name of the field
   * @param hints the hints to add; ignored if null
   */
  public void addFieldHints(String name, Collection<String> hints) {
    _addFieldHints(name, hints);
  }

  private void _addFieldHints(String name, Collection<String> hints) {
    if (hints != null) {
      // Keeps one set per field name, created on the first hint; repeated hints are stored once.
      Set<String> fh = fieldHints.computeIfAbsent(name, k -> new HashSet<>());
      fh.addAll(hints);
    }
  }
  
  public Map<String,Set<String>> getAllFieldHints() {
    // Returns the live map, so a caller's edits change this content's hints.
    return fieldHints;
  }  
  
  public void validate() {
    // Collects every missing name before throwing. Content holding only id and lastModified fails
    // with "Content is missing the following mandatory fields: body;".
    boolean doThrow = false;
    StringBuilder sb = null;
    for (String field : REQUIRED_FIELDS) {
      if (!hasField(field)) {
        if (null == sb) {
          sb = new StringBuilder("Content is missing the following mandatory fields:");
          doThrow = true;
        }
        sb.append(" ").append(field);
      }
    }
    
    if (doThrow) {
      throw new IllegalStateException(sb.append(";").toString());
    }
  }
  
  public boolean hasParser() {
    // Only the presence of this field counts; its value is not read.
    return hasField("_lw_parser_id_s");
  }
  
  public LinkedHashMap<String,Object> toSimpleMap() {
    // Keys come in insertion order: id, lastModified, then the other fields, with body last.
    // Putting length again keeps the position it got in the loop, because LinkedHashMap keeps the
    // first insertion order.
    LinkedHashMap<String,Object> simpleMap = new LinkedHashMap<String,Object>();
    List<String> requiredFields = Arrays.asList(REQUIRED_FIELDS);
    
    // Taken from the members, not the fields, so these keys appear even for discarded content with
    // no fields.
    simpleMap.put("id", getID());
    simpleMap.put("lastModified", getLastModified());

    for (Field<?> f : getFields()) {
      String fieldName = f.getName();
      List<?> fieldValues = f.getValues();
      // Required and empty fields are skipped. A single value is unwrapped, so ["en"] maps to
      // "en", while ["a","b"] stays a list.
      if (!requiredFields.contains(fieldName) && fieldValues.size() > 0) {
        simpleMap.put(fieldName, (fieldValues.size() == 1) ? fieldValues.get(0) : fieldValues);
      }
    }
    
    // length and body, if present
    if (hasField(Content.LENGTH_FIELD))
      simpleMap.put(Content.LENGTH_FIELD, getFirstFieldValue(Content.LENGTH_FIELD));
    // Body keeps its full list even when it holds one value.
    if (hasField(Content.BODY_FIELD))
      simpleMap.put(Content.BODY_FIELD, getFieldValue(Content.BODY_FIELD));
    
    return simpleMap;
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Writes the id, a readable date for lastModified and the signature, then the links, the link
    // map, the non-required fields and the first body value.
    sb.append("id: ").append(getID()).append(Utils.NEWLINE);
    sb.append("lastModified: ").append(new Date(getLastModified()).toString()).append(Utils.NEWLINE);
    sb.append("signature: ").append(getSignature()).append(Utils.NEWLINE);
    if (hasLinks()) {
      sb.append("links:").append(Utils.NEWLINE);
      for (String link : getLinks())
        if (null != link)
          sb.append("\t").append(link).append(Utils.NEWLINE);
    }
    
    if (hasMapLinks()) {
      sb.append("linksMap:").append(Utils.NEWLINE);
      for (Map.Entry<String, String> link : getLinksMap().entrySet())
        if (null != link)
          sb.append("\t").append(link.getKey()).append(": ").append(link.getValue()).append(Utils.NEWLINE);
    }
    
    List<String> requiredFields = Arrays.asList(REQUIRED_FIELDS);
    sb.append("fields:").append(Utils.NEWLINE);
    // Required fields are skipped here; of those, only body is printed, after the loop.
    for (Field<?> f : getFields()) {
      if (requiredFields.contains(f.getName()))
        continue;
      
      sb.append("\t").append(f.getName()).append(": ");
      for (Object v : f.getValues())
        if (null != v)
          sb.append(v.toString()).append(Utils.NEWLINE);
    }
    // Shows only the first body value, or null if there is no body field.
    sb.append("\t").append("body").append(": ").append(getFirstFieldValue(BODY_FIELD)).append(Utils.NEWLINE);
    return sb.toString();
  }
  
  public boolean equals(Object o) {
    // Identity is the id alone: two contents with equal ids are equal whatever their fields, and
    // hashCode uses the same id, so hashed sets keep one entry per id. A null id throws
    // NullPointerException here or in hashCode.
    return (this == o || ((o instanceof Content) && ((Content)o).getID().equals(getID())));
  }
  
  public int hashCode() {
    return getID().hashCode();
  }

  /**
   * A named, multi-valued field whose values share one declared class; that class drives the type
   * checks in Content.
   */
  public static final class Field<T> {

    private final String name;
    private final Class<T> typeBound;
    private final List<T> values;

    public Field(String name, T value, Class<T> typeBound) {
      this(name, Collections.<T> singletonList(value), typeBound);
    }

    public Field(String name, Collection<T> values, Class<T> typeBound) {
      this.name = SimpleStringInterner.DEFAULT_INTERNER.intern(name); 
      this.typeBound = typeBound;
      // Copying into an ArrayList lets addValue work even when the input was a singletonList or an
      // Arrays.asList list, both of which reject adds.
      this.values = new ArrayList<T>(values);
    }

    public String getName() {
      return this.name;
    }

    public Class<T> getTypeBound() {
      return this.typeBound;
    }

    public List<T> getValues() {
      return this.values;
    }

    public boolean isCastableTo(Class<?> type) {
      // Here the field's type must be the argument or a subclass of it.
      return type.isAssignableFrom(getTypeBound());
    }

    public boolean isInsertableType(Class type) {
      // The direction is reversed here: the argument must be the field's type or a subclass, so a
      // Number field accepts Long values.
      return getTypeBound().isAssignableFrom(type);
    }

    public boolean isOfType(Class type) {
      // Exact equality; subclasses do not match.
      return getTypeBound().equals(type);
    }

    public void addValue(T value) {
      values.add(value);
    }

    public void setValue(T value) {
      // Replaces all values with the one given.
      values.clear();
      values.add(value);
    }

    public void setValues(List<T> values) {
      this.values.clear();
      this.values.addAll(values);
    }
  }

}
