/*
 * Rewrites configured content fields from epoch milliseconds to ISO-8601 UTC strings. init reads
 * the field names, and must run before transform, which walks them and replaces a field only when
 * every one of its values converted.
 */
package crawler.transform.impl;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.transform.Transformer;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the epoch-millisecond values of the given fields with Solr date strings
 * (ISO-8601 in UTC, e.g. {@code 2020-01-31T12:00:00.123Z}).
 */
public class EpochToSolrDateTransformer implements Transformer {

  @Property(type = Property.Type.STRING_ARRAY, desc = "Names of the fields holding epoch milliseconds")
  public static final String FIELD_NAMES_PROP = "fieldNames";

  private String[] fieldNames;

  @Override
  public void init(CrawlConfig.View<Transformer> view) throws ComponentInitException {
    // Kept for every later transform call, which iterates this array directly.
    this.fieldNames = view.getStringArray(FIELD_NAMES_PROP);
  }

  @Override
  public void shutdown() {}

  @Override
  public void validateConfig(CrawlConfig.View<Transformer> view) throws CrawlConfigException {}

  @Override
  public void transform(Content content) {
    for (String fieldName : fieldNames) {
      if (!content.hasField(fieldName))
        continue;
      List<?> values = content.getFieldValue(fieldName);
      List<String> dates = new ArrayList<>(values.size());
      for (Object v : values) {
        // The first non-numeric value stops conversion for this field, leaving it unchanged below.
        if (!(v instanceof Number))
          break;
        // Fractional numbers are truncated by longValue; 0 becomes 1970-01-01T00:00:00Z.
        dates.add(DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(((Number) v).longValue())));
      }
      // Sizes match only when no break happened, so mixed fields keep their original values; an
      // empty list also matches and is rewritten as empty.
      if (dates.size() == values.size())
        content.setStrings(fieldName, dates);
    }
  }
}
