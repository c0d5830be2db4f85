/*
 * Declares the settings schema shared by Anda connectors. Each setting is a private boxed field
 * whose @SchemaProperty annotation takes its key, title, description and default from public
 * string constants declared just above it, so other code can refer to a setting by the same key.
 * Defaults live only in the annotations, as strings such as "5" for fetchThreads, and no field has
 * an initializer, so each field is null until something fills it. The class extends BaseProps and
 * pulls in the AndaCommonProps schema through a property reference for the initial field mapping.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseProps;

import java.util.List;

/**
 * Base Anda properties which may be reused by multiple Anda connectors.
 */
public class AndaBaseProps extends BaseProps {

  /**
   * The annotation's name attribute, not the Java field name, sets the schema key. Renaming the
   * startLinks field leaves the key "startLinks" unchanged, while editing START_LINKS_PROP changes
   * it for every caller that uses the constant.
   */
  public static final String TITLE_FOR_START_LINKS = "Start Links";
  public static final String DESC_FOR_START_LINKS = "One or more starting URIs for this datasource.";
  public static final String START_LINKS_PROP = "startLinks";

  @SchemaProperty(title = TITLE_FOR_START_LINKS, name = START_LINKS_PROP, description = DESC_FOR_START_LINKS, required = true)
  @ArrayProperty
  private List<String> startLinks;

  /**
   * These three properties work together. dedupe turns deduplication on, and per the descriptions,
   * dedupeField or dedupeScript picks what the signature is built from, falling back to content
   * analysis when both are empty.
   */
  public static final String TITLE_FOR_DEDUPE = "Dedupe documents";
  public static final String DESC_FOR_DEDUPE = "If true, documents will be deduplicated. Deduplication can be done based on an analysis of the content, on the content of a specific field, or by a JavaScript function. If neither a field nor a script are defined, content analysis will be used.";
  /**
   * Defaults are written as string literals even for Boolean and Integer fields, so keep each one
   * a literal of the field's type, such as "false" here or "-1" for an Integer.
   */
  public static final String DEF_FOR_DEDUPE = "false";
  public static final String DEDUPE_PROP = "dedupe";

  @SchemaProperty(name = DEDUPE_PROP, title = TITLE_FOR_DEDUPE, description = DESC_FOR_DEDUPE, defaultValue = DEF_FOR_DEDUPE, hints = { "advanced" })
  private Boolean dedupe;

  public static final String TITLE_FOR_DEDUPE_FIELD = "Dedupe field";
  public static final String DESC_FOR_DEDUPE_FIELD = "Field to be used for dedupe. Define either a field or a dedupe script, otherwise the full raw content of each document will be used.";
  public static final String DEDUPE_FIELD_PROP = "dedupeField";

  @SchemaProperty(name = DEDUPE_FIELD_PROP, title = TITLE_FOR_DEDUPE_FIELD, description = DESC_FOR_DEDUPE_FIELD, hints = { "advanced" })
  private String dedupeField;

  public static final String TITLE_FOR_DEDUPE_SCRIPT = "Dedupe script";
  /**
   * The description names the required function genSignature(content), and the hints below tag the
   * value as JavaScript code, so the text and the hints should change together.
   */
  public static final String DESC_FOR_DEDUPE_SCRIPT = "Custom javascript to dedupe documents. The script must define a 'genSignature(content){}' function, but can use any combination of document fields. The function must return a string.";
  public static final String DEDUPE_SCRIPT_PROP = "dedupeScript";

  @SchemaProperty(name = DEDUPE_SCRIPT_PROP, title = TITLE_FOR_DEDUPE_SCRIPT, description = DESC_FOR_DEDUPE_SCRIPT, hints = { "advanced", "code", "code/javascript" })
  private String dedupeScript;

  public static final String TITLE_FOR_DEDUPE_SAVE_SIG = "Save dedupe signature";
  /**
   * The stored field name dedupeSaveSignature_s appears only inside this description text. Nothing
   * in this class sets it.
   */
  public static final String DESC_FOR_DEDUPE_SAVE_SIG = "If true,the signature used for dedupe will be stored in a 'dedupeSignature_s' field. Note this may cause errors about 'immense terms' in that field.";
  public static final String DEF_FOR_DEDUPE_SAVE_SIG = "false";
  public static final String DEDUPE_SAVE_SIGNATURE_PROP = "dedupeSaveSignature";

  @SchemaProperty(name = DEDUPE_SAVE_SIGNATURE_PROP, title = TITLE_FOR_DEDUPE_SAVE_SIG, description = DESC_FOR_DEDUPE_SAVE_SIG, defaultValue = DEF_FOR_DEDUPE_SAVE_SIG, hints = { "advanced"})
  private Boolean dedupeSaveSignature;

  public static final String TITLE_FOR_DELETE = "Delete dead URIs";
  public static final String DESC_FOR_DELETE = "Set to true to remove documents from the index when they can no longer be accessed as unique documents.";
  /**
   * Unlike most switches here, delete defaults to "true".
   */
  public static final String DEF_FOR_DELETE = "true";
  public static final String DELETE_PROP = "delete";

  @SchemaProperty(name = DELETE_PROP, title = TITLE_FOR_DELETE, description = DESC_FOR_DELETE, defaultValue = DEF_FOR_DELETE)
  private Boolean delete;

  public static final String TITLE_FOR_DELETE_ERRORS = "Fetch failure allowance";
  /**
   * The description makes -1 a sentinel. With the default of -1, fetch failures never cause
   * removal. With a value such as 3, the description says a document is removed after three
   * failures.
   */
  public static final String DESC_FOR_DELETE_ERRORS = "Number of fetch failures to tolerate before removing a document from the index. The default of -1 means no fetch failures will be removed.";
  public static final String DEF_FOR_DELETE_ERRORS = "-1";
  public static final String DELETE_ERRORS_AFTER_PROP = "deleteErrorsAfter";

  @SchemaProperty(name = DELETE_ERRORS_AFTER_PROP, description = DESC_FOR_DELETE_ERRORS, title = TITLE_FOR_DELETE_ERRORS, defaultValue = DEF_FOR_DELETE_ERRORS)
  private Integer deleteErrorsAfter;

  public static final String TITLE_FOR_FETCH_THREADS = "Fetch threads";
  public static final String DESC_FOR_FETCH_THREADS = "The number of threads to use during fetching. The default is 5.";
  /**
   * The description repeats the default ("The default is 5"). When changing DEF_FOR_FETCH_THREADS,
   * update DESC_FOR_FETCH_THREADS too, or the schema will show two different numbers.
   */
  public static final String DEF_FOR_FETCH_THREADS = "5";
  public static final String FETCH_THREADS_PROP = "fetchThreads";

  @SchemaProperty(name = FETCH_THREADS_PROP, description = DESC_FOR_FETCH_THREADS, title = TITLE_FOR_FETCH_THREADS, defaultValue = DEF_FOR_FETCH_THREADS)
  private Integer fetchThreads;

  public static final String TITLE_FOR_EMIT_THREADS = "Emit threads";
  public static final String DESC_FOR_EMIT_THREADS = "The number of threads used to send documents from the connector to the index pipeline. The default is 5.";
  /**
   * As with fetch threads, the default of 5 is written both here and inside DESC_FOR_EMIT_THREADS,
   * so keep the two in step.
   */
  public static final String DEF_FOR_EMIT_THREADS = "5";
  public static final String EMIT_THREADS_PROP = "emitThreads";

  @SchemaProperty(name = EMIT_THREADS_PROP, description = DESC_FOR_EMIT_THREADS, title = TITLE_FOR_EMIT_THREADS, defaultValue = DEF_FOR_EMIT_THREADS)
  private Integer emitThreads;

  public static final String TITLE_FOR_CHUNK_SIZE = "Fetch batch size";
  public static final String DESC_FOR_CHUNK_SIZE = "The number of items to batch for each round of fetching. A higher value can make crawling faster, but memory usage is also increased. The default is 1.";
  /**
   * The default "1" is also quoted in the description. Per the description, raising it trades
   * memory for speed: a value of 50 would batch fifty items per round.
   */
  public static final String DEF_FOR_CHUNK_SIZE = "1";
  public static final String CHUNK_SIZE_PROP = "chunkSize";

  @SchemaProperty(name = CHUNK_SIZE_PROP, title = TITLE_FOR_CHUNK_SIZE, description = DESC_FOR_CHUNK_SIZE, defaultValue = DEF_FOR_CHUNK_SIZE, hints = { "advanced" })
  private Integer chunkSize;

  /**
   * Unlike the other groups, the key constant comes first and the annotation follows without a
   * blank line. The value is in milliseconds, so 1000 waits one second between requests, and the
   * default of 0 means no wait.
   */
  public static final String FETCH_DELAY_MS_PROP = "fetchDelayMS";
  public static final String TITLE_FOR_FETCH_DELAY_MS = "Fetch delay";
  public static final String DESC_FOR_FETCH_DELAY_MS = "Number of milliseconds to wait between fetch requests. The default is 0. This property can be used to " +
          "throttle a crawl if necessary.";
  public static final String DEF_FOR_FETCH_DELAY_MS = "0";
  @SchemaProperty(name = FETCH_DELAY_MS_PROP, title = TITLE_FOR_FETCH_DELAY_MS, description = DESC_FOR_FETCH_DELAY_MS, defaultValue = DEF_FOR_FETCH_DELAY_MS, hints = {"advanced"})
  private Integer fetchDelayMS;

  public static final String TITLE_FOR_REFRESH_ALL = "Recrawl all items";
  public static final String DESC_FOR_REFRESH_ALL = "Set to true to always recrawl all items found in the crawldb.";
  /**
   * refreshAll defaults to "true", while the narrower recrawl switches below (start links and
   * errors) default to "false".
   */
  public static final String DEF_FOR_REFRESH_ALL = "true";
  public static final String REFRESH_ALL_PROP = "refreshAll";

  @SchemaProperty(name = REFRESH_ALL_PROP, title = TITLE_FOR_REFRESH_ALL, description = DESC_FOR_REFRESH_ALL, defaultValue = DEF_FOR_REFRESH_ALL, hints = { "advanced" })
  private Boolean refreshAll;

  public static final String TITLE_FOR_REFRESH_START_LINKS = "Recrawl start links";
  public static final String DESC_FOR_REFRESH_START_LINKS = "Set to true to recrawl items specified in the list of start links.";
  public static final String DEF_FOR_REFRESH_START_LINKS = "false";
  public static final String REFRESH_START_LINKS_PROP = "refreshStartLinks";

  @SchemaProperty(name = REFRESH_START_LINKS_PROP, title = TITLE_FOR_REFRESH_START_LINKS, description = DESC_FOR_REFRESH_START_LINKS, defaultValue = DEF_FOR_REFRESH_START_LINKS, hints = { "advanced" })
  private Boolean refreshStartLinks;

  public static final String TITLE_FOR_REFRESH_ERRORS = "Recrawl errors";
  public static final String DESC_FOR_REFRESH_ERRORS = "Set to true to recrawl items that failed during the last crawl.";
  public static final String DEF_FOR_REFRESH_ERRORS = "false";
  public static final String REFRESH_ERRORS_PROP = "refreshErrors";

  @SchemaProperty(name = REFRESH_ERRORS_PROP, title = TITLE_FOR_REFRESH_ERRORS, description = DESC_FOR_REFRESH_ERRORS, defaultValue = DEF_FOR_REFRESH_ERRORS, hints = { "advanced" })
  private Boolean refreshErrors;

  public static final String TITLE_FOR_REFRESH_AGE = "Recrawl age";
  public static final String DESC_FOR_REFRESH_AGE = "Number of seconds to recrawl items whose last fetched date is longer ago than this value.";
  /**
   * The age is in seconds, so 86400 would recrawl items last fetched more than a day ago. The
   * default of -1 sits outside any real age.
   */
  public static final String DEF_FOR_REFRESH_AGE = "-1";
  public static final String REFRESH_OLDER_THAN_PROP = "refreshOlderThan";

  @SchemaProperty(name = REFRESH_OLDER_THAN_PROP, title = TITLE_FOR_REFRESH_AGE, description = DESC_FOR_REFRESH_AGE, defaultValue = DEF_FOR_REFRESH_AGE, hints = { "advanced" })
  private Integer refreshOlderThan;

  public static final String TITLE_FOR_REFRESH_ID_PREF = "Recrawl ID prefixes";
  public static final String DESC_FOR_REFRESH_ID_PREF = "A prefix to recrawl all items whose IDs begin with this value.";
  public static final String REFRESH_ID_PREFIXES_PROP = "refreshIDPrefixes";

  /**
   * Prefixes are matched against item IDs, per the description. The field is a list, so several
   * prefixes can be given. It has no default, so it is null when absent.
   */
  @SchemaProperty(name = REFRESH_ID_PREFIXES_PROP, title = TITLE_FOR_REFRESH_ID_PREF, description = DESC_FOR_REFRESH_ID_PREF, hints = { "advanced" })
  private List<String> refreshIDPrefixes;

  public static final String TITLE_FOR_REFRESH_ID_REGEXP = "Recrawl ID regexes";
  public static final String DESC_FOR_REFRESH_ID_REGEXP = "A regular expression to recrawl all items whose IDs match this pattern.";
  public static final String REFRESH_ID_REGEXES_PROP = "refreshIDRegexes";

  /**
   * Each entry is a regular expression text matched against item IDs, per the description. Like
   * the prefixes, it is null when absent.
   */
  @SchemaProperty(name = REFRESH_ID_REGEXES_PROP, title = TITLE_FOR_REFRESH_ID_REGEXP, description = DESC_FOR_REFRESH_ID_REGEXP, hints = { "advanced" })
  private List<String> refreshIDRegexes;

  public static final String TITLE_FOR_REFRESH_SCRIPT = "Recrawl script";
  /**
   * The description names the function shouldRefresh(), and the hints mark the value as JavaScript
   * code.
   */
  public static final String DESC_FOR_REFRESH_SCRIPT = "A JavaScript function ('shouldRefresh()') to customize the items recrawled. ";
  public static final String REFRESH_SCRIPT_PROP = "refreshScript";

  @SchemaProperty(name = REFRESH_SCRIPT_PROP, title = TITLE_FOR_REFRESH_SCRIPT, description = DESC_FOR_REFRESH_SCRIPT, hints = { "advanced", "code", "code/javascript" })
  private String refreshScript;

  public static final String TITLE_FORCE_REFRESH = "Force recrawl";
  public static final String DESC_FORCE_REFRESH = "Set to true to recrawl all items even if they have not changed since the last crawl.";
  /**
   * This group uses TITLE_/DESC_/DEFAULT_ prefixes without FOR, unlike the groups above. Callers
   * must use these exact constant names.
   */
  public static final String DEFAULT_FORCE_REFRESH = "false";
  public static final String FORCE_REFRESH_PROP = "forceRefresh";

  @SchemaProperty(title = TITLE_FORCE_REFRESH, description = DESC_FORCE_REFRESH, name = FORCE_REFRESH_PROP, defaultValue = DEFAULT_FORCE_REFRESH, hints = { "advanced" })
  private Boolean forceRefresh;

  public static final String TITLE_FORCE_REFRESH_CLEAR_SIGNATURES = "Clear signatures";
  public static final String DESC_FORCE_REFRESH_CLEAR_SIGNATURES = "If true, signatures will be cleared if force recrawl is enabled.";
  /**
   * Per its description, this setting takes effect only when forceRefresh is enabled. It defaults
   * to "true".
   */
  public static final String DEFAULT_FORCE_REFRESH_CLEAR_SIGNATURES = "true";
  public static final String FORCE_REFRESH_CLEAR_SIGNATURES_PROP = "forceRefreshClearSignatures";

  @SchemaProperty(title = TITLE_FORCE_REFRESH_CLEAR_SIGNATURES, description = DESC_FORCE_REFRESH_CLEAR_SIGNATURES, name = FORCE_REFRESH_CLEAR_SIGNATURES_PROP, defaultValue = DEFAULT_FORCE_REFRESH_CLEAR_SIGNATURES, hints = { "advanced" })
  private Boolean forceRefreshClearSignatures;

  public static final String TITLE_FOR_RETRY_EMIT = "Retry emits";
  public static final String DESC_FOR_RETRY_EMIT = "Set to true for emit batch failures to be retried on a document-by-document basis.";
  /**
   * The default "true" means, per the description, that a failed emit batch is retried one
   * document at a time.
   */
  public static final String DEF_FOR_RETRY_EMIT = "true";
  public static final String RETRY_EMIT_PROP = "retryEmit";

  @SchemaProperty(name = RETRY_EMIT_PROP, title = TITLE_FOR_RETRY_EMIT, description = DESC_FOR_RETRY_EMIT, defaultValue = DEF_FOR_RETRY_EMIT, hints = { "advanced" })
  private Boolean retryEmit;

  public static final String TITLE_FOR_DEPTH = "Max crawl depth";
  public static final String DESC_FOR_DEPTH = "Number of levels in a directory or site tree to descend for documents.";
  /**
   * Depth counts levels below the start links, and -1 is the default, outside any real level
   * count.
   */
  public static final String DEF_FOR_DEPTH = "-1";
  public static final String DEPTH_PROP = "depth";

  @SchemaProperty(name = DEPTH_PROP, title = TITLE_FOR_DEPTH, description = DESC_FOR_DEPTH, defaultValue = DEF_FOR_DEPTH)
  private Integer depth;

  public static final String TITLE_FOR_MAX_ITEMS = "Max items";
  /**
   * The description states -1 means no limit, so 0 is a distinct value from the default.
   */
  public static final String DESC_FOR_MAX_ITEMS = "Maximum number of documents to fetch. The default (-1) means no limit.";
  public static final String DEF_FOR_MAX_ITEMS = "-1";
  public static final String MAX_ITEMS_PROP = "maxItems";

  @SchemaProperty(name = MAX_ITEMS_PROP, title = TITLE_FOR_MAX_ITEMS, description = DESC_FOR_MAX_ITEMS, defaultValue = DEF_FOR_MAX_ITEMS)
  private Integer maxItems;

  public static final String TITLE_FOR_FF_ON_START_LINK_FAILURE = "Fail crawl if start links are invalid";
  /**
   * The description covers the case where no start link can be reached. The default "true" stops
   * the crawl then.
   */
  public static final String DESC_FOR_FF_ON_START_LINK_FAILURE = "If true, when Fusion cannot connect to any of the provided start links, the crawl is stopped and an exception logged.";
  public static final String DEF_FOR_FF_ON_START_LINK_FAILURE = "true";
  public static final String FAIL_FAST_ON_START_LINK_FAILURE_PROP = "failFastOnStartLinkFailure";

  @SchemaProperty(name = FAIL_FAST_ON_START_LINK_FAILURE_PROP, title = TITLE_FOR_FF_ON_START_LINK_FAILURE, description = DESC_FOR_FF_ON_START_LINK_FAILURE, defaultValue = DEF_FOR_FF_ON_START_LINK_FAILURE, hints = {"advanced"})
  private Boolean failFastOnStartLinkFailure;

  /**
   * These constants carry no annotation in this class. The numeric ones are ints, not strings, and
   * give the range 0 to 99 inclusive with a default of 0, which is also the minimum.
   */
  public final static String NAME_FOR_PARSER_RETRY_COUNT_PROP = "parserRetryCount";
  public final static String TITLE_FOR_PARSER_RETRY_COUNT_PROP = "Max Parser Retries";
  public final static String DESC_FOR_PARSER_RETRY_COUNT_PROP = "The maximum number of times the configured parser will try getting content before giving up";
  public static final int PARSER_RETRY_COUNT_MAX = 99;
  public static final int PARSER_RETRY_COUNT_MIN = 0;
  public static final int PARSER_RETRY_COUNT_DEFAULT = 0;

  /**
   * Only a key, title and description are declared here. There is no default constant.
   */
  public final static String NAME_FOR_MULTI_TABLE_CRAWLDB_PROP = "multiTableCrawlDB";
  public final static String TITLE_FOR_MULTI_TABLE_CRAWLDB_PROP = "Multi Table CrawlDB";
  public final static String DESC_FOR_MULTI_TABLE_CRAWLDB_PROP = "Use the multi-table crawlDB implementation.";

  /**
   * Unlike the other properties, the key, title, description and default are inline literals. The
   * default "on-disk" must stay one of the two allowedValues below, and the field name crawlDbType
   * differs in case from the key "crawlDBType".
   */
  @SchemaProperty(name = "crawlDBType", title = "Crawl database type", description = "The type of crawl database to use, in-memory or on-disk.", defaultValue = "on-disk", hints = { "advanced" })
  @StringProperty(allowedValues = { "on-disk", "in-memory" })
  private String crawlDbType;

  /**
   * The bounds are given as doubles (1.0 to 9999999.0) although the field is a Long. The default
   * "10000" falls inside that range, and per the description, a lower value means more frequent
   * commits.
   */
  @SchemaProperty(name = "commitAfterItems", title = "Commit After This Many Items", description = "Commit the crawlDB to disk after this many items have been received. A smaller number here will result in a slower crawl because of commits to disk being more frequent; conversely, a larger number here will cause a resumed job after a crash to need to recrawl more records.", defaultValue = "10000", hints = { "advanced" })
  @NumberProperty(minimum = 1.0, maximum = 9999999.0)
  private Long commitAfterItems;

  /**
   * The collection name is built from the datasource ID. For an ID of "web1", the description's
   * pattern gives "crawldb_web1". The default is "false".
   */
  @SchemaProperty(name = "indexCrawlDBToSolr", title = "Index crawl database to Solr", description = "EXPERIMENTAL: Set to true to index the crawl-database into a 'crawldb_<datasource-ID>' collection in Solr.", defaultValue = "false", hints = { "advanced" })
  private Boolean indexCrawlDBToSolr;

  /**
   * Instead of its own annotation, this field refers to AndaCommonProps for its schema, so edits
   * to that class change how initialFieldMapping is described.
   */
  @SchemaPropertyRef(clazz = AndaCommonProps.class)
  private FieldMappingConfig initialFieldMapping;

  // Bulk import props
  public final static String NAME_FOR_BULK_IMPORT_CSV_FORMAT_PROP = "bulkImportCsvFormat";
  /**
   * Per the description, the header list needs at least two entries. For headers
   * id,parentId,title, "id" is the fetch item ID, "parentId" is the parent ID, and all three
   * values are stored in the signature.
   */
  public final static String TITLE_FOR_IMPORT_CSV_FORMAT_PROP = "Bulk Import CSV Fomrat";
  public final static String DESC_FOR_BULK_IMPORT_CSV_FORMAT_PROP = "Specified only for bulk import connectors. A list of the bulk import csv headers which will be saved into the signature. Must have at least 2 headers." +
          "The first value will be the fetch item ID, the second item is the parent ID. Each item will be stored in the signature.";


}
